package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.AddFileResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;

/**
 * Stores files in the archive and attaches them to processes.
 */
public interface FileSaver {

	/**
	 * Stores the file in its document class with its index values, attached to the definition's
	 * process and activity when it names them.
	 */
	AddFileResultMeta addFileWithMetaResult(DocumentDefinition definition);

	/**
	 * Stores the file as the next version of the parent file; returns the new file's id.
	 */
	Long checkIn(DocumentDefinition definition, Long parentFileId, String comment);

	void attachFileToProcess(Long fileId, String userName, String processId, String activityId, boolean acceptClosed);

	/**
	 * Moves the process attachments of the old file to the new one.
	 */
	void updateAttachedFileToProcess(Long newFileId, Long oldFileId, String userName);
}
