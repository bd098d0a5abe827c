/*
 * Holds one name and value string pair; FIELD access makes JAXB bind the two fields directly, so
 * the accessors carry no XML mapping.
 */
package com.drarara.xdm.licensekey.legacy.jaxb;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A name and value pair of a license key.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Attribute {

  private String name;
  private String value;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

}
