package com.valdador.pwfl.archive;

/**
 * Where a document was uploaded from; the right to release documents of a class from there is the
 * release right with this source's suffix (release.archive, release.process).
 */
public enum DocumentUploadSource {
	ARCHIVE(".archive"), PROCESS(".process");

	private final String rightSuffix;

	DocumentUploadSource(String rightSuffix) {
		this.rightSuffix = rightSuffix;
	}

	public String getRightSuffix() {
		return rightSuffix;
	}
}
