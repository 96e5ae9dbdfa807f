package com.talrarex.util.logger;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose names start with a prefix, in its case unless told to ignore it.
 */
public class StartsWithFileFilter implements FileFilter {

    private final String prefix;
    private final boolean ignoreCase;

    public StartsWithFileFilter(String prefix, boolean ignoreCase) {
        this.prefix = prefix;
        this.ignoreCase = ignoreCase;
    }

    @Override
    public boolean accept(File file) {
        return file.getName().regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
