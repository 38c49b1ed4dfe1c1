/*
 * Wraps a BufferedReader so the next line can be inspected repeatedly before it is consumed.
 */
package com.zaldenex.filemanager.cache;

import java.io.BufferedReader;
import java.io.IOException;

public class PeekableLineReader {

    BufferedReader reader;
    String cachedLine;

    public PeekableLineReader(BufferedReader reader) {
        super();
        this.reader = reader;
    }
    /**
     * Repeated calls return the same held line until resetPeek clears it; at end of stream nothing
     * is held and null returns.
     */
    public String peekLine() throws IOException {
        if (reader == null) {
            return null;
        } else {
            if (cachedLine != null) {
                return cachedLine;
            } else {
                cachedLine = reader.readLine();
                return cachedLine;
            }
        }
    }

    public void resetPeek() {
        cachedLine = null;
    }

}
