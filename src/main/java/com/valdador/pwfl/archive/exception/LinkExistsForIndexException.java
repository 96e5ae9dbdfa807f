package com.valdador.pwfl.archive.exception;

/**
 * An index cannot change while links use it; the message names those links.
 */
public class LinkExistsForIndexException extends RuntimeException {

	public LinkExistsForIndexException(String links) {
		super(links);
	}
}
