/*
 * Declares the operations on document classes: reading them with optional joins, creating,
 * updating and deleting them by name, id or entity, managing their indexes, index patterns and
 * actions, finding the classes a user or process may use, and reading translated fields.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The operations that DocumentClassServiceImpl offers.
 */
public interface DocumentClassService {

	/**
	 * DocumentFinderImpl calls this with the join "indexes" to learn a class's index columns, and
	 * treats a null result as a class with no indexes.
	 */
	DocumentClass get(Long id, String... joins);

	/**
	 * DocumentFinderImpl calls this with no joins to walk every class when it collects expired
	 * documents.
	 */
	List<DocumentClass> getAll(String... join);

	void createDocumentClass(DocumentClass dc);

	void deleteDocumentClass(String name);

	void deleteDocumentClass(Long documentClassId);

	void delete(DocumentClass dc);

	void addIndexToDocumentClass(Long documentClassId, DocumentClassIndex index);

	DocumentClassIndex updateIndexInDocumentClass(Long docClassId, DocumentClassIndex index);

	void removeIndexFromDocumentClass(Long docClassId, String indexName);

	List<IndexPattern> findPatternForIndex(Long indexId);

	Map<Long, Object> executePatterns(Map<Long, Object> indexes);

	void addActionToDocumentClass(Long docClassId, DocumentClassAction action);

	void removeActionFromDocumentClass(Long docClassId, String actionName);

	void deleteDocumentClassAction(Long actionId);

	String getFullPathForDocClass(Long docClassId);

	DocumentClass getDocumentClass(String name, String... joins);

	void updateDocumentClass(DocumentClass dc);

	List<DocumentClass> getDocumentClassesForUser(String userName);

	/**
	 * The overloads narrow the user's classes by adding right, upload source or process; only the
	 * signatures are declared here.
	 */
	List<DocumentClass> getDocumentClassesForUser(String userName, boolean withAddingRight);

	List<DocumentClass> getDocumentClassesForUser(String userName, DocumentUploadSource uploadSource);

	List<DocumentClass> getDocumentClassesForUserAndProcess(String userName, String processDefId, boolean withAddingRight);

	List<DocumentClass> getDocumentClassesForUserAndProcess(String userName, String processDefId);

	File getDocumentClassDirectory(Long docClassId);

	List<DocumentClass> getDocumentClassesForProcess(String processDefId);

	/** The field of the document class in the current language (its own value when not translated). */
	String getDocumentClassTranslation(Long documentClassId, TranslatedFieldType fieldType);

	/** The field of the document class index in the current language (its own value when not translated). */
	String getDocumentClassIndexTranslation(Long documentClassIndexId, TranslatedFieldType fieldType);
}
