/*
 * Maps each supported repeat unit to its RFC 5545 frequency from the dmfs library, and back again.
 */
package com.valdador.pwfl.calendar.event;

import java.beans.ConstructorProperties;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.dmfs.rfc5545.recur.Freq;

@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor = @__(@ConstructorProperties({"value"})))
@Getter
public enum RepeatEveryType {
    DAY(Freq.DAILY),
    WEEK(Freq.WEEKLY),
    MONTH(Freq.MONTHLY),
    YEAR(Freq.YEARLY);

    private final Freq value;

    // Scans the constants for the first one with an equal Freq. For example, Freq.WEEKLY gives
    // WEEK, while null or a frequency with no matching constant throws IllegalArgumentException.
    public static RepeatEveryType fromValue(Freq value) {
        return Stream.of(RepeatEveryType.values())
                .filter(type -> type.value.equals(value))
                .findFirst()
                .orElseThrow(IllegalArgumentException::new);
    }
}
