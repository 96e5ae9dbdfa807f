/*
 * Embeddable value that forms one row of the calendar-set membership table: a calendar's numeric
 * id plus its type. The two are kept together because the same numeric id can appear under
 * different calendar types.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.calendar.CalendarType;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Embeddable
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
class CalendarEntityId {
    @Column(nullable = false)
    private Long id;
    /**
     * The type is stored as the enum constant's name, so renaming a CalendarType constant leaves
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "calendar_type", nullable = false)
    private CalendarType calendarType;
}
