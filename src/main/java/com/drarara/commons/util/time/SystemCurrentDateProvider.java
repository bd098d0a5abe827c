/*
 * Returns a new Date from the system clock on each call; the private constructor makes INSTANCE
 * the one instance to share.
 */
package com.drarara.commons.util.time;

import java.util.Date;

/**
 * The date of the system clock.
 */
public final class SystemCurrentDateProvider implements CurrentDateProvider {

    public static final SystemCurrentDateProvider INSTANCE = new SystemCurrentDateProvider();

    private SystemCurrentDateProvider() {
    }

    @Override
    public Date getCurrentDate() {
        return new Date();
    }
}
