/*
 * Persists header fields in pm_process_header_fields, each row naming a definition, a header
 * detail type and its position.
 */
package com.valdador.pwfl.administration.processHeaderField;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A detail shown in the header of a process definition's processes, at its position (a row of
 * pm_process_header_fields).
 */
@Entity
@Table(name = "pm_process_header_fields")
@Getter
@Setter
public class ProcessHeaderField {

    private static final String SEQ = "pm_process_header_fields_id_seq";

    /**
     * With allocationSize 1, each new id costs one sequence call, so ids follow the sequence's
     * values one to one.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    @Column(name = "process_def_id")
    private String processDefId;

    /**
     * Stored by constant name in field_type, so renaming a ProcessHeaderFieldType constant leaves
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "field_type")
    private ProcessHeaderFieldType type;

    private Integer position;
}
