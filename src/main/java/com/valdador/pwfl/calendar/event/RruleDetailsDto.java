/*
 * Immutable repetition settings: interval number and unit, weekday strings, and a stop rule with
 * its day string and integer.
 */
package com.valdador.pwfl.calendar.event;

import java.util.List;

public record RruleDetailsDto(
        int repeatEveryNumber,
        RepeatEveryType repeatEveryType,
        List<String> weekdays,
        RepeatUntilType repeatUntilType,
        String repeatUntilDay,
        int repeatUntilAfter
) {}
