/*
 * JPA entity holding, for one document class, the text of a template of up to 4000 characters that
 * names its files.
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
 * The template that names the files of a document class.
 */
@Entity
@Table(name = "pm_file_name_template")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileNameTemplate {

    private static final String SEQ = "pm_file_name_template_id_seq";

    /**
     * Ids come from the database sequence of the same name one at a time (allocationSize 1), so no
     * block of ids is reserved ahead.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    @Column(length = 4000)
    private String template;

    /**
     * Loaded lazily: reading the class outside an open session fails with Hibernate's
     * lazy-initialization error.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docclassid")
    private DocumentClass documentClass;
}
