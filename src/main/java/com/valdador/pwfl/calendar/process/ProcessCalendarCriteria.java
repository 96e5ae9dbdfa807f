package com.valdador.pwfl.calendar.process;

/**
 * A condition that the processes shown in a process calendar meet.
 */
public record ProcessCalendarCriteria(ProcessCalendarCriteriaType type, String variableId, ProcessCalendarCriteriaOperator operator,
                                      String value) {
}
