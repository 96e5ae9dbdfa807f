package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How many documents are attached to an activity of a process.
 */
@Getter
@AllArgsConstructor
public class ActivityDocumentCount {

    private final String processId;
    private final String activityId;
    private final long count;
}
