/*
 * Reads and deletes users' activity redirections through the current Hibernate session, inside
 * Spring transactions. The three-argument lookup filters one user's redirections by definition
 * ids, and deleting all of a user's redirections reuses the single lookup and the single delete.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.administration.user.User;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The redirections of inactive users' activities.
 */
@Service
@Transactional
public class ActivityRedirectionService {

    @Autowired
    private SessionFactory sessionFactory;

    @SuppressWarnings("unchecked")
    public List<ActivityRedirection> getRedirections(String userName) {
        // Matches userName exactly; a user with no redirections gives an empty list.
        return DetachedCriteria.forClass(ActivityRedirection.class).add(Restrictions.eq("userName", userName))
                .getExecutableCriteria(sessionFactory.getCurrentSession()).list();
    }

    /**
     * @return the users that the activity goes to instead of this user: those of the redirections
     *         whose definitions match it or are empty
     */
    public Set<User> getRedirections(String userName, String processDefId, String activityDefId) {
        // LinkedHashSet keeps the targets in the order their redirections were read.
        Set<User> users = new LinkedHashSet<>();
        for (ActivityRedirection redirection : getRedirections(userName)) {
            // A null definition id matches anything: with processDefId null and activityDefId
            // "a1", activity a1 of any process matches.
            if ((redirection.getProcessDefId() == null || redirection.getProcessDefId().equals(processDefId))
                    && (redirection.getActivityDefId() == null || redirection.getActivityDefId().equals(activityDefId))) {
                users.add(redirection.getTargetUser());
            }
        }
        return users;
    }

    public void deleteActivityRedirection(ActivityRedirection redirection) {
        sessionFactory.getCurrentSession().delete(redirection);
    }

    public void deleteRedirectionsForUser(String userName) {
        // Loads the user's redirections, then deletes each one in turn within the same
        // transaction.
        getRedirections(userName).forEach(this::deleteActivityRedirection);
    }
}
