/*
 * JPA entity with one row per pairing of a link index with an index of a document class, also
 * naming the link and the class.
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

import lombok.Getter;
import lombok.Setter;

/**
 * Joins an index of a link with an index of one of the document classes that the link searches.
 */
@Entity
@Table(name = "pm_link_connection")
@Getter
@Setter
public class LinkConnection {

    private static final String SEQ = "pm_link_connection_id_seq";

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    /**
     * All four references load lazily, so reading them needs an open session; nothing here keeps
     * link and documentClass consistent with linkIndex and documentClassIndex.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "linkid")
    private Link link;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "linkindexid")
    private LinkIndex linkIndex;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docclassid")
    private DocumentClass documentClass;

    /**
     * The class index matched against linkIndex.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docclassindexid")
    private DocumentClassIndex documentClassIndex;
}
