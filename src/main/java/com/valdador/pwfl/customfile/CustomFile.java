package com.valdador.pwfl.customfile;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The operations that CustomFileImpl offers.
 */
public interface CustomFile {

	InputStream openInputStream();

	OutputStream openOutputStream();

	long getFileSize();
}
