package com.valdador.pwfl.archive.document.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A document with what is known of its file: dates, uploader, description, size, the current
 * version with its comment and every version of the file.
 */
@Getter
@AllArgsConstructor
public class ExtendedDocumentData {

    private final DocumentData documentData;
    private final String fileDate;
    private final String expirationDate;
    private final String uploader;
    private final String description;
    private final long size;
    private final FileVersionDto currentVersion;
    private final String versionComment;
    private final List<FileVersionDto> versions;
}
