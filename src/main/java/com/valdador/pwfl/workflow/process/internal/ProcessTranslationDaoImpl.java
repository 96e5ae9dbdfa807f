/*
 * Hibernate DAO for ProcessTranslationTable rows with Long keys; it uses only the inherited
 * HibernateBaseDao operations.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateBaseDao;
import com.valdador.pwfl.workflow.process.ProcessTranslationDao;
import com.valdador.pwfl.workflow.process.ProcessTranslationTable;

import org.springframework.stereotype.Repository;

@Repository
public class ProcessTranslationDaoImpl extends HibernateBaseDao<ProcessTranslationTable, Long> implements ProcessTranslationDao {
}
