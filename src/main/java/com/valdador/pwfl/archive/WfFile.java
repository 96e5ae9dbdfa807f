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
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import com.valdador.pwfl.workflow.activity.ActivityDocument;
import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A file kept in the archive: a row of pm_files, stored on disk under path + systemFileName,
 * possibly compressed or encrypted. Its index values lie in the table of its document class.
 */
@Entity
@Table(name = "pm_files")
@Getter
@Setter
public class WfFile {

    private static final String SEQ = "pm_files_id_seq";

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    @Column(name = "filename")
    private String fileName;

    @Column(name = "systemfilename")
    private String systemFileName;

    private String path;

    private String description;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "file_date")
    private Date fileDate;

    private long size;

    private String uploader;

    private String guid;

    private boolean compressed;

    private boolean encrypted;

    @Column(name = "cipher_algorithm")
    private String cipherAlgorithm;

    @Column(name = "cipher_key")
    private byte[] cipherKey;

    @Column(name = "onedrive_item_id")
    private String oneDriveItemId;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docclassid")
    private DocumentClass documentClass;

    /**
     * The version row of this file, keyed by the file's id.
     */
    @OneToOne(mappedBy = "file", fetch = FetchType.LAZY)
    private WfFileVersion version;

    /**
     * The file's attachments to processes and their activities (pm_activity_document), which the
     * file finder's queries join.
     */
    @OneToMany(mappedBy = "file", targetEntity = ActivityDocument.class)
    private Set<ActivityDocument> activityDocuments;

    /**
     * Where the file lies on disk.
     */
    @Transient
    public String getFullPath() {
        return path + systemFileName;
    }
}
