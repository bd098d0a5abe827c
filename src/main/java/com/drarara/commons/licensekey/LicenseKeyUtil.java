/*
 * Builds the byte string that license signatures cover, converts license keys to and from XML
 * through one shared JAXB context, and does day arithmetic on expiration dates. The signer and the
 * verifier both call getSignedContent, so it must produce identical bytes on both sides. Reading
 * goes through a StAX reader with DTDs and external entities turned off. Time of day is zeroed
 * before expiration comparisons and when an expiration date is stored.
 */
package com.drarara.commons.licensekey;

import com.drarara.commons.licensekey.jaxb.Attribute;
import com.drarara.commons.licensekey.jaxb.LicenseKey;
import com.drarara.commons.licensekey.jaxb.ObjectFactory;
import com.drarara.commons.util.lang.Appender;
import com.drarara.commons.util.lang.Assert;
import com.drarara.commons.util.lang.StringUtils;
import com.drarara.commons.util.time.CurrentDateProvider;
import com.drarara.commons.util.time.DateUtils;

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

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class LicenseKeyUtil
{
  public static final String KEY_FILE_EXTENSION = "semkey";


  /**
   * Each field goes on its own line as Label:value in a fixed order; changing a label, the order
   * or the date format changes the bytes and makes every key signed before the change fail
   * verification. A null field appends the text null, and a key with no expiration date but option
   * PULSE yields a NoExpirationDate line followed by Options:[PULSE].
   */
  public static byte[] getSignedContent(LicenseKey pLicenseKey)
  {
    StringBuilder sBuilder = new StringBuilder();
    sBuilder.append("CompanyName:").append(pLicenseKey.getCompanyName()).append("\n");

    sBuilder.append("LicenseNumber:").append(pLicenseKey.getLicenseNumber()).append("\n");

    sBuilder.append("LicenseType:").append(pLicenseKey.getLicenseType()).append("\n");

    sBuilder.append("FirstName:").append(pLicenseKey.getFirstName()).append("\n");
    sBuilder.append("LastName:").append(pLicenseKey.getLastName()).append("\n");
    sBuilder.append("Email:").append(pLicenseKey.getEmail()).append("\n");

    XMLGregorianCalendar expDate = pLicenseKey.getExpirationDate();
    if (expDate == null) {
      sBuilder.append("NoExpirationDate\n");
    } else {
      GregorianCalendar cal = expDate.toGregorianCalendar();
      Date date = cal.getTime();
      // Only the calendar date is signed, formatted in the default time zone, so the time of day
      // in the stored value does not affect the signature.
      String strDate =new SimpleDateFormat("yyyy-MM-dd").format(date);
      sBuilder.append("ExpirationDate:").append(strDate).append("\n");
    }

    // Empty option and attribute lists add no line at all.
    if (!pLicenseKey.getOptions().isEmpty()) {
      sBuilder.append("Options:[");
      StringUtils.appendJoin(sBuilder, pLicenseKey.getOptions(), ", ", null);
      sBuilder.append("]\n");
    }
    if (!pLicenseKey.getAttributes().isEmpty()) {
      sBuilder.append("Attibutes:[");
      StringUtils.appendJoin(sBuilder, pLicenseKey.getAttributes(), ", ", new Appender<Attribute>()
      {

        @Override
        public void append(Appendable pAppendable, Attribute pElement) throws IOException
        {
          pAppendable.append(pElement.getName()).append("=").append(pElement.getValue());
        }
      });
      sBuilder.append("]\n");
    }
    try
    {
      return sBuilder.toString().getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Created on first use by getJAXBContext and reused for every read and write.
   */
  private static JAXBContext sJaxbContext = null;

  private static JAXBContext getJAXBContext() throws JAXBException
  {
    if (sJaxbContext == null)
    {
      sJaxbContext = JAXBContext.newInstance(ObjectFactory.class);
    }
    return sJaxbContext;
  }

  /**
   * Returns an XML input factory that neither processes DTDs nor resolves external entities.
   */
  private static XMLInputFactory createSafeXMLInputFactory()
  {
    // With DTD support and external entity resolution off, the parser does not load external
    // resources named inside the license XML.
    XMLInputFactory xif = XMLInputFactory.newFactory();
    xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    return xif;
  }

  public static LicenseKey readLicenseKey(InputStream is)
  {
    try
    {
      final JAXBContext jaxbContext = getJAXBContext();
      Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
      // Parse and binding failures are rethrown as RuntimeException, which
      // LicenseKeyVerifier.initValidity turns into INVALID_LICENSE_KEY_FILE_FORMAT.
      return (LicenseKey) unmarshaller.unmarshal(createSafeXMLInputFactory().createXMLStreamReader(is));
    }
    catch (JAXBException | XMLStreamException e)
    {
      throw new RuntimeException(e);
    }
  }

  public static LicenseKey readLicenseKey(Reader reader)
  {
    try
    {
      final JAXBContext jaxbContext = getJAXBContext();
      Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
      return (LicenseKey) unmarshaller.unmarshal(createSafeXMLInputFactory().createXMLStreamReader(reader));
    }
    catch (JAXBException | XMLStreamException e)
    {
      throw new RuntimeException(e);
    }
  }

  public static void writeLicenseKey(LicenseKey pKey, OutputStream pOut)
  {
    try
    {
      final JAXBContext jaxbContext = getJAXBContext();
      Marshaller marshaller = jaxbContext.createMarshaller();
      marshaller.marshal(pKey, pOut);
    }
    catch (JAXBException e)
    {
      throw new RuntimeException(e);
    }
  }

  public static void writeLicenseKey(LicenseKey pLicenseKey, Writer pWriter)
  {
    try
    {
      final JAXBContext jaxbContext = getJAXBContext();
      Marshaller marshaller = jaxbContext.createMarshaller();
      marshaller.marshal(pLicenseKey, pWriter);
    }
    catch (JAXBException e)
    {
      throw new RuntimeException(e);
    }

  }

  /**
   * Deep copy made by marshalling to an in-memory buffer and reading it back, so the result shares
   * no objects with the input; each call costs a full XML round trip, and
   * LicenseKeyVerifier.getLicenseKey runs it on every call.
   */
  public static LicenseKey copyLicenseKey(LicenseKey pLicenseKey)
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    writeLicenseKey(pLicenseKey, bos);
    return readLicenseKey(new ByteArrayInputStream(bos.toByteArray()));
  }

  public static Integer getDaysBeforeExpiration(LicenseKey pLicenseKey, CurrentDateProvider currentDateProvider)
  {
    if (pLicenseKey.getExpirationDate() != null)
    {
      // Both dates are cut to midnight before subtracting, so only whole calendar days count.
      Calendar cal = DateUtils.toCalendar(currentDateProvider.getCurrentDate());
      clearTimeInfo(cal);
      Calendar expCal = pLicenseKey.getExpirationDate().toGregorianCalendar();
      clearTimeInfo(expCal);
      long currentTime = cal.getTime().getTime();
      long expDate = expCal.getTime().getTime();
      // Division truncates toward zero: an expiration ten days after today gives 10, today gives
      // 0, three days ago gives -3.
      long daysCount = (expDate - currentTime) / (24 * 3600L * 1000L);
      return (int) (daysCount);
    }
    return null;
  }
  

  /**
   * Returns <code>true</code> if the licensekey expiration date is before or on the current date.
   */
  public static boolean isExpired(LicenseKey licenseKey, CurrentDateProvider currentDateProvider)
  {
    Assert.assertArgumentNotNull(licenseKey);
    Assert.assertArgumentNotNull(currentDateProvider);
    // A key with no expiration date never expires.
    if (licenseKey.getExpirationDate() == null)
    {
      return false;
    }
    GregorianCalendar expCal = licenseKey.getExpirationDate().toGregorianCalendar();
    clearTimeInfo(expCal);

    // The expiration midnight is compared with the full current date and time, so a key expiring
    // on the 5th is not expired at any time on the 4th but is expired at 08:00 on the 5th.
    if (expCal.getTime().before(currentDateProvider.getCurrentDate())) {
      return true;
    }
    return false;
  }

  /**
   * Changes the given calendar in place, zeroing the time fields and switching it to the JVM
   * default time zone.
   */
  static void clearTimeInfo(Calendar cal)
  {
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    cal.setTimeZone(TimeZone.getDefault());
  }

  public static void setExpirationDate(LicenseKey pLicenseKey, Calendar pExpCalendar)
  {
    if (pExpCalendar == null)
    {
      pLicenseKey.setExpirationDate(null);
    }
    else
    {
      // This changes the caller's calendar, which must be a GregorianCalendar or the cast below
      // throws ClassCastException.
      clearTimeInfo(pExpCalendar);
      try
      {
        DatatypeFactory dtFactory = DatatypeFactory.newInstance();
        XMLGregorianCalendar xmlCalendar = dtFactory.newXMLGregorianCalendar((GregorianCalendar) pExpCalendar);
        // XML Representation of expDate is without timezone.
        xmlCalendar.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
        pLicenseKey.setExpirationDate(xmlCalendar);
      }
      catch (DatatypeConfigurationException e)
      {
        // Technical exception.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Returns the XML representation of the license key.
   */
  public static String toXMLString(LicenseKey lkey)
  {
    // Used by the signer and the verifier to log the whole key.
    StringWriter writer = new StringWriter();
    writeLicenseKey(lkey, writer);
    return writer.toString();
  }
 

}
