package com.valdador.pwfl.archive;

/**
 * What a user may do with an archived file.
 */
public enum FileAction {
	SHOW, DETACH, CHANGE
}
