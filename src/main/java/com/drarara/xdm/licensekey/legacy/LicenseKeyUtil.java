/*
 * Shared helpers for license keys. They build the canonical text that is signed and verified, read
 * and write keys as XML through one cached JAXB context, copy keys by an XML round trip, and
 * handle expiration dates at day precision. LicenseKeySigner and LicenseKeyVerifier both call
 * getSignedContent, so both sides produce the same signed bytes only while that method stays
 * unchanged. Expiration dates are stored with the time zeroed and no time zone, and they are
 * compared with the current date from a CurrentDateProvider.
 */
package com.drarara.xdm.licensekey.legacy;

import com.drarara.commons.util.lang.Appender;
import com.drarara.commons.util.lang.Assert;
import com.drarara.commons.util.lang.StringUtils;
import com.drarara.commons.util.time.CurrentDateProvider;
import com.drarara.commons.util.time.DateUtils;
import com.drarara.xdm.licensekey.legacy.jaxb.Attribute;
import com.drarara.xdm.licensekey.legacy.jaxb.LegacyLicenseKey;
import com.drarara.xdm.licensekey.legacy.jaxb.ObjectFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseKeyUtil {
    public static final String KEY_FILE_EXTENSION = "semkey";

    /**
     * Created lazily by getJAXBContext and then reused for every read and write.
     */
    private static JAXBContext sJaxbContext = null;
    private final static Logger LOGGER = LoggerFactory.getLogger(LicenseKeyUtil.class);

    /**
     * Builds the exact byte sequence that is signed and verified. It writes one "Label:value" line
     * per identity field in a fixed order, then either the expiration date or a NoExpirationDate
     * marker, then the optional Options and attribute sections, and encodes the result as UTF-8.
     * Signer and verifier must produce identical bytes, so any change to order, labels, separators
     * or date format makes existing signatures fail to verify.
     */
    public static byte[] getSignedContent(LegacyLicenseKey pLicenseKey) {

        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("CompanyName:").append(pLicenseKey.getCompanyName())
                .append("\n");
        sBuilder.append("LicenseNumber:")
                .append(pLicenseKey.getLicenseNumber()).append("\n");
        sBuilder.append("LicenseType:").append(pLicenseKey.getLicenseType())
                .append("\n");
        sBuilder.append("FirstName:").append(pLicenseKey.getFirstName())
                .append("\n");
        sBuilder.append("LastName:").append(pLicenseKey.getLastName())
                .append("\n");
        sBuilder.append("Email:").append(pLicenseKey.getEmail()).append("\n");
        XMLGregorianCalendar expDate = pLicenseKey.getExpirationDate();
        if (expDate == null) {
            sBuilder.append("NoExpirationDate\n");
        } else {
            GregorianCalendar cal = expDate.toGregorianCalendar();
            Date date = cal.getTime();
            // Only year, month and day are kept, formatted in the JVM default time zone, so the
            // time part of the stored value never reaches the signed text.
            String strDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
            sBuilder.append("ExpirationDate:").append(strDate).append("\n");
        }
        // An empty list adds no line at all; two options A and B give the line Options:[A, B].
        if (!pLicenseKey.getOptions().isEmpty()) {
            sBuilder.append("Options:[");
            StringUtils.appendJoin(sBuilder, pLicenseKey.getOptions(), ", ",
                    null);
            sBuilder.append("]\n");
        }
        if (!pLicenseKey.getAttributes().isEmpty()) {
            sBuilder.append("Attibutes:[");
            StringUtils.appendJoin(sBuilder, pLicenseKey.getAttributes(),
                    ", ", new Appender<Attribute>() {
                        @Override
                        public void append(Appendable pAppendable,
                                           Attribute pElement) throws IOException {
                            // Each attribute is written as name=value, so attributes n1=v1 and
                            // n2=v2 appear as n1=v1, n2=v2 inside the brackets.
                            pAppendable.append(pElement.getName()).append("=")
                                    .append(pElement.getValue());
                        }
                    });
            sBuilder.append("]\n");
        }
        try {
        	if(LOGGER.isDebugEnabled()) {
        		LOGGER.debug("getSignedContent->{}", sBuilder.toString());
        	}
            // The encoding is fixed to UTF-8, so signer and verifier get the same bytes whatever
            // the platform default charset is.
            return sBuilder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // This Exception is never raised when UTF-8 is given
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the context from ObjectFactory on first use; later calls return the cached instance.
     */
    public static JAXBContext getJAXBContext() throws JAXBException {
        if (sJaxbContext == null) {
            sJaxbContext = JAXBContext.newInstance(ObjectFactory.class);
        }
        return sJaxbContext;
    }

    /**
     * Returns an XML input factory that neither loads DTDs nor resolves
     * external entities.
     */
    private static XMLInputFactory createSecureInputFactory() {
        XMLInputFactory xif = XMLInputFactory.newFactory();
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        return xif;
    }

    /**
     * Parses the stream into a LegacyLicenseKey through the restricted StAX factory and leaves the
     * stream open. JAXB and stream errors, and a root element of another type through the cast,
     * surface as runtime exceptions, which LicenseKeyVerifier maps to
     * INVALID_LICENSE_KEY_FILE_FORMAT.
     */
    public static LegacyLicenseKey readLicenseKey(InputStream is) {
        try {
            final JAXBContext jaxbContext = getJAXBContext();
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            return (LegacyLicenseKey) unmarshaller.unmarshal(createSecureInputFactory().createXMLStreamReader(is));
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as the stream variant, but it reads characters, so the Reader decides the character
     * decoding rather than the XML declaration.
     */
    public static LegacyLicenseKey readLicenseKey(Reader reader) {
        try {
            final JAXBContext jaxbContext = getJAXBContext();
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            return (LegacyLicenseKey) unmarshaller.unmarshal(createSecureInputFactory().createXMLStreamReader(reader));
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Marshals with the default marshaller settings and leaves the stream open; JAXB errors are
     * rethrown unchecked.
     */
    public static void writeLicenseKey(LegacyLicenseKey pKey, OutputStream pOut) {
        try {

            final JAXBContext jaxbContext = getJAXBContext();
            final Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.marshal(pKey, pOut);

        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    public static void writeLicenseKey(LegacyLicenseKey pLicenseKey,
            Writer pWriter) {
        try {

            final JAXBContext jaxbContext = getJAXBContext();
            final Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.marshal(pLicenseKey, pWriter);

        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a copy of the given License Key
     */
    public static LegacyLicenseKey copyLicenseKey(LegacyLicenseKey pLicenseKey) {
        // TODO : Implement a real copy
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Copies the key by marshalling it to an in-memory buffer and parsing it back, so the copy
        // holds only what the XML mapping keeps and shares no objects with the source.
        writeLicenseKey(pLicenseKey, bos);
        return readLicenseKey(new ByteArrayInputStream(bos.toByteArray()));
    }

    /**
     * Returns the number of days before the expiration of the License key.
     * Returns a negative number if the date is passed. Returns <code>null</code>
     * if no expiration date is defined.
     *
     * @param pLicenseKey      The License key
     * @param currentDateProvider
     */
    public static Integer getDaysBeforeExpiration(LegacyLicenseKey pLicenseKey, CurrentDateProvider currentDateProvider) {
        if (pLicenseKey.getExpirationDate() != null) {

            // Both instants are moved to midnight, so their difference is a whole number of days.
            final Calendar cal = DateUtils.toCalendar(currentDateProvider.getCurrentDate());
            clearTimeInfo(cal);
            final Calendar expCal = pLicenseKey.getExpirationDate()
                    .toGregorianCalendar();
            clearTimeInfo(expCal);
            long currentTime = cal.getTime().getTime();
            long expDate = expCal.getTime().getTime();
            // This divides by the milliseconds in one day: an expiration ten midnights ahead gives
            // 864000000 / 86400000 = 10, the expiration day itself gives 0, and three days past it
            // gives -3.
            final long daysCount = (expDate - currentTime) / (86400000L);
            return (int) daysCount;
        }
        return null;
    }

    /**
     * Returns <code>true</code> if the given License key is expired on the given date.
     */
    public static boolean isExpired(LegacyLicenseKey licenseKey, CurrentDateProvider currentDateProvider) {
        Assert.assertArgumentNotNull(licenseKey);
        Assert.assertArgumentNotNull(currentDateProvider);

        // A key without an expiration date never expires.
        if (licenseKey.getExpirationDate() == null) {
            return false;
        }

        final GregorianCalendar expCal = licenseKey.getExpirationDate()
                .toGregorianCalendar();
        clearTimeInfo(expCal);
        // The expiration midnight is compared with the full current instant, so from just after
        // midnight the key already counts as expired during its own expiration day.
        if (expCal.getTime().before(currentDateProvider.getCurrentDate())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zeroes the time-of-day fields in place, changing the caller's Calendar, and then switches
     * the calendar to the JVM default time zone.
     */
    static void clearTimeInfo(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Set the expiration date of the given License Key
     *
     * @param pLicenseKey
     * @param pExpCalendar
     */
    public static void setExpirationDate(LegacyLicenseKey pLicenseKey,
                                         Calendar pExpCalendar) {
        if (pExpCalendar == null) {
            pLicenseKey.setExpirationDate(null);
        } else {
            // This changes the caller's calendar, and the cast below needs it to be a
            // GregorianCalendar, or a ClassCastException is thrown.
            clearTimeInfo(pExpCalendar);
            try {
                // The XML calendar is then given Integer.MIN_VALUE as its time zone, which is the
                // XML datatype "field undefined" value, so the stored date is written without an
                // offset.
                DatatypeFactory dtFactory = DatatypeFactory.newInstance();
                XMLGregorianCalendar xmlCalendar = dtFactory
                        .newXMLGregorianCalendar((GregorianCalendar) pExpCalendar);
                // already cleared
                xmlCalendar.setTimezone(Integer.MIN_VALUE);
                pLicenseKey.setExpirationDate(xmlCalendar);
            } catch (DatatypeConfigurationException e) {
                // should not happen
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Serialises the key to an XML string; the signer and the verifier use it in their debug and
     * warning logs.
     */
    public static String toXMLString(final LegacyLicenseKey lkey) {
        StringWriter writer = new StringWriter();
        writeLicenseKey(lkey, writer);
        return writer.toString();
    }


}
