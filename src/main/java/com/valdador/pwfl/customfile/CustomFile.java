package com.valdador.pwfl.customfile;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file that the program keeps for its own use, such as a scheduled task's result, under a name
 * of its own on disk.
 */
public interface CustomFile {

	Long getId();

	String getFileName();

	InputStream openInputStream();

	OutputStream openOutputStream();

	long getFileSize();
}
