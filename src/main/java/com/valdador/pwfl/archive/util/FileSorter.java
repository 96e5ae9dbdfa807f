package com.valdador.pwfl.archive.util;

/**
 * How lists of archived files are sorted: by the file's date, or by when each file was attached to
 * the process.
 */
public enum FileSorter {
    DEFAULT_FILE_SORTER("fileDate"), ATTACH_TO_PROCESS_DATE_SORTER("activityDocuments.date");

    private final String value;

    FileSorter(String value) {
        this.value = value;
    }

    /**
     * The property that the files are ordered by.
     */
    public String getValue() {
        return value;
    }
}
