package com.valdador.pwfl.archive;


/**
 * The operations that ArchiveStorageServiceImpl offers.
 */
public interface ArchiveStorageService {

	String getDirectoryPath(Directory dir);

	Directory getDirectory(String name, String... joins);
}
