/*
 * Defines the license option name constants, with OPTIONS listing the one known option, PULSE.
 */
package com.drarara.commons.licensekey;

import java.util.Arrays;
import java.util.List;

public interface LicenseContants
{
  public static final String OPTION_PULSE  = "PULSE";

  public static final List<String> OPTIONS = Arrays.asList(
      OPTION_PULSE
  );

}
