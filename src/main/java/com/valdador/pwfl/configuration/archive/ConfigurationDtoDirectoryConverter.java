package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;

/**
 * A directory of the archive from its transfer form: the name, size, free space and threshold; the
 * importer links the device and the root directory.
 */
public class ConfigurationDtoDirectoryConverter {

    public static Directory convertToEntity(ConfigurationDtoDirectory dto) {
        Directory directory = new Directory();
        directory.setDirectoryName(dto.getDirectoryName());
        directory.setDirectorySize(dto.getDirectorySize());
        directory.setDirectoryFreeSpace(dto.getDirectoryFreeSpace());
        directory.setDirectoryThreshold(dto.getDirectoryThreshold());
        return directory;
    }
}
