package com.valdador.pwfl.archive.util;

import com.valdador.pwfl.archive.WfDocument;

import lombok.Builder;
import lombok.Getter;

/**
 * The document that was added, and whether its file was saved as a new version.
 */
@Getter
@Builder
public class AddDocumentResultMeta {

    private final WfDocument document;
    private final Boolean savedAsNewVersion;
}
