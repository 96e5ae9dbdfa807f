/*
 * Maps a row of pm_document_protection: a condition of a given type that the user or group named
 * in userId must meet to see the documents of one class. Ids come from a database sequence.
 */
package com.valdador.pwfl.archive;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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

/**
 * A condition that a user or group must meet to see a document of a class, such as an index
 * compared with a value.
 */
@Entity
@Table(name = "pm_document_protection")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentProtection {

    /**
     * Used as both the generator name and the database sequence name.
     */
    private static final String SEQ = "pm_document_protection_id_seq";

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    /**
     * Loaded lazily, so the class is only read when it is accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docclassid")
    private DocumentClass documentClass;

    /**
     * isGroup tells whether userId names a user or a group; DocumentFinderImpl asks only for user
     * rows.
     */
    @Column(name = "userid")
    private String userId;

    @Column(name = "is_group")
    private boolean isGroup;

    /**
     * DocumentFinderImpl evaluates only COMPAREVALUES; with any other type it shows no documents
     * through this protection.
     */
    @Column(name = "condition_type")
    private String conditionType;

    /**
     * For COMPAREVALUES, a SQL condition on the idx000N columns, at most 4000 characters, which
     * DocumentFinderImpl prefixes with the table alias.
     */
    @Column(name = "condition_value", length = 4000)
    private String condition;
}
