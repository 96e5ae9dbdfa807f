package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How many documents are attached to a process.
 */
@Getter
@AllArgsConstructor
public class ProcessDocumentCount {

    private final String processId;
    private final long count;
}
