package com.valdador.pwfl.archive;

import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;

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
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An index of a document class: a typed column idx000 + id of the class's index table. A list
 * index holds its allowed values, one a line; patterns rewrite values as they are stored.
 */
@Entity
@Table(name = "pm_docclass_index")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassIndex {

    private static final String SEQ = "pm_docclass_index_id_seq";

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    private String name;

    private String description;

    @Enumerated(EnumType.STRING)
    private IndexType type;

    @Column(name = "index_values", length = 4000)
    private String values;

    @Column(name = "orderid")
    private Long orderId;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docclassid")
    private DocumentClass documentClass;

    @Builder.Default
    @OneToMany(mappedBy = "index", fetch = FetchType.LAZY)
    private List<IndexPattern> patterns = new ArrayList<>();

    @Builder.Default
    @OneToMany(mappedBy = "translatedEntity", fetch = FetchType.LAZY)
    private List<DocumentClassIndexTranslation> translations = new ArrayList<>();

    /**
     * The name in the locale of a translated search, or the name itself.
     */
    @Transient
    private String translatedName;

    @Transient
    private String translatedDescription;
}
