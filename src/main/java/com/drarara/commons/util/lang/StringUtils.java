package com.drarara.commons.util.lang;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Appends the elements joined by the separator. A null appender appends the text of each element.
     */
    public static <T> void appendJoin(StringBuilder pBuilder, Collection<? extends T> pElements,
            String pSeparator, Appender<? super T> pAppender) {
        boolean first = true;
        for (T element : pElements) {
            if (!first) {
                pBuilder.append(pSeparator);
            }
            first = false;
            if (pAppender == null) {
                pBuilder.append(element);
            } else {
                try {
                    pAppender.append(pBuilder, element);
                } catch (IOException e) {
                    // A StringBuilder never raises it
                    throw new UncheckedIOException(e);
                }
            }
        }
    }
}
