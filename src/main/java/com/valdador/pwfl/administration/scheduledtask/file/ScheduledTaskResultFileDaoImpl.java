/*
 * Hibernate implementation of the result file DAO, adding nothing to HibernateEditableDao's
 * operations.
 */
package com.valdador.pwfl.administration.scheduledtask.file;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class ScheduledTaskResultFileDaoImpl extends HibernateEditableDao<ScheduledTaskResultFile, Long> implements ScheduledTaskResultFileDao {
}
