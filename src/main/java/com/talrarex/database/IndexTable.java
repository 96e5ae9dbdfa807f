package com.talrarex.database;

import lombok.Getter;

/**
 * An index of a document class as the legacy code reads it (hibernate/actions.hbm.xml maps it onto
 * pm_docclass_index, read-only).
 */
@Getter
public class IndexTable
{
	@lombok.Setter
	private Long id;
	private Long docclassId;
	private String indexName;
	private String indexDescription;
	private String indexType;
	private String indexValue;
	@lombok.Setter
	private Long indexOrderId;

	public IndexTable()
	{
	}

	public IndexTable(Long docclassId, String indexName, String indexDescription, String indexType, String indexValue)
	{
		setIndexTable(docclassId, indexName, indexDescription, indexType, indexValue);
	}

	public void setIndexTable(Long docclassId, String indexName, String indexDescription, String indexType, String indexValue)
	{
		this.docclassId = docclassId;
		this.indexName = indexName;
		this.indexDescription = indexDescription;
		this.indexType = indexType;
		this.indexValue = indexValue;
	}
}
