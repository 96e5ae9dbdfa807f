/*
 * Maps a storage directory to pm_directories. It belongs to a device through deviceid and may
 * point to a parent directory in the same table through root_dirid. Document classes refer to it
 * through their own directoryid column, so its docClasses set is only the inverse view. All
 * associations load lazily, so they must be read while a session is open.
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
 * A directory of a storage device that document classes store their files in, with its size, free
 * space and warning threshold (in MB); it may lie under a root directory.
 */
@Entity
@Table(name = "pm_directories")
@Getter
@Setter
public class Directory {

    /**
     * The same name serves as the generator name and the database sequence name.
     */
    private static final String SEQ = "pm_directories_id_seq";

    /**
     * An allocationSize of 1 fetches each id from the sequence, one database call per new
     * directory.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    @Column(name = "directory_name")
    private String directoryName;

    @Column(name = "directory_size")
    private Long directorySize;

    @Column(name = "directory_free_space")
    private Long directoryFreeSpace;

    @Column(name = "directory_threshold")
    private Long directoryThreshold;

    /**
     * This is the owning side of the device link, and changing it here is what gets persisted.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "deviceid")
    private Device device;

    /**
     * This refers to the same table, and a null value leaves the directory without a parent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "root_dirid")
    private Directory rootDir;

    /**
     * This set is the inverse of DocumentClass.directory, and changing it does not move a class to
     * another directory.
     */
    @OneToMany(mappedBy = "directory", fetch = FetchType.LAZY)
    private Set<DocumentClass> docClasses = new HashSet<>();
}
