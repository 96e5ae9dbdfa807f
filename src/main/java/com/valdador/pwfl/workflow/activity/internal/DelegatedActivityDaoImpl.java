/*
 * Hibernate implementation of DelegatedActivityDao, registered as a Spring repository, with all
 * behaviour from HibernateEditableDao.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import org.springframework.stereotype.Repository;

@Repository
public class DelegatedActivityDaoImpl extends HibernateEditableDao<DelegatedActivity, Long> implements DelegatedActivityDao {
}
