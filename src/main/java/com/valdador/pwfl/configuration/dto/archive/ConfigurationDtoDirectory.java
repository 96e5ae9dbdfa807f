/*
 * Describes one archive directory: its size, free space and threshold, the device it sits on, and
 * another directory held as rootDir. Equality and hashing use directoryName alone.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A directory of the archive, kept on a device: its size, free space and threshold.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "directoryName", callSuper = false)
public class ConfigurationDtoDirectory extends ConfigurationDtoConfigObject {

    private String directoryName;
    /**
     * The three sizes are Long values, so each stays null until set rather than defaulting to
     * zero.
     */
    private Long directorySize;
    private Long directoryFreeSpace;
    private Long directoryThreshold;
    private ConfigurationDtoDevice device;
    /**
     * Equality ignores device and rootDir, so comparing or hashing a directory never walks down
     * the chain of root directories.
     */
    private ConfigurationDtoDirectory rootDir;

    /**
     * The name goes both to the superclass and to directoryName, the key for equality.
     */
    public ConfigurationDtoDirectory(String directoryName) {
        super(directoryName);
        this.directoryName = directoryName;
    }
}
