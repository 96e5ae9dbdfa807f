/*
 * Holds one non-multipart message part: its header values and its raw bytes, each set once in the
 * constructor and only read after that. The content is never handed out as an array. Each
 * getInputStream call gives a new stream over it.
 */
package com.talrarex.PlusEFaktura.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Jedna czesc wiadomosci (nie multipart): typ zawartosci bez parametrow, dyspozycja,
 * identyfikator (Content-ID bez nawiasow), nazwa pliku i zawartosc.
 */
public class EmailPart {

	private final String contentType;

	private final String disposition;

	private final String contentId;

	private final String fileName;

	private final byte[] content;

	public EmailPart(String contentType, String disposition, String contentId, String fileName, byte[] content) {
		this.contentType = contentType;
		this.disposition = disposition;
		this.contentId = contentId;
		this.fileName = fileName;
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public String getDisposition() {
		return disposition;
	}

	public String getContentId() {
		return contentId;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Each call starts a new stream at the first byte, so the content can be read several times
	 * and by several readers, and closing one stream does not affect the others.
	 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(content);
	}
}
