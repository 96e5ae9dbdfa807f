package com.talrarex.database;

import lombok.Getter;

/**
 * A document class as the legacy code reads it (hibernate/actions.hbm.xml maps it onto pm_docclass,
 * read-only).
 */
@Getter
public class DocClassTable
{
	private Long id;
	private String docClassName;
	/** "true" where the class's files are indexed for the full-text search. */
	private String docClassIndex;
	private String docClassIndexPath;
}
