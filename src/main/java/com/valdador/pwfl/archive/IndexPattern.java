/*
 * JPA entity storing one rewrite rule for a document class index: the text to look for, whether it
 * is a regular expression, and its replacement.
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A rewrite of an index's values: the pattern (plain text or a regular expression) and its
 * replacement.
 */
@Entity
@Table(name = "pm_index_pattern")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IndexPattern {

    private static final String SEQ = "pm_index_pattern_id_seq";

    /**
     * One sequence value per insert (allocationSize 1).
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    private String pattern;

    private String replacement;

    /**
     * A Boolean, so the column may be null as well as true or false.
     */
    @Column(name = "is_regex")
    private Boolean isRegex;

    /**
     * Lazily loaded owning index; the indexid column is the foreign key.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "indexid")
    private DocumentClassIndex index;
}
