package com.valdador.pwfl.indexer.model;

/**
 * The prefix of the search index of each kind of indexed document.
 */
public enum IndexPrefix {
	PROCESS, ACTIVITY
}
