/*
 * Runs read-only dashboard searches in two phases. A criteria query counts the matches and selects
 * the ids of one page. A second query then loads those dashboards with their shares fetched by
 * join, and duplicate roots are folded away. Splitting the phases applies offset and limit to
 * dashboard ids, not to rows multiplied by the share join. Visibility comes from share
 * disjunctions keyed on the share discriminator: available-to adds ownership, while shared-to
 * excludes it.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.search.CountedResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Component
@Transactional(readOnly = true)
public class DashboardFinderImpl implements DashboardFinder {

    /**
     * Sessions are taken from the current transaction, so every query runs inside the read-only
     * transaction that the class annotation opens.
     */
    @Autowired
    private SessionFactory sessionFactory;

    private Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public CountedResult<UserDashboard> findCreatedBy(User user, Pagination pagination) {
        // The id query matches on owner only and has no share join, so each row is one dashboard
        // and offset and limit count dashboards.
        Criteria criteria = createdCriteria(user);

        if (pagination != null) {
            applyPagination(criteria, pagination);
        }

        // applyPagination also adds the sort order, so the ids are selected in the requested
        // order.
        List<Long> ids = criteria
                .setProjection(Projections.property("id"))
                .list();

        // An empty page, including a start past the last row, still reports the full total.
        Long total = (Long) createdCriteria(user).setProjection(Projections.rowCount()).uniqueResult();
        // With no ids on this page there is nothing to load, so the second query is skipped.
        if (ids.isEmpty()) {
            return new CountedResult<>(total.longValue(), new ArrayList<>());
        }

        // This is a fresh criteria: the id list already limits the rows to the page. The share
        // fetch join can give several rows per dashboard, which DISTINCT_ROOT_ENTITY folds back
        // into one.
        Criteria dashboardCriteria = createdCriteria(user).add(Restrictions.in("id", ids))
                .setFetchMode("dashboardShares", FetchMode.JOIN)
                .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        // An IN restriction does not keep the id order, so the sort is applied again; without
        // pagination the load order is not specified.
        if (pagination != null) {
            dashboardCriteria.addOrder(order(pagination));
        }

        List<UserDashboard> dashboards = dashboardCriteria.list();

        return new CountedResult<>(total.longValue(), dashboards);
    }

    @Override
    public CountedResult<UserDashboard> findSharedTo(User user, Pagination pagination) {
        DetachedCriteria shared = sharedToCriteria(user);
        // Owned dashboards are excluded, so a dashboard the user shared out does not also appear
        // as shared to that user.
        shared.add(Restrictions.not(Restrictions.eq("owner", user)));
        Criteria executableCriteria = shared.getExecutableCriteria(getSession());

        // Distinct ids are counted because the inner share join gives one row per matching share.
        // For example, a dashboard shared to ALL and to the user's group counts once.
        long total = (Long) executableCriteria.setProjection(Projections.countDistinct("id")).uniqueResult();

        // A zero total means no page can have rows, so neither the id query nor the load query
        // runs.
        if (total == 0) {
            return new CountedResult<>(0L, new ArrayList<>());
        }

        // Same criteria object; this projection replaces the count projection.
        // The sort property is selected with id so that DISTINCT can be combined with ORDER BY.
        Criteria sharedCriteria = executableCriteria.setProjection(Projections.distinct(
                Projections.projectionList()
                        .add(Projections.id())
                        .add(Projections.property(sortProperty(pagination)))));

        if (pagination != null) {
            // The id query is ordered as requested, and the order is applied again when the
            // entities are loaded below.
            applyPagination(sharedCriteria, pagination);
        }

        List<Object[]> rows = sharedCriteria.list();
        // Each row is [id, sort value]; only the id is kept, and the sort value served only
        // DISTINCT and ORDER BY.
        List<Long> ids = rows.stream().map(row -> (Long) row[0]).collect(Collectors.toList());
        // The load query has no share restriction, so each fetched dashboardShares collection
        // holds all of its shares, not only the ones that matched.
        Criteria userDashboardCriteria = getSession().createCriteria(UserDashboard.class);
        userDashboardCriteria.add(Restrictions.in("id", ids));
        userDashboardCriteria.setFetchMode("dashboardShares", FetchMode.JOIN);
        userDashboardCriteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        if (pagination != null) {
            userDashboardCriteria.addOrder(order(pagination));
        }

        List<UserDashboard> dashboards = userDashboardCriteria.list();

        return new CountedResult<>(total, dashboards);
    }

    /**
     * Each call builds a new criteria, so the count, id and load queries in findCreatedBy do not
     * share projections, limits or orders.
     */
    private Criteria createdCriteria(User user) {
        return getSession().createCriteria(UserDashboard.class)
                .add(Restrictions.eq("owner", user));
    }

    private DetachedCriteria sharedToCriteria(User user) {
        // A null user fails here with IllegalArgumentException, before sharedDisjunction would
        // call getGroups on it.
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");
        DetachedCriteria criteria = DetachedCriteria.forClass(UserDashboard.class);
        // This is an inner join, so a dashboard with no share rows is never returned by the
        // shared-to search.
        criteria.createAlias("dashboardShares", "share");
        criteria.add(sharedDisjunction(user));

        return criteria;
    }

    @Override
    public CountedResult<UserDashboard> findAvailableTo(User user, Pagination pagination) {
        // A null group makes the private method take the user branch, which also matches
        // ownership.
        return findAvailableTo(user, null, pagination);
    }

    @Override
    public CountedResult<UserDashboard> findAvailableTo(UserGroup group, Pagination pagination) {
        // A null user makes the private method take the group branch, which ignores ownership.
        return findAvailableTo(null, group, pagination);
    }

    @Override
    public CountedResult<UserDashboard> findCreatedBy(User user) {
        return findCreatedBy(user, null);
    }

    @Override
    public CountedResult<UserDashboard> findSharedTo(User user) {
        return findSharedTo(user, null);
    }

    @Override
    public CountedResult<UserDashboard> findAvailableTo(User user) {
        // The cast selects the two-argument overload that takes a Pagination.
        return findAvailableTo(user, (Pagination) null);
    }

    @Override
    public CountedResult<UserDashboard> findAvailableTo(UserGroup group) {
        return findAvailableTo(group, (Pagination) null);
    }

    /**
     * A non-null group takes priority and matches ALL shares or shares to that group. Otherwise
     * the user's share conditions plus ownership are used.
     */
    private CountedResult<UserDashboard> findAvailableTo(User user, UserGroup group, Pagination pagination) {
        DetachedCriteria dc = DetachedCriteria.forClass(UserDashboard.class);
        // The left outer join keeps owned dashboards that have no shares so that ownership can
        // match them. In the group branch such dashboards have null share columns and fail every
        // condition.
        dc.createAlias("dashboardShares", "share", JoinType.LEFT_OUTER_JOIN);

        if (group != null) {
            dc.add(sharedDisjunction(group));
        } else {
            Disjunction disjunction = sharedDisjunction(user);
            disjunction.add(Restrictions.eq("owner", user));
            dc.add(disjunction);
        }

        Criteria executableCriteria = dc.getExecutableCriteria(getSession());

        // The count is taken before the projection on this same criteria object is replaced below;
        // distinct ids undo the share-join duplicates.
        long total = (Long) executableCriteria.setProjection(Projections.countDistinct("id")).uniqueResult();
        if (total == 0) {
            return new CountedResult<>(0L, new ArrayList<>());
        }

        // The sort property is selected with id so that DISTINCT can be combined with the ORDER BY
        // on databases that need order columns in the select list.
        executableCriteria.setProjection(
                Projections.distinct(
                        Projections.projectionList()
                                .add(Projections.id())
                                .add(Projections.property(sortProperty(pagination)))));

        if (pagination != null) {
            // The order added here sorts on the property that sortProperty put into the select
            // list.
            applyPagination(executableCriteria, pagination);
        }

        List<Object[]> objects = executableCriteria.list();
        // Only the id of each [id, sort value] row is kept for the load query.
        List<Long> ids = objects.stream().map(objectArray -> (Long) objectArray[0])
                .collect(Collectors.toList());

        Criteria userDashboardCriteria = getSession().createCriteria(UserDashboard.class);
        userDashboardCriteria.add(Restrictions.in("id", ids));
        userDashboardCriteria.setFetchMode("dashboardShares", FetchMode.JOIN);
        userDashboardCriteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        if (pagination != null) {
            // The IN load loses the id order, so the requested order is applied again.
            userDashboardCriteria.addOrder(order(pagination));
        }

        List<UserDashboard> dashboards = userDashboardCriteria.list();

        return new CountedResult<>(total, dashboards);
    }

    /**
     * share.class compares Hibernate's discriminator of the share subclass. ALL matches every
     * user, USER needs the share's user to equal this one, and GROUP needs one of the user's
     * groups.
     */
    private Disjunction sharedDisjunction(User user) {
        Disjunction or = Restrictions.disjunction();
        or.add(Restrictions.eq("share.class", "ALL"));
        or.add(Restrictions.and(Restrictions.eq("share.class", "USER"), Restrictions.eq("share.user", user)));

        if (!user.getGroups().isEmpty()) {
            or.add(Restrictions.and(Restrictions.eq("share.class", "GROUP"), Restrictions.in("share.group", user.getGroups())));
        }

        return or;
    }

    /**
     * Matches ALL shares and GROUP shares for exactly this group; USER shares never match here.
     */
    private Disjunction sharedDisjunction(UserGroup group) {
        Disjunction or = Restrictions.disjunction();
        or.add(Restrictions.eq("share.class", "ALL"));
        or.add(Restrictions.and(Restrictions.eq("share.class", "GROUP"), Restrictions.eq("share.group", group)));

        return or;
    }

    /**
     * Defaults to ascending name. When a sort property is set, dir "asc" in any case sorts
     * ascending and any other value, null included, sorts descending: sort="name" with dir=null
     * gives name descending.
     */
    private Order order(Pagination pagination) {
        Order order = Order.asc("name");
        if (StringUtils.hasText(pagination.getSort())) {
            order = "asc".equalsIgnoreCase(pagination.getDir())
                    ? Order.asc(pagination.getSort()) : Order.desc(pagination.getSort());
        }

        return order;
    }

    private Criteria applyPagination(Criteria criteria, Pagination pagination) {
        return applyPagination(criteria, pagination, true);
    }

    /**
     * Must name the same property that order() sorts on, since it is the projected column that
     * ORDER BY uses together with DISTINCT; both fall back to "name".
     */
    private String sortProperty(Pagination pagination) {
        return pagination != null && StringUtils.hasText(pagination.getSort()) ? pagination.getSort() : "name";
    }

    /**
     * A null start or limit leaves that bound unset, so a Pagination carrying only a sort still
     * orders. For example, start 20 with limit 10 returns rows 21 to 30. Callers here always pass
     * addOrder true.
     */
    private Criteria applyPagination(Criteria criteria, Pagination pagination, boolean addOrder) {
        if (pagination.getStart() != null) {
            criteria.setFirstResult(pagination.getStart());
        }
        if (pagination.getLimit() != null) {
            criteria.setMaxResults(pagination.getLimit());
        }
        if (addOrder) {
            criteria.addOrder(order(pagination));
        }

        return criteria;
    }
}
