/*
 * Hibernate implementation of the failed-login DAO. getByUser builds a detached criteria on the
 * record class, filters it by user equality and runs it through the inherited findByCriteria.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PersistentFailedLoggingRegister;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class PersistentFailedLoggingRegisterDaoImpl extends HibernateEditableDao<PersistentFailedLoggingRegister, Long>
        implements PersistentFailedLoggingRegisterDao {

    @Override
    public List<PersistentFailedLoggingRegister> getByUser(User user) {
        DetachedCriteria dc = DetachedCriteria.forClass(PersistentFailedLoggingRegister.class);
        // Matches on the entity's user association, and with no ordering added the returned
        // records come back in no defined order.
        dc.add(Restrictions.eq("user", user));
        return findByCriteria(dc);
    }

}
