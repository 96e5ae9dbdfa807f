/*
 * Maps a document class to pm_docclass. It points to the storage directory that holds its files
 * and records storage, encryption, expiration, full-text and display settings as plain columns.
 * Its indexes, actions and files are each owned by the other side through a documentClass field,
 * so the sets here are read-only views that load lazily. The id comes from a sequence with
 * allocation size 1.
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

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A class of archived documents: where its files are stored, how (compressed, encrypted, indexed
 * for full text), when they expire, and its indexes, whose values lie in its own table
 * pm_idx000 + id.
 */
@Entity
@Table(name = "pm_docclass")
@Getter
@Setter
public class DocumentClass {

    /**
     * Protection conditions of a class are joined with AND unless the class says otherwise.
     */
    public static final String DEFAULT_LOGICAL_CONNECTION = "AND";

    /**
     * The same name serves as the generator name and the database sequence name.
     */
    private static final String SEQ = "pm_docclass_id_seq";

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    private String name;

    private String description;

    /**
     * This is the owning side of the directory link, and Directory.docClasses only mirrors it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "directoryid")
    private Directory directory;

    /**
     * The three flags are primitive booleans, so a new instance starts as false, and a NULL in
     * these columns cannot be loaded into them.
     */
    private boolean compressing;

    private boolean encoding;

    private boolean indexing;

    @Column(name = "show_by_link")
    private boolean showByLink;

    @Column(name = "cipher_algorithm")
    private String cipherAlgorithm;

    /**
     * This is a wrapper type, so it can be null when no key length is stored.
     */
    @Column(name = "key_length")
    private Long keyLength;

    private String expiration;

    @Column(name = "expiration_type")
    private String expirationType;

    @Column(name = "fts_server_id")
    private String ftsServerId;

    @Column(name = "index_path")
    private String indexPath;

    @Column(name = "max_file_size")
    private Long maxFileSize;

    @Column(name = "icon_name")
    private String iconName;

    @Column(name = "icon_color")
    private String iconColor;

    @Column(name = "orderid")
    private Long orderId;

    /**
     * The default only applies to objects created in Java, and a loaded row keeps whatever the
     * column holds, null included.
     */
    @Column(name = "logical_connection")
    private String logicalConnection = DEFAULT_LOGICAL_CONNECTION;

    /**
     * This is the inverse of DocumentClassIndex.documentClass, so adding an index only here is not
     * persisted.
     */
    @OneToMany(mappedBy = "documentClass", fetch = FetchType.LAZY)
    private Set<DocumentClassIndex> indexes = new HashSet<>();

    @OneToMany(mappedBy = "documentClass", fetch = FetchType.LAZY)
    private Set<DocumentClassAction> actions = new HashSet<>();

    /**
     * The files set can be large because it holds every stored file of the class, and it is loaded
     * only when accessed.
     */
    @OneToMany(mappedBy = "documentClass", fetch = FetchType.LAZY)
    private Set<WfFile> files = new HashSet<>();
}
