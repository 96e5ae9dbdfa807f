/*
 * Reads every stored archive directory into a transfer DTO list, sorted by metadata display value.
 * Each DTO carries the directory's size, free space and threshold. It also carries its device as a
 * full DTO, built by the device export's converter, and its root directory as a DTO that holds
 * only a name.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DirectoryDao;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The archive's directories in their transfer form, each with its device and its root directory
 * named.
 */
@Component
public class ConfigurationExportDirectories {

    @Autowired
    private DirectoryDao directoryDao;

    @Transactional
    public List<ConfigurationDtoDirectory> exportConfiguration() {
        // Sorted after conversion by the DTO's display value, inside one transaction.
        return directoryDao.getAll().stream().map(ConfigurationExportDirectories::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

    private static ConfigurationDtoDirectory convertToDto(Directory directory) {
        ConfigurationDtoDirectory dto = new ConfigurationDtoDirectory(directory.getDirectoryName());
        dto.setDirectorySize(directory.getDirectorySize());
        dto.setDirectoryFreeSpace(directory.getDirectoryFreeSpace());
        dto.setDirectoryThreshold(directory.getDirectoryThreshold());
        // A directory without a device leaves the DTO's device unset.
        if (directory.getDevice() != null) {
            dto.setDevice(ConfigurationExportDevices.convertToDto(directory.getDevice()));
        }
        if (directory.getRootDir() != null) {
            // Only the root directory's name is kept, so no nested directory tree is exported.
            dto.setRootDir(new ConfigurationDtoDirectory(directory.getRootDir().getDirectoryName()));
        }
        return dto;
    }
}
