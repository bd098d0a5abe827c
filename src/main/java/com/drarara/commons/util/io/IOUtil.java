/*
 * Reads a resource that sits relative to the given class into a byte array. A missing resource
 * becomes an IllegalArgumentException and a read failure an UncheckedIOException, so callers
 * handle no checked exception.
 */
package com.drarara.commons.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Returns the bytes of the resource found next to the given class.
     */
    public static byte[] getResourceAsBytes(Class<?> pClass, String pName) {
        try (InputStream in = pClass.getResourceAsStream(pName)) {
            if (in == null) {
                throw new IllegalArgumentException("Resource not found: " + pName);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
