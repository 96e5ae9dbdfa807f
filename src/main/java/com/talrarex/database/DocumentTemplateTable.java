/*
 * Maps one row of pm_doc_templates, which holds a template's name, the path of its file (up to
 * 1000 characters) and the process id it belongs to, under an id drawn from a database sequence.
 */
package com.talrarex.database;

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
 * A document template of a process definition: its name and the path of its file.
 */
@Entity
@Table(name = "pm_doc_templates")
@Getter
@Setter
public class DocumentTemplateTable {

    private static final String SEQ = "pm_doc_templates_id_seq";

    /**
     * allocationSize 1 makes Hibernate take one sequence value for each insert instead of
     * reserving a block.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    @Column(name = "templatename")
    private String templateName;

    @Column(name = "templatepath", length = 1000)
    private String templatePath;

    @Column(name = "processid")
    private String processId;
}
