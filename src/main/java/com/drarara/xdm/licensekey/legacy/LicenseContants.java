/*
 * Names the license option strings; PULSE is the only entry in the fixed-size list OPTIONS.
 */
package com.drarara.xdm.licensekey.legacy;

import java.util.Arrays;
import java.util.List;

public interface LicenseContants {
    public static final String OPTION_PULSE = "PULSE";
    public static final List<String> OPTIONS = Arrays.asList(OPTION_PULSE);
}
