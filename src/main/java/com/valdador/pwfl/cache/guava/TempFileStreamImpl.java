/*
 * Immutable holder that pairs a temporary file with a file name and an input stream that is
 * already open.
 */
package com.valdador.pwfl.cache.guava;

import com.valdador.pwfl.cache.TempFileStream;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.InputStream;

public class TempFileStreamImpl implements TempFileStream {

    private final File file;
    private final String fileName;
    private final InputStream inputStream;

    /**
     * Returns the same stream instance each time, so every caller shares its read position.
     */
    public InputStream getOpenedInputStream() {
        return this.inputStream;
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Reads the size from the file system on each call; File.length() gives 0 if the file does not
     * exist.
     */
    public long getLength() {
        return this.file.length();
    }

    @ConstructorProperties({"file", "fileName", "inputStream"})
    public TempFileStreamImpl(final File file, final String fileName, final InputStream inputStream) {
        this.file = file;
        this.fileName = fileName;
        this.inputStream = inputStream;
    }
}
