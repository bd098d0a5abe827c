/**
 * Binds this package's XML elements, local ones included, to one qualified license key namespace.
 */
@XmlSchema(namespace = "http://www.drarara.com/xml/licensekey", elementFormDefault = XmlNsForm.QUALIFIED)
package com.drarara.xdm.licensekey.legacy.jaxb;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
