package com.talrarex.util.logger;

import java.util.Arrays;
import java.util.List;

/**
 * The periods after which a rolling file appender starts a new file; TOP_OF_TROUBLE stands for a
 * date pattern that no period changes.
 */
public enum CheckPeriod {
    TOP_OF_TROUBLE,
    TOP_OF_MINUTE,
    TOP_OF_HOUR,
    HALF_DAY,
    TOP_OF_DAY,
    TOP_OF_WEEK,
    TOP_OF_MONTH;

    /**
     * All periods, the shortest first.
     */
    public static List<CheckPeriod> getAscending() {
        return Arrays.asList(values());
    }
}
