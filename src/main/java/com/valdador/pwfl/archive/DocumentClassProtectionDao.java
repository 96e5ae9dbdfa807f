package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * Reads and writes DocumentClassProtection rows.
 */
public interface DocumentClassProtectionDao extends EditableDao<DocumentClassProtection, DocumentClassProtectionPk> {

	/**
	 * The protections given to the user or group, in every document class.
	 */
	List<DocumentClassProtection> getByResource(String resourceId, boolean isGroup);
}
