package com.valdador.pwfl.archive.document.dto;

import com.valdador.pwfl.archive.IndexInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An archived document as shown to the user: its id, its document class's (translated) name, its
 * version and its index values.
 */
@Getter
@AllArgsConstructor
public class DocumentData {

    private final Long documentId;
    private final String documentClassName;
    private final int version;
    private final List<IndexInfo> indexes;
}
