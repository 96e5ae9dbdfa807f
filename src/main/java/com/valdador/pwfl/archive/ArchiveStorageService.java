/*
 * Declares the storage operations on archive directories and devices: looking directories up,
 * listing them, creating and updating them, and creating devices.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.exception.DeviceNotExistOnDiskException;
import com.valdador.pwfl.archive.exception.DeviceNotFoundException;
import com.valdador.pwfl.archive.exception.NotEnoughSpaceOnDeviceException;

import java.util.List;

/**
 * The operations that ArchiveStorageServiceImpl offers.
 */
public interface ArchiveStorageService {

	String getDirectoryPath(Directory dir);

	Directory getDirectory(String name, String... joins);

	List<Directory> getAllDirectories(String... joins);

	/**
	 * Of the directory operations, only creation declares checked exceptions, and both concern its
	 * device.
	 */
	void createDirectory(Directory dir) throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException;

	void updateDirectory(Directory dir);

	void createDevice(Device dev) throws DeviceNotExistOnDiskException;
}
