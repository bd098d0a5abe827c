package com.drarara.commons.util.lang;

import java.io.IOException;

/**
 * Appends the text of an element to an Appendable.
 */
public interface Appender<T> {

    public void append(Appendable pAppendable, T pElement) throws IOException;

}
