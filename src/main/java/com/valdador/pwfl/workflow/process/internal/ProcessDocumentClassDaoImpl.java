/*
 * Spring repository for the document classes of process definitions, implementing
 * ProcessDocumentClassDao through the inherited HibernateEditableDao alone.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessDocumentClassDao;

import org.springframework.stereotype.Repository;

@Repository
public class ProcessDocumentClassDaoImpl extends HibernateEditableDao<ProcessDocumentClass, Long> implements ProcessDocumentClassDao {
}
