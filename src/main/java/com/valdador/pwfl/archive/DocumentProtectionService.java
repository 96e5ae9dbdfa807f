/*
 * Declares the management of document protections: reading them by user, group, resource or class,
 * creating and deleting them, and handling the class-level AND/OR connection of a user or group by
 * key or by its parts.
 */
package com.valdador.pwfl.archive;

import java.util.List;

/**
 * The operations that DocumentProtectionServiceImpl offers.
 */
public interface DocumentProtectionService {

	/**
	 * DocumentFinderImpl calls this with isGroup false and reads an empty list as no restriction.
	 */
	List<DocumentProtection> getDocumentProtectionForUser(String userId, boolean isGroup, Long docClassId);

	List<DocumentProtection> getDocumentProtectionForGroup(String groupName, Long docClassId);

	List<DocumentProtection> getDocumentProtectionForResource(String resourceId, boolean isGroup, Long docClassId);

	List<DocumentProtection> getDocumentProtection(Long docClassId);

	void deleteDocumentProtection(Long id);

	int deleteByResource(String resourceId, boolean isGroup);

	void createDocumentProtection(DocumentProtection dp);

	void createDocumentClassProtection(DocumentClassProtection dcp);

	DocumentClassProtection getDocumentClassProtection(DocumentClassProtectionPk pk);

	/**
	 * DocumentFinderImpl reads a null result as an AND connection.
	 */
	DocumentClassProtection getDocumentClassProtection(String resourceId, boolean isGroup, Long docClassId);

	void deleteDocumentClassProtection(DocumentClassProtectionPk id);

	void deleteDocumentClassProtection(String resourceId, boolean isGroup, Long documentClassId);

	Long getIndexIdFromCondition(DocumentProtection documentProtection);
}
