package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * An activity of a process, by ids.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class ProcessActivity {

    private final String processId;
    private final String activityId;
}
