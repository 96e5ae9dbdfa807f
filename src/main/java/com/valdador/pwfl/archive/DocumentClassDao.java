/*
 * Extends the generic DocumentClass DAO with operations on a class's own index table and files,
 * each keyed by the class id.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * The operations that DocumentClassDaoImpl offers.
 */
public interface DocumentClassDao extends EditableDao<DocumentClass, Long> {

	void createDocClassTable(Long docClassId);

	String getIndexTable(Long docClassId);

	void deleteDocClassTable(Long docClassId);

	void deleteFiles(Long docClassId);
}
