package com.valdador.pwfl.calendar.process;

/**
 * On which days a process may be started from a process calendar.
 */
public record ProcessCreateRestriction(boolean allowWorkdays, boolean allowSaturdays, boolean allowHolidays) {

    /**
     * Every day is allowed.
     */
    public static ProcessCreateRestriction defaultRestrictions() {
        return new ProcessCreateRestriction(true, true, true);
    }
}
