/*
 * Persists one condition of a process calendar, the stored form of the ProcessCalendarCriteria
 * record. It holds a type, an operator and a value, plus an optional variable id, and each row
 * belongs to exactly one calendar.
 */
package com.valdador.pwfl.calendar.process;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_process_calendar_criteria")
@SequenceGenerator(name = "pm_proc_cal_criteria_id_seq", sequenceName = "pm_proc_cal_criteria_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessCalendarCriteriaEntity {
    /**
     * Ids come from the criteria sequence.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_proc_cal_criteria_id_seq")
    private Long id;

    /**
     * Required and loaded lazily; every condition belongs to a calendar.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "calendar_id", nullable = false)
    private ProcessCalendarEntity calendar;

    /**
     * Stored by constant name; renaming a constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private ProcessCalendarCriteriaType type;

    /**
     * Nullable, so a condition need not refer to a variable.
     */
    @Column(name = "variable_id")
    private String variableId;

    /**
     * Stored by name, like the type, and required.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private ProcessCalendarCriteriaOperator operator;

    /**
     * Kept as text whatever the criterion compares.
     */
    private String value;
}
