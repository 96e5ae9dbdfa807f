/*
 * JPA entity for a named link with its own indexes and its connections to document class indexes,
 * both mapped from the child side.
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
import jakarta.persistence.OneToMany;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A link searches several document classes at once through its own indexes, each connected to an
 * index of every class.
 */
@Entity
@Table(name = "pm_links")
@Getter
@Setter
public class Link {

    private static final String SEQ = "pm_links_id_seq";

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    private String name;

    private String description;

    /**
     * mappedBy makes LinkIndex.link the owning side: adding to this list alone writes nothing, the
     * child's link must be set.
     */
    @OneToMany(mappedBy = "link", fetch = FetchType.LAZY)
    private List<LinkIndex> indexes = new ArrayList<>();

    /**
     * The same holds for connections; both lists start empty so a new Link never holds null.
     */
    @OneToMany(mappedBy = "link", fetch = FetchType.LAZY)
    private List<LinkConnection> connections = new ArrayList<>();
}
