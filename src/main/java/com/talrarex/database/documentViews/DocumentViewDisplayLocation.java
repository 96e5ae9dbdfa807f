package com.talrarex.database.documentViews;

/**
 * Where a document view shows: on the form, in the history, or in both.
 */
public enum DocumentViewDisplayLocation {
	SHOW_ALL, SHOW_FORM, SHOW_HISTORY
}
