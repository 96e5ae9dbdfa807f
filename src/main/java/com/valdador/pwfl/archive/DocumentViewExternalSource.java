/*
 * Names the external sources a document view may use for previewing.
 */
package com.valdador.pwfl.archive;

public enum DocumentViewExternalSource {
	ONE_DRIVE, GOOGLE_DOCS
}
