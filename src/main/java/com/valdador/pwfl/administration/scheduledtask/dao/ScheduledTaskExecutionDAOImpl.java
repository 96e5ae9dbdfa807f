/*
 * Hibernate implementation of the run DAO.
 */
package com.valdador.pwfl.administration.scheduledtask.dao;

import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskExecutionEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class ScheduledTaskExecutionDAOImpl extends HibernateEditableDao<ScheduledTaskExecutionEntity, Long> implements ScheduledTaskExecutionDAO {

    @Override
    public void deleteByScheduledTaskId(long scheduledTaskId) {
        // A bulk HQL delete runs in the database as one statement; run entities already loaded
        // into the session are not removed from it, and the count of deleted rows is dropped.
        getSession().createQuery("delete from ScheduledTaskExecutionEntity e where e.scheduledTaskId = :scheduledTaskId")
                .setParameter("scheduledTaskId", scheduledTaskId)
                .executeUpdate();
    }
}
