package com.valdador.pwfl.archive;

/**
 * Who may detach a document of a class from a process: as the default rights say, only where it
 * was added, or always. Each non-default type is kept as a right under its sub path.
 */
public enum DocumentDetachProtectionTypes {
	DEFAULT(null), ONLY_ADDED_HERE("detach/addedhere"), ALWAYS("detach/always");

	private final String rightSubPath;

	DocumentDetachProtectionTypes(String rightSubPath) {
		this.rightSubPath = rightSubPath;
	}

	public String getRightSubPath() {
		return rightSubPath;
	}
}
