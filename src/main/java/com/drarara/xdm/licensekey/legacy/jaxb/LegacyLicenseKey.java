/*
 * Mirrors the licenseKey XML element as a JAXB bean whose fields, not accessors, are bound. It
 * carries the holder details, an expiration date, option names, name and value attributes, and the
 * id and bytes of the signature over them. The two lists have getters only, so callers add to the
 * returned list instead of replacing it.
 */
package com.drarara.xdm.licensekey.legacy.jaxb;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The XML license key, root element licenseKey.
 */
@XmlRootElement(name = "licenseKey")
@XmlAccessorType(XmlAccessType.FIELD)
public class LegacyLicenseKey {

  private String companyName;
  private String licenseNumber;
  private String licenseType;
  private String firstName;
  private String lastName;
  private String email;
  /**
   * Mapped to the XML Schema date type, whose values name a day without a time of day.
   */
  @XmlSchemaType(name = "date")
  private XMLGregorianCalendar expirationDate;
  private List<String> options;
  private List<Attribute> attributes;
  /**
   * With sigValue this forms the signature: the id is what providers match to pick a Signature,
   * and the bytes hold the signature value; both stay null until the key is signed.
   */
  private String sigKeyID;
  private byte[] sigValue;

  public String getCompanyName() {
    return companyName;
  }

  public void setCompanyName(String value) {
    companyName = value;
  }

  public String getLicenseNumber() {
    return licenseNumber;
  }

  public void setLicenseNumber(String value) {
    licenseNumber = value;
  }

  public String getLicenseType() {
    return licenseType;
  }

  public void setLicenseType(String value) {
    licenseType = value;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String value) {
    firstName = value;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String value) {
    lastName = value;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String value) {
    email = value;
  }

  public XMLGregorianCalendar getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(XMLGregorianCalendar value) {
    expirationDate = value;
  }

  /**
   * Created on first read, so a key built empty or read without options still returns a list to
   * add to; the same list comes back each time, so additions stay in the key.
   */
  public List<String> getOptions() {
    if (options == null) {
      options = new ArrayList<>();
    }
    return options;
  }

  /**
   * Same lazy creation as the options list.
   */
  public List<Attribute> getAttributes() {
    if (attributes == null) {
      attributes = new ArrayList<>();
    }
    return attributes;
  }

  public String getSigKeyID() {
    return sigKeyID;
  }

  public void setSigKeyID(String value) {
    sigKeyID = value;
  }

  public byte[] getSigValue() {
    return sigValue;
  }

  public void setSigValue(byte[] value) {
    sigValue = value;
  }

}
