package com.valdador.pwfl.customfile;

/**
 * Creates, finds and deletes the program's custom files.
 */
public interface CustomFileService {

	/**
	 * Registers a new, empty file under the name; returns its id.
	 */
	Long createNewFile(String fileName);

	/**
	 * The file of the id, or null.
	 */
	CustomFile getFile(Long id);

	void deleteFile(Long id);
}
