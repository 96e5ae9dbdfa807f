/*
 * Spring repository that implements ProcessDataDao wholly through the inherited
 * HibernateEditableDao, keyed by Long ids.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataDao;

import org.springframework.stereotype.Repository;

@Repository
public class ProcessDataDaoImpl extends HibernateEditableDao<ProcessData, Long> implements ProcessDataDao {
}
