package com.drarara.commons.licensekey.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{
    
    
    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.drarara.commons.licensekey.jaxb
     * 
     */
    public ObjectFactory()
    {
        
    }
    
    /**
     * Create an instance of {@link LicenseKey }
     * 
     */
    public LicenseKey createLicenseKey()
    {
        return new LicenseKey();
    }
    
    /**
     * Create an instance of {@link Attribute }
     * 
     */
    public Attribute createAttribute()
    {
        return new Attribute();
    }
    
}
