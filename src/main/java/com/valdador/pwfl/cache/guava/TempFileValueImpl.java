/*
 * Immutable holder for a string value together with a file name and a file. length() reads the
 * file's current size on each call and gives 0 if the file is missing.
 */
package com.valdador.pwfl.cache.guava;

import com.valdador.pwfl.cache.TempFileValue;

import java.beans.ConstructorProperties;
import java.io.File;

public class TempFileValueImpl implements TempFileValue {

    private final String value;
    private final String fileName;
    private final File file;

    public String getValue() {
        return this.value;
    }

    public String getFileName() {
        return this.fileName;
    }

    public long length() {
        return this.file.length();
    }

    /**
     * Names the constructor parameters so java.beans-aware tooling can map properties to
     * arguments.
     */
    @ConstructorProperties({"value", "fileName", "file"})
    public TempFileValueImpl(final String value, final String fileName, final File file) {
        this.value = value;
        this.fileName = fileName;
        this.file = file;
    }
}
