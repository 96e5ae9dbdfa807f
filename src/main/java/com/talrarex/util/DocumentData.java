package com.talrarex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An archived document in the older document API: the document's id in the table of its class,
 * the class's id, its file's id and its index values.
 */
public class DocumentData {

	private long lDocumentId;
	private long lDocClassId;
	private long lFileId;
	private List<IndexData> alIndecies = new ArrayList<IndexData>();

	public long getLDocumentId() {
		return lDocumentId;
	}

	public long getLDocClassId() {
		return lDocClassId;
	}

	public long getLFileId() {
		return lFileId;
	}

	public List<IndexData> getAlIndecies() {
		return alIndecies;
	}

	public void setLDocumentId(long lDocumentId) {
		this.lDocumentId = lDocumentId;
	}

	public void setLDocClassId(long lDocClassId) {
		this.lDocClassId = lDocClassId;
	}

	public void setLFileId(long lFileId) {
		this.lFileId = lFileId;
	}

	public void setAlIndecies(List<IndexData> alIndecies) {
		this.alIndecies = alIndecies;
	}
}
