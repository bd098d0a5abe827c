package com.drarara.commons.util.time;

import java.util.Date;

/**
 * Gives the date that counts as now.
 */
public interface CurrentDateProvider {

    public Date getCurrentDate();

}
