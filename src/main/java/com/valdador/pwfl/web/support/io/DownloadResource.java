package com.valdador.pwfl.web.support.io;

import java.io.InputStream;

import org.springframework.core.io.InputStreamResource;

/**
 * A file that a controller gives to download: its name, length and content, written out by the
 * dispatcher's resource converter.
 */
public class DownloadResource extends InputStreamResource {

	private final String fileName;
	private final long length;

	public DownloadResource(String fileName, long length, InputStream content) {
		super(content);
		this.fileName = fileName;
		this.length = length;
	}

	@Override
	public String getFilename() {
		return fileName;
	}

	@Override
	public long contentLength() {
		return length;
	}
}
