/*
 * Implements the dashboard queries with Hibernate. Lookups and the access check use detached
 * criteria, and the first-available lookup uses HQL. Share rows are told apart by their
 * discriminator value ("ALL", "USER", "GROUP") in the criteria and by entity type in the HQL.
 * Delete first removes the DefaultDashboard rows that point at the dashboard, then runs the
 * inherited delete.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.hibernate.sql.JoinType;
import org.springframework.stereotype.Repository;

@Repository
public class DashboardDaoImpl extends HibernateEditableDao<UserDashboard, Long> implements DashboardDao {

    @Override
    public List<UserDashboard> getDashboardsOwnedByUser(String username) {
        DetachedCriteria criteria = DetachedCriteria.forClass(UserDashboard.class);
        // The alias joins the owner so that its userName can be compared; the match is on the
        // user-name string, not on the User entity.
        criteria.createAlias("owner", "owner");
        criteria.add(Restrictions.eq("owner.userName", username));
        return findByCriteria(criteria);
    }

    @Override
    public Optional<UserDashboard> findDashboardByUserAndName(User user, String name) {
        DetachedCriteria criteria = DetachedCriteria.forClass(UserDashboard.class);
        criteria.add(Restrictions.eq("owner", user));
        criteria.add(Restrictions.eq("name", name));
        // If findOne yields null, the result is an empty Optional instead of null.
        return Optional.ofNullable(findOne(criteria));
    }

    @Override
    public boolean isDashboardAccessibleForUser(UserDashboard userDashboard, User user) {
        DetachedCriteria criteria = DetachedCriteria.forClass(UserDashboard.class);
        criteria.add(Restrictions.eq("id", userDashboard.getId()));
        // A left outer join keeps a dashboard that has no shares, so the owner condition added
        // below can still match it.
        criteria.createAlias("dashboardShares", "share", JoinType.LEFT_OUTER_JOIN);

        Disjunction disjunction = Restrictions.disjunction();
        disjunction.add(Restrictions.eq("share.class", "ALL"));
        disjunction.add(Restrictions.and(Restrictions.eq("share.class", "USER"),
                Restrictions.eq("share.user", user)));

        // The group condition is added only when the user belongs to groups; with no groups, no
        // GROUP share could match anyway.
        if (!user.getGroups().isEmpty()) {
            disjunction.add(Restrictions.and(Restrictions.eq("share.class", "GROUP"),
                Restrictions.in("share.group", user.getGroups())));
        }

        disjunction.add(Restrictions.eq("owner", user));

        criteria.add(disjunction);
        // The share join can give one row per matching share, so the count may be above one; only
        // whether it is positive matters.
        return countByCriteria(criteria) > 0;
    }

    @Override
    public Optional<UserDashboard> findFirstAvailableDashboard(User user) {
        // Access is the owner, a user share for this user, a group share for a group whose users
        // include this user, or an everyone share. Group membership is resolved through
        // UserGroup.users here, not through user.getGroups(). No ORDER BY is given, so which
        // dashboard comes first depends on the database's row order.
        String hql = "SELECT userDashboard FROM UserDashboard userDashboard "
                + "LEFT JOIN userDashboard.dashboardShares share "
                + "WHERE userDashboard.owner = :user OR userDashboard.id IN "
                + "(SELECT share.dashboard.id "
                + "FROM DashboardShare share "
                + "WHERE (TYPE(share) = UserShare AND share.user = :user) OR "
                + "(TYPE(share) = GroupShare AND share.group.id IN "
                + "(SELECT userGroup.id FROM UserGroup userGroup JOIN userGroup.users user WHERE user = :user)) OR "
                + "(TYPE(share) = EveryoneShare))";

        Query<UserDashboard> query = getSession().createQuery(hql, UserDashboard.class);
        query.setParameter("user", user);
        List<UserDashboard> results = query.getResultList();

        // An empty result list gives an empty Optional; otherwise only the first row is returned.
        return results.isEmpty() ? Optional.empty() : Optional.ofNullable(results.get(0));
    }

    @Override
    public void delete(UserDashboard entity) {
        // The bulk HQL delete runs before the entity delete, so no default-dashboard entry is left
        // referring to the removed dashboard.
        getSession().createQuery("delete from DefaultDashboard where dashboard=:dashboard")
                .setEntity("dashboard", entity)
                .executeUpdate();
        super.delete(entity);
    }
}
