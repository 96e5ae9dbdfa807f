package com.valdador.pwfl.workflow.archiver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Reads back the content of a ZIP archive that ZipArchiver wrote: its first entry, read whole, so the
 * caller may close its stream once it has the result.
 */
public class ZipUnarchiver {

	public InputStream getUncompressed(InputStream inputStream) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(inputStream)) {
			if (zip.getNextEntry() == null) {
				throw new ZipException("The archive has no entry");
			}
			return new ByteArrayInputStream(zip.readAllBytes());
		}
	}
}
