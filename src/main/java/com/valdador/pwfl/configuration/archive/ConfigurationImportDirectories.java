/*
 * Imports archive directories from configuration DTOs and returns the stored directories that
 * match them. Each DTO is converted, linked by device name to a device from the same import, and
 * matched by name against the directories already in storage. A stored match is reused as it is.
 * Otherwise the directory is created and audited. Root-directory links are set in a second pass,
 * after every directory of the list is in the result.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.exception.DeviceNotFoundException;
import com.valdador.pwfl.archive.exception.NotEnoughSpaceOnDeviceException;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportDirectories {

	private static final Logger log = LoggerFactory.getLogger(ConfigurationImportDirectories.class);
	@Autowired
	private ArchiveStorageService storageService;

	/**
	 * A null or empty DTO list returns an empty list without reading storage. A device name
	 * missing from importedDevices throws IllegalArgumentException, which by Spring's default
	 * rules rolls back the transaction.
	 */
	@Transactional
	public List<Directory> importConfiguration(List<ConfigurationDtoDirectory> dirsDto, List<Device> importedDevices,
											   ConfigurationTransferAudit importAudit) {
		List<Directory> importedDirs = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(dirsDto)) {
			// Read once before the loop, so directories created below are not in it; two DTOs with
			// the same name both reach createDirectory.
			List<Directory> dirsInBase = storageService.getAllDirectories();
			for (ConfigurationDtoDirectory dirDto : dirsDto) {
				Directory directory = ConfigurationDtoDirectoryConverter.convertToEntity(dirDto);
				if (dirDto.getDevice() != null) {
					Optional<Device> device = importedDevices.stream().filter(d -> d.getDeviceName()
							.equals(dirDto.getDevice().getDeviceName())).findFirst();
					if (device.isPresent()) {
						directory.setDevice(device.get());//if device was selected
					}
					else throw new IllegalArgumentException("Device " + dirDto.getDevice().getDeviceName()
						+ "not exist in imported devices");
				}
				Optional<Directory> dirInBase = dirsInBase.stream().filter(
						d -> d.getDirectoryName().equals(directory.getDirectoryName())
				).findAny();
				if (dirInBase.isPresent()) {
					// With the flag cleared, importRootDir skips this DTO, so an already stored
					// directory keeps its current root directory.
					dirDto.getMetadata().setCanBeOverride(false);
					if (dirDto.getMetadata().isCanBeOverride()) {
						dirInBase.get().setDirectorySize(directory.getDirectorySize());
						dirInBase.get().setDirectoryFreeSpace(directory.getDirectoryFreeSpace());
						dirInBase.get().setDirectoryThreshold(directory.getDirectoryThreshold());
						dirInBase.get().setDevice(directory.getDevice());
						storageService.updateDirectory(dirInBase.get());
						log.trace("[CONFIG TRANSFER] Directory {} updated", dirDto.getMetadata().getDisplayValue());
					}
					importedDirs.add(dirInBase.get());
				}
				else {
					try {
						storageService.createDirectory(directory);
						log.trace("[CONFIG TRANSFER] Directory {} created", dirDto.getMetadata().getDisplayValue());
					} catch (DeviceNotFoundException | NotEnoughSpaceOnDeviceException e) {
						throw new IllegalArgumentException(e);
					}
					// The result holds the directory read back by name, not the converted object.
					importedDirs.add(storageService.getDirectory(directory.getDirectoryName()));
					// Only created directories are audited.
					importAudit.addElement(ConfigurationTransferAudit.ElementType.DIRECTORIES, directory.getDirectoryName());
				}
			}
			importRootDir(dirsDto, importedDirs);
		}
		return importedDirs;
	}

	/**
	 * Both the directory and its root are looked up only among this import's results, so a root
	 * must belong to the same import. A failed lookup throws IllegalArgumentException; otherwise
	 * the directory is saved again with the link.
	 */
	private void importRootDir(List<ConfigurationDtoDirectory> dirsDto, List<Directory> importedDirs) {
		for (ConfigurationDtoDirectory dirDto : dirsDto) {
			if (dirDto.getMetadata().isCanBeOverride() && dirDto.getRootDir() != null) {
				Optional<Directory> directory = importedDirs.stream()
						.filter(d -> d.getDirectoryName().equals(dirDto.getDirectoryName())).findFirst();
				if (!directory.isPresent()) {
					throw new IllegalArgumentException("Directory " + dirDto.getDirectoryName()
							+ "not exist in imported directories");
				}
				Optional<Directory> rootDir = importedDirs.stream()
						.filter(d -> d.getDirectoryName().equals(dirDto.getRootDir().getDirectoryName())).findFirst();
				if (!rootDir.isPresent()) {
					throw new IllegalArgumentException("Directory " + dirDto.getRootDir().getDirectoryName()
							+ "not exist in imported directories");
				}
				directory.get().setRootDir(rootDir.get());
				storageService.updateDirectory(directory.get());
			}
		}
	}
}
