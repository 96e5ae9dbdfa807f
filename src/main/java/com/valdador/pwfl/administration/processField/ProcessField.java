package com.valdador.pwfl.administration.processField;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A process variable shown among the fields of a process definition's processes (no activity), or
 * of one of its activities, at its position (a row of pm_process_fields).
 */
@Entity
@Table(name = "pm_process_fields")
@Getter
@Setter
public class ProcessField {

    private static final String SEQ = "pm_process_fields_id_seq";

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    @Column(name = "process_def_id")
    private String processDefId;

    @Column(name = "activity_def_id")
    private String activityDefId;

    @Column(name = "variable_id")
    private String variableId;

    private Integer position;
}
