package com.valdador.pwfl.archive;

/**
 * Where a document was uploaded from.
 */
public enum DocumentUploadSource {
	ARCHIVE, PROCESS
}
