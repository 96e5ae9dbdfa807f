package com.talrarex.util.documents;

/**
 * The result of a document upload that the document class actions run on: the stored file.
 */
public class DocumentUploadResult {

	private final long fileId;

	public DocumentUploadResult(long fileId) {
		this.fileId = fileId;
	}

	public long getFileId() {
		return fileId;
	}
}
