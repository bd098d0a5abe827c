/*
 * Registers with JAXB the factory methods it uses to create LegacyLicenseKey and Attribute
 * instances when binding XML.
 */
package com.drarara.xdm.licensekey.legacy.jaxb;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

  public ObjectFactory() {
  }

  public LegacyLicenseKey createLicenseKey() {
    return new LegacyLicenseKey();
  }

  public Attribute createAttribute() {
    return new Attribute();
  }

}
