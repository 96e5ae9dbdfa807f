/*
 * Maps an archive storage device to pm_devices, taking ids from a database sequence. A device owns
 * its directories, so persisting or removing it cascades to them. addDirectory keeps both sides of
 * that association consistent.
 */
package com.valdador.pwfl.archive;

import jakarta.persistence.CascadeType;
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
 * A storage device of the archive: a path on disk with its size and free space (in MB), split
 * into directories.
 */
@Entity
@Table(name = "pm_devices")
@Getter
@Setter
public class Device {

    /**
     * The same name serves as the generator name and the database sequence name.
     */
    private static final String SEQ = "pm_devices_id_seq";

    /**
     * An allocationSize of 1 fetches each id from the sequence, so ids equal the sequence values
     * with no gaps reserved in memory.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    @Column(name = "device_name")
    private String deviceName;

    @Column(name = "device_path")
    private String devicePath;

    @Column(name = "device_size")
    private Long deviceSize;

    @Column(name = "device_free_space")
    private Long deviceFreeSpace;

    /**
     * Directory.device owns the deviceid foreign key, so this set alone writes nothing. Cascade
     * ALL carries every persistence operation, including removal, on to the directories.
     */
    @OneToMany(mappedBy = "device", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private Set<Directory> directories = new HashSet<>();

    /**
     * The owning side is set first, because only Directory.device stores the link. Directory does
     * not override equals, so the set compares by identity and adding the same instance twice has
     * no effect.
     */
    public void addDirectory(Directory directory) {
        directory.setDevice(this);
        directories.add(directory);
    }
}
