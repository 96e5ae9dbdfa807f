package com.valdador.pwfl.workflow.archiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a stream into a ZIP archive of one entry at the given compression level.
 */
public class ZipArchiver {

	public enum LEVEL {
		_9(9);

		private final int level;

		LEVEL(int level) {
			this.level = level;
		}
	}

	/** The name of the one entry of the archive. */
	static final String ENTRY_NAME = "file";

	private final LEVEL level;

	ZipArchiver(LEVEL level) {
		this.level = level;
	}

	public InputStream getCompressed(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.setLevel(level.level);
			zip.putNextEntry(new ZipEntry(ENTRY_NAME));
			inputStream.transferTo(zip);
			zip.closeEntry();
		}
		return new ByteArrayInputStream(out.toByteArray());
	}
}
