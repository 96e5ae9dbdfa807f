/*
 * Stores and resolves default dashboards. Each DefaultDashboard row binds a user or a group to a
 * user dashboard or a system dashboard id. User and user-group lookups project the dashboard id
 * and the joined user name, then take the first row after sorting names with nulls last. Chosen
 * user dashboards are reloaded through DashboardDao. The setters update an existing row for the
 * user or group in place, clearing the other kind of target, or save a new row. Share visibility
 * comes from the private helpers, which combine ALL, USER and GROUP shares.
 */
package com.valdador.pwfl.dashboard.internal.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.DefaultDashboard;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.persistence.support.DefaultDashboardForUser;
import com.valdador.pwfl.dashboard.internal.persistence.support.DefaultSystemDashboardForUser;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.dashboard.persistence.DefaultDashboardDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Repository
public class DefaultDashboardDaoImpl extends HibernateEditableDao<DefaultDashboard, Long>
        implements DefaultDashboardDao {

    /**
     * Used to reload the chosen dashboard by id, naming the dashboardGadgets association.
     */
    @Autowired
    private DashboardDao dashboardDao;

    /**
     * Returns the dashboard from the user's own default rows, but only if the user owns it or sees
     * it through a share. Returns null when no row qualifies.
     */
    @Override
    public UserDashboard getDefaultUserDashboardForUser(final User user) {
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");

        Criteria criteria = getSession().createCriteria(DefaultDashboard.class);
        // The inner join drops rows with no user dashboard, such as rows holding only a system
        // dashboard id.
        criteria.createAlias("dashboard", "dashboard", JoinType.INNER_JOIN);
        criteria.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);

        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("dashboard.id"), "dashboardId")
                .add(Projections.property("user.userName"), "userName");

        criteria.setProjection(projections);
        // Every returned row carries this user's name, so the sort below keeps query order and the
        // first row wins.
        criteria.add(Restrictions.eq("user", user));

        // The subquery lists dashboards of shares visible to the user, for the IN test below.
        final DetachedCriteria shared = dashboardSharedCriteria(user)
                .setProjection(Projections.property("dashboard"));

        // select user dashboard or dashboards shared for current user
        criteria.add(Restrictions.or(Restrictions.eq("dashboard.owner", user),
                Subqueries.propertyIn("dashboard", shared)));

        criteria.setResultTransformer(Transformers.aliasToBean(DefaultDashboardForUser.class));
        List<DefaultDashboardForUser> resultSet = criteria.list();
        Optional<DefaultDashboardForUser> defaultSystemDashboardData = resultSet.stream()
                .sorted(Comparator.comparing(DefaultDashboardForUser::getUserName, Comparator.nullsLast(String::compareTo))).findFirst();

        // No matching row gives null rather than an empty result.
        if (!defaultSystemDashboardData.isPresent()) return null;
        return dashboardDao.get(defaultSystemDashboardData.get().getDashboardId(), "dashboardGadgets");
    }

    /**
     * Same as the user lookup, but it matches default rows for any of the user's groups. A group
     * row has its own user, if any, in the projected name; rows with no user sort last. For
     * example, two group rows both without a user keep query order.
     */
    @Override
    public UserDashboard getDefaultUserDashboardForUserGroup(final User user) {
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");

        Criteria criteria = getSession().createCriteria(DefaultDashboard.class);
        criteria.createAlias("dashboard", "dashboard", JoinType.INNER_JOIN);
        criteria.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);

        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("dashboard.id"), "dashboardId")
                .add(Projections.property("user.userName"), "userName");

        criteria.setProjection(projections);
        criteria.add(Restrictions.in("group", user.getGroups()));

        final DetachedCriteria shared = dashboardSharedCriteria(user)
                .setProjection(Projections.property("dashboard"));

        // select user dashboard or dashboards shared for current user
        criteria.add(Restrictions.or(Restrictions.eq("dashboard.owner", user),
                Subqueries.propertyIn("dashboard", shared)));

        criteria.setResultTransformer(Transformers.aliasToBean(DefaultDashboardForUser.class));
        List<DefaultDashboardForUser> resultSet = criteria.list();
        Optional<DefaultDashboardForUser> defaultSystemDashboardData = resultSet.stream()
                .sorted(Comparator.comparing(DefaultDashboardForUser::getUserName, Comparator.nullsLast(String::compareTo))).findFirst();

        if (!defaultSystemDashboardData.isPresent()) return null;
        return dashboardDao.get(defaultSystemDashboardData.get().getDashboardId(), "dashboardGadgets");
    }

    /**
     * Returns the dashboard of the group's default row. There is no ownership or share check.
     * uniqueResult fails if more than one row matches. A row holding only a system id gives a null
     * dashboard.
     */
    @Override
    public UserDashboard getDefaultUserDashboardForGroup(final UserGroup group) {
        Assert.notNull(group, "[Assertion failed] - this argument is required; it must not be null");

        Criteria criteria = getSession().createCriteria(DefaultDashboard.class);
        // Join fetching loads the dashboard in the same query as the row.
        criteria.setFetchMode("dashboard", FetchMode.JOIN);

        criteria.add(Restrictions.eq("group", group));

        DefaultDashboard dashboard = (DefaultDashboard) criteria.uniqueResult();

        if (dashboard == null)
            return null;

        return dashboard.getDashboard();
    }

    /**
     * Finds the user's rows that hold a system dashboard id. Returns the id of the first row after
     * the name sort, or null when there is none.
     */
    @Override
    public String getDefaultSystemDashboardIdForUser(final User user) {
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");

        Criteria criteria = getSession().createCriteria(DefaultDashboard.class);
        criteria.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);

        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("systemDashboardId"), "dashboardId")
                .add(Projections.property("user.userName"), "userName");

        criteria.setProjection(projections);
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.isNotNull("systemDashboardId"));

        criteria.setResultTransformer(Transformers.aliasToBean(DefaultSystemDashboardForUser.class));
        List<DefaultSystemDashboardForUser> resultSet = criteria.list();
        return resultSet.stream()
                .sorted(Comparator.comparing(DefaultSystemDashboardForUser::getUserName, Comparator.nullsLast(String::compareTo))).findFirst()
                .map(DefaultSystemDashboardForUser::getDashboardId).orElse(null);
    }

    /**
     * Group counterpart of the system id lookup. It matches rows for any of the user's groups, and
     * rows with no user sort last.
     */
    @Override
    public String getDefaultSystemDashboardIdForUserGroup(final User user) {
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");

        Criteria criteria = getSession().createCriteria(DefaultDashboard.class);
        criteria.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);

        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("systemDashboardId"), "dashboardId")
                .add(Projections.property("user.userName"), "userName");

        criteria.setProjection(projections);
        criteria.add(Restrictions.in("group", user.getGroups()));
        criteria.add(Restrictions.isNotNull("systemDashboardId"));

        criteria.setResultTransformer(Transformers.aliasToBean(DefaultSystemDashboardForUser.class));
        List<DefaultSystemDashboardForUser> resultSet = criteria.list();
        return resultSet.stream()
                .sorted(Comparator.comparing(DefaultSystemDashboardForUser::getUserName, Comparator.nullsLast(String::compareTo))).findFirst()
                .map(DefaultSystemDashboardForUser::getDashboardId).orElse(null);
    }

    /**
     * Returns the group row's system dashboard id. The result is null when there is no row, or
     * when the row points at a user dashboard.
     */
    @Override
    public String getDefaultSystemDashboardIdForGroup(final UserGroup group) {
        Assert.notNull(group, "[Assertion failed] - this argument is required; it must not be null");

        Criteria criteria = getSession().createCriteria(DefaultDashboard.class);
        criteria.add(Restrictions.eq("group", group));

        DefaultDashboard defaultDashboard = (DefaultDashboard) criteria.uniqueResult();

        return defaultDashboard != null ? defaultDashboard.getSystemDashboardId() : null;
    }

    /**
     * Picks the earliest-created dashboard the user owns or sees through a share, and reloads it.
     * A null user fails inside the share helper.
     */
    @Override
    public UserDashboard getOldestAvailableDashboard(final User user) {
        Criteria criteria = getSession().createCriteria(UserDashboard.class);
        criteria.setFetchMode("dashboardGadgets", FetchMode.JOIN);
        // The left outer join keeps dashboards with no shares, so owned dashboards still match on
        // owner.
        criteria.createAlias("dashboardShares", "share", JoinType.LEFT_OUTER_JOIN);
        criteria.addOrder(Order.asc("creationDate"));
        criteria.setProjection(Projections.id());
        // The share join can repeat a dashboard across several rows. Limiting to one row keeps
        // uniqueResult from failing.
        criteria.setMaxResults(1);

        Disjunction criterion = dashboardSharedCriterion(user, "share");
        // The helper builds a new disjunction on each call, so adding the owner test here changes
        // only this query.
        criterion.add(Restrictions.eq("owner", user));
        criteria.add(criterion);

        Long dashboardId = (Long) criteria.uniqueResult();
        if (dashboardId == null) return null;

        return dashboardDao.get(dashboardId, "dashboardGadgets");
    }

    /**
     * Points the user's default at a user dashboard. The new row is built first but saved only
     * when none exists. An existing row is changed in place, which Hibernate writes back when the
     * session flushes.
     */
    @Override
    @Transactional
    public void setDefaultUserDashboardForUser(final User user, final UserDashboard dashboard) {
        Assert.notNull(dashboard, "Dashboard must not be null");
        DefaultDashboard defaultDashboard = new DefaultDashboard(user, dashboard);

        Criteria criteria = getSession().createCriteria(DefaultDashboard.class);
        criteria.add(Restrictions.eq("user", user));
        DefaultDashboard existing = (DefaultDashboard) criteria.uniqueResult();

        if (existing != null) {
            existing.setDashboard(dashboard);
            // Clearing the system id leaves the row pointing only at the user dashboard.
            existing.setSystemDashboardId(null);
        } else {
            save(defaultDashboard);
        }
    }

    /**
     * Group counterpart of the user setter, with the same update-or-save flow.
     */
    @Override
    @Transactional
    public void setDefaultUserDashboardForGroup(final UserGroup group, final UserDashboard dashboard) {
        Assert.notNull(dashboard, "Dashboard must not be null");
        DefaultDashboard defaultDashboard = new DefaultDashboard(group, dashboard);

        Criteria criteria = getSession().createCriteria(DefaultDashboard.class);
        criteria.add(Restrictions.eq("group", group));
        DefaultDashboard existing = (DefaultDashboard) criteria.uniqueResult();

        if (existing != null) {
            existing.setDashboard(dashboard);
            existing.setSystemDashboardId(null);
        } else {
            save(defaultDashboard);
        }
    }

    /**
     * Points the user's default at a system dashboard by id. An existing row loses its user
     * dashboard; otherwise a new row is saved directly through the session.
     */
    @Override
    public void setDefaultSystemDashboardForUser(final User user, final SystemDashboard systemDashboard) {
        Criteria criteria = getSession().createCriteria(DefaultDashboard.class);
        criteria.add(Restrictions.eq("user", user));
        DefaultDashboard existingDefaultDashboard = (DefaultDashboard) criteria.uniqueResult();

        if (existingDefaultDashboard != null) {
            // The system dashboard must be non-null here, since its id is read.
            existingDefaultDashboard.setSystemDashboardId(systemDashboard.getId());
            existingDefaultDashboard.setDashboard(null);
        } else {
            DefaultDashboard defaultDashboard = new DefaultDashboard(user, systemDashboard);
            getSession().save(defaultDashboard);
        }
    }

    /**
     * Group counterpart of the system dashboard setter. It clears the user dashboard on an
     * existing row or saves a new group row.
     */
    @Override
    public void setDefaultSystemDashboardForGroup(final UserGroup group, final SystemDashboard systemDashboard) {
        Criteria criteria = getSession().createCriteria(DefaultDashboard.class);
        criteria.add(Restrictions.eq("group", group));
        DefaultDashboard existingDefaultDashboard = (DefaultDashboard) criteria.uniqueResult();

        if (existingDefaultDashboard != null) {
            existingDefaultDashboard.setSystemDashboardId(systemDashboard.getId());
            existingDefaultDashboard.setDashboard(null);
        } else {
            DefaultDashboard defaultDashboard = new DefaultDashboard(group, systemDashboard);
            getSession().save(defaultDashboard);
        }
    }

    /* private helpers */

    /**
     * Returns partial criterion to check if user has access to dashboard
     */
    private DetachedCriteria dashboardSharedCriteria(User user) {
        // The alias share must match the alias passed to the criterion helper, or its property
        // paths will not resolve.
        DetachedCriteria criteria = DetachedCriteria.forClass(DashboardShare.class, "share");
        criteria.add(dashboardSharedCriterion(user, "share"));
        return criteria;
    }

    /**
     * Returns partial criterion to fetch dashboards shared to particular user
     */
    private Disjunction dashboardSharedCriterion(User user, String alias) {
        Disjunction or = Restrictions.disjunction();

        // The class pseudo-property compares the entity discriminator. ALL, USER and GROUP select
        // the kind of share.
        final String type = alias + ".class";

        // all shares
        or.add(Restrictions.eq(type, "ALL"));

        // specific user share
        or.add(Restrictions.and(Restrictions.eq(type, "USER"),
                Restrictions.eq(alias + ".user", user)));

        // specific group share
        if (!user.getGroups().isEmpty()) {
            // Skipped when the user has no groups, so no empty IN list is generated.
            or.add(Restrictions.and(Restrictions.eq(type, "GROUP"),
                    Restrictions.in(alias + ".group", user.getGroups())));
        }

        return or;
    }
}
