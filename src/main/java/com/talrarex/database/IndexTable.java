package com.talrarex.database;

import lombok.Getter;

/**
 * An index of a document class as the legacy code reads it (hibernate/actions.hbm.xml maps it onto
 * pm_docclass_index, read-only).
 */
@Getter
public class IndexTable
{
	private Long id;
	private Long docclassId;
	private String indexName;
	private String indexDescription;
}
