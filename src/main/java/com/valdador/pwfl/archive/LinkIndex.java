/*
 * JPA entity for one index of a link: name, description, value type and position among the link's
 * indexes.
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
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import lombok.Getter;
import lombok.Setter;

/**
 * An index of a link, in its place among the link's indexes.
 */
@Entity
@Table(name = "pm_link_index")
@Getter
@Setter
public class LinkIndex {

    private static final String SEQ = "pm_link_index_id_seq";

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    private String name;

    private String description;

    /**
     * Stored as the constant's name, so renaming an IndexType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private IndexType type;

    /**
     * Mapped to index_order because ORDER is a reserved SQL word.
     */
    @Column(name = "index_order")
    private Long order;

    /**
     * Owning side of Link.indexes; set it for the index to belong to a link.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "linkid")
    private Link link;
}
