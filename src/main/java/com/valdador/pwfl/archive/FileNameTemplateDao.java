package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes FileNameTemplate rows.
 */
public interface FileNameTemplateDao extends EditableDao<FileNameTemplate, Long> {

	/**
	 * The template of the document class, or null.
	 */
	FileNameTemplate findByDocumentClassId(Long documentClassId);
}
