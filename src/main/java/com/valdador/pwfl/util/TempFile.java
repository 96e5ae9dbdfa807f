package com.valdador.pwfl.util;

import java.io.File;
import java.io.IOException;

/**
 * A new, empty file of its own under java.io.tmpdir; the one who made it deletes it.
 */
public class TempFile {

	private final File file;

	public TempFile() throws IOException {
		file = File.createTempFile("pwfl", ".tmp");
	}

	public File getFile() {
		return file;
	}
}
