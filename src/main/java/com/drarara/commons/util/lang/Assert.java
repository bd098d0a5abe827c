package com.drarara.commons.util.lang;

public final class Assert {

    private Assert() {
    }

    /**
     * Returns the given argument, or throws an IllegalArgumentException when it is null.
     */
    public static <T> T assertArgumentNotNull(T pArgument) {
        if (pArgument == null) {
            throw new IllegalArgumentException("Argument must not be null");
        }
        return pArgument;
    }
}
