/*
 * Builds Hibernate criteria queries that look up User entities by name, organizational unit,
 * group, role and generic filters, mostly handing execution to BaseFinderImpl and UserDao. Most
 * paths funnel into findByCriteria with an onlyActive flag, and count and getCountedResult also
 * add an active restriction, so by default only active users are returned or counted.
 * findByRoleId, findByRoles and findUserNamesByGroups run without that restriction. Restrictions
 * are added to the DetachedCriteria a method is handed, so one criteria object should not be
 * reused across calls. findByFilters runs a projected, sorted, paged query first and then loads
 * the full users with their associations in chunks.
 */
package com.valdador.pwfl.administration.user;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.role.RoleFilter;
import com.valdador.pwfl.administration.user.search.SimpleHibernateUserFilter;
import com.valdador.pwfl.administration.user.search.UserSorter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.hibernate.criterion.Subqueries;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service class for {@link User} objects. Provides methods for retrieving data.
 **/
@Service("userFinder")
@Transactional
@Provides(UserFinder.class)
public class UserFinderImpl extends BaseFinderImpl<User, Long, UserDao> implements UserFinder {

	@Autowired
	private QueryExecutor qu;

	@Autowired
	private RoleFinder rf;

	/**
	 * Setter injection fills the dao field inherited from BaseFinderImpl.
	 */
	@Autowired
	public void setDao(UserDao dao) {
		this.dao = dao;
	}

	@Override
	public User findByUserName(String userName, String... joins) {
		return this.findOneByProperty("userName", userName, joins);
	}

	public User findByUserNameIgnoreCase(String userName, boolean onlyActive, String... joins) {
		return findByUserName(userName, onlyActive, true, joins);
	}

	@Override
	public User findByUserName(String userName, boolean onlyActive, String... joins) {
		return findByUserName(userName, onlyActive, false, joins);
	}

	/**
	 * Ignoring case relaxes only the user-name equality. Requested associations are fetch-joined,
	 * no paging is applied, and the first matching row is returned, or null when nothing matches.
	 */
	private User findByUserName(String userName, boolean onlyActive, Boolean ignoreCase, String... joins) {
		DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
		SimpleExpression loginRestriction = Restrictions.eq("userName", userName);
		if (ignoreCase) {
			loginRestriction = loginRestriction.ignoreCase();
		}
		criteria.add(loginRestriction);
		for (String join : joins) {
			criteria.setFetchMode(join, FetchMode.JOIN);
		}
		List<User> users = this.findByCriteria(criteria, null, null, onlyActive);
		return users.isEmpty() ? null : users.get(0);
	}

	/**
	 * Joins each user's positions and their roles and keeps users holding the role with this id in
	 * any position; distinct root entities collapse the duplicate rows the joins produce. Runs
	 * through the DAO directly, so this class's active restriction is not added.
	 */
	public List<User> findByRoleId(Long roleId) {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc = dc.createCriteria("positions");
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		dc.setFetchMode("roles", FetchMode.JOIN);
		dc.createAlias("roles", "roles");
		dc.add(Restrictions.eq("roles.id", roleId));
		return dao.findByCriteria(dc);
	}

	@Override
	public List<User> findByOUs(List<String> ouSymbols) {
		// An empty list returns a new empty list without querying.
		if (ouSymbols.isEmpty()) {
			return new ArrayList<>();
		}
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		// The active restriction is added here explicitly and findByCriteria is then called with
		// onlyActive false, so it is not added a second time.
		dc.add(Restrictions.eq("active", true));
		dc = dc.createCriteria("positions");
		dc = dc.createCriteria("organizationalUnit");
		dc.add(Restrictions.in("symbol", ouSymbols));
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return this.findByCriteria(dc, null, null, false);
	}
	
	public List<User> findByOU(String ouSymbol) {
		return this.findByOUs(Arrays.asList(ouSymbol));
	}

	public List<User> findByGroup(String groupName) {
		return findByGroups(Arrays.asList(groupName));
	}

	@Override
	public List<User> findByGroups(List<String> groups) {
		// Sorts by user name and requests from row 0 with Integer.MAX_VALUE as the limit,
		// returning only the data part.
		return findByGroups(groups, new Sorter("userName"), 0, Integer.MAX_VALUE).getData();
	}

	public CountedResult<User> findByGroups(List<String> groups, Sorter sorter, int start, int limit) {
		// An empty group list gives a total of 0 and no data without querying.
		if (groups.isEmpty()) {
			return new CountedResult<User>(0, new LinkedList<User>());
		}

		DetachedCriteria criteria = createGroupsCriteria(groups);
		criteria.addOrder(sorter.getDirection() == SortDirection.ASC ? Order.asc(sorter.getProperty()) : Order.desc(sorter.getProperty()));
		List<User> data = this.findByCriteria(criteria, start, limit);
		// The total is counted on a freshly built criteria because the first one has already
		// received the order and, through findByCriteria, the active restriction; count adds its
		// own active restriction.
		Long total = this.count(createGroupsCriteria(groups));
		return new CountedResult<User>(total, data);
	}

	/**
	 * Users are matched through a subquery of the names of members of any listed group, so a user
	 * in several groups still appears once in the outer query and no distinct transformer is
	 * needed.
	 */
	private DetachedCriteria createGroupsCriteria(List<String> groups) {
		DetachedCriteria members = DetachedCriteria.forClass(User.class, "member");
		members.createAlias("member.groups", "groups");
		members.add(Restrictions.in("groups.name", groups));
		members.setProjection(Projections.property("member.userName"));
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.add(Subqueries.propertyIn("userName", members));
		return dc;
	}

	/**
	 * Distinct root entities keep fetch-joined collections from repeating a user across rows.
	 */
	public List<User> getAll(Integer start, Integer limit, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.add(Restrictions.eq("active", true));
		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return this.findByCriteria(dc, start, limit);
	}

	@Override
	public List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult) {
		return findByCriteria(dc, firstResult, maxResult, true);
	}

	@Override
	public List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult, boolean onlyActive) {
		// The restriction is added to the caller's criteria object itself.
		if (onlyActive) {
			dc.add(Restrictions.eq("active", true));
		}
		return super.findByCriteria(dc, firstResult, maxResult);
	}

	@Override
	public List<User> findByCriteria(DetachedCriteria dc) {
		return findByCriteria(dc, null, null);
	}

	@Override
	public long count(DetachedCriteria dc) {
		// Always restricts to active users, which also makes countAll count active users only.
		dc.add(Restrictions.eq("active", true));
		return super.count(dc);
	}

	@Override
	public long countAll() {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		return count(dc);
	}

	@Override
	public CountedResult<User> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit) {
		// Counted results are likewise limited to active users.
		dc.add(Restrictions.eq("active", true));
		return super.getCountedResult(dc, sorter, start, limit);
	}

	@Override
	public List<String> findUserNamesByGroups(List<String> groups) {
		// An empty group list returns an empty list without querying.
		if (groups.isEmpty()) {
			return new ArrayList<>();
		}

		DetachedCriteria dc = createGroupsCriteria(groups);
		// Replaces the projection so only user names come back; the QueryExecutor runs it without
		// the active restriction.
		dc.setProjection(Projections.property("userName"));
		return qu.findByCriteria(dc);
	}

	/**
	 * Each filter becomes a conjunction of its non-blank conditions on the joined roles, and a
	 * user matches if any filter's conjunction matches. For example, a filter with role ids [3, 4]
	 * and package id "p" keeps users who have a role whose roleId is 3 or 4 and whose packageId is
	 * "p".
	 */
	public List<User> findByRoles(List<RoleFilter> filters) {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc = dc.createCriteria("positions");
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		dc.setFetchMode("roles", FetchMode.JOIN);
		dc.createAlias("roles", "roles");
		Disjunction or = Restrictions.disjunction();
		for (RoleFilter roleFilter : filters) {
			Conjunction and = Restrictions.conjunction();
			if (CollectionUtils.isNotEmpty(roleFilter.getRoleIds())) {
				and.add(Restrictions.in("roles.roleId", roleFilter.getRoleIds()));
			}
			if (StringUtils.isNotBlank(roleFilter.getPackageId())) {
				and.add(Restrictions.eq("roles.packageId", roleFilter.getPackageId()));
			}
			if (StringUtils.isNotBlank(roleFilter.getProcessDefId())) {
				// A process id matches roles defined for that process, or package-level roles used
				// by it that carry no process id.
				Disjunction por = Restrictions.disjunction();
				por.add(Restrictions.eq("roles.processDefId", roleFilter.getProcessDefId()));
				addGlobalRolesUsedInProcess(por, roleFilter.getProcessDefId());
				and.add(por);
			}
			or.add(and);
		}
		dc.add(or);
		return dao.findByCriteria(dc);
	}

	/**
	 * Collects ids of the package-level roles RoleFinder returns for the process and adds the
	 * branch only when there is at least one, so the in-list is never empty.
	 */
	private void addGlobalRolesUsedInProcess(Disjunction dc, String processDefId) {
		List<Role> roles = rf.findByProcess(processDefId);
		List<Long> globalRoleIds = new ArrayList<>();
		for (Role role : roles) {
			if (role.isPackageLevel()) {
				globalRoleIds.add(role.getId());
			}
		}
		if (!globalRoleIds.isEmpty()) {
			Conjunction and = Restrictions.conjunction();
			and.add(Restrictions.isNull("roles.processDefId"));
			and.add(Restrictions.in("roles.id", globalRoleIds));
			dc.add(and);
		}
	}

	/**
	 * Pages users matching arbitrary filters in two phases: a projected query over joined tables
	 * yields the total and a sorted page of user names, then the full entities for those names are
	 * loaded and put back into page order.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public CountedResult<User> findByFilters(List<HibernateFilter> filters, UserSorter sorter, int start, int limit) {

		CountedResult<User> result = new CountedResult<>();
		Criteria subCriteria = qu.getSession().createCriteria(User.class);
		// The active flag comes from an active filter if one is present, else true, and applies
		// both to the page query and to the reload below.
		boolean active = getDefaultActive(filters);
		subCriteria.add(Restrictions.eq("active", active));

		if (CollectionUtils.isNotEmpty(filters)) {
			// Left outer joins expose positions, their unit and roles, and groups under aliases
			// the filters can reference, without dropping users that lack them.
			subCriteria.createAlias("positions", "positions", JoinType.LEFT_OUTER_JOIN);
			subCriteria.createAlias("positions.organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN);
			subCriteria.createAlias("positions.roles", "roles", JoinType.LEFT_OUTER_JOIN);
			subCriteria.createAlias("groups", "groups", JoinType.LEFT_OUTER_JOIN);
			for (HibernateFilter filter : filters) {
				subCriteria.add(filter.buildCriterion());
			}
		}

		// Counting distinct user names keeps a user who matches through several joined rows from
		// being counted more than once.
		result.setTotal(((Long) subCriteria
				.setProjection(Projections.countDistinct("userName"))
				.uniqueResult()).intValue());
		ProjectionList pl = Projections.projectionList();
		// Selects distinct user names, plus the sort property when it differs, so the ordered
		// column is part of the distinct projection.
		pl.add(Projections.distinct(Property.forName("userName")), "userName");
		if (sorter != null) {
			String sortProperty = sorter.getProperty();
			if (!"userName".equals(sortProperty)) {
				pl.add(Property.forName(sortProperty), sortProperty);
			}
			if (sorter.getDirection() == SortDirection.ASC) {
				subCriteria.addOrder(Order.asc(sorter.getProperty()));
			} else {
				subCriteria.addOrder(Order.desc(sorter.getProperty()));
			}
		}

		// This projection replaces the count projection used above on the same criteria.
		subCriteria.setProjection(pl);

		// Rows become partial User objects holding only the projected properties, limited to the
		// page given by start and limit.
		subCriteria.setResultTransformer(Transformers.aliasToBean(User.class));
		subCriteria.setFirstResult(start);
		subCriteria.setMaxResults(limit);
		List<User> partialUsers = (List<User>) subCriteria.list();

		final List<String> userNames = getUserNamesToFind(partialUsers);
		List<User> users = new ArrayList<>();
		if (!userNames.isEmpty()) {
			// The reload goes through the UserFinder from FinderFactory, with positions, units,
			// groups and roles fetch-joined so callers get filled associations.
			final UserFinder uf = FinderFactory.getUserFinder();

			// Names are reloaded 500 at a time; a page of 1200 names takes three queries of 500,
			// 500 and 200.
			final int chunkSize = 500;

			final List<List<String>> chunks = Lists.partition(userNames, chunkSize);
			for (List<String> chunk : chunks) {
				DetachedCriteria dc = DetachedCriteria.forClass(User.class);
				dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
				dc.add(Restrictions.in("userName", chunk));
				dc.setFetchMode("positions", FetchMode.JOIN);
				dc.setFetchMode("positions.organizationalUnit", FetchMode.JOIN);
				dc.setFetchMode("groups", FetchMode.JOIN);
				dc.setFetchMode("positions.roles", FetchMode.JOIN);
				// Passing the active flag re-applies the active restriction only when it is true;
				// with false, the names alone decide.
				users.addAll(uf.findByCriteria(dc, null, null, active));
			}

			// restore the order of the projected (sorted) page
			final Map<String, Integer> userIndexes = Maps.newHashMap();
			for (int i = 0; i < partialUsers.size(); i++) {
				userIndexes.put(partialUsers.get(i).getUserName(), i);
			}

			// Each loaded user goes to its page position found by name. Example: page [b, a] maps
			// b to 0 and a to 1, so loaded users [a, b] land in sorted[1] and sorted[0], giving
			// [b, a].
			User[] sorted = new User[users.size()];
			for (User user : users) {
				int index = userIndexes.get(user.getUserName());
				sorted[index] = user;
			}
			users = Arrays.asList(sorted);
		}
		result.setData(users);
		return result;
	}

	private List<String> getUserNamesToFind(List<User> users) {
		List<String> userNames = new ArrayList<String>();
		for (User u : users) {
			userNames.add(u.getUserName());
		}
		return userNames;
	}

	/**
	 * Returns the value of the first SimpleHibernateUserFilter on property active; with none, it
	 * returns true, so only active users are listed by default.
	 */
	private Boolean getDefaultActive(List<HibernateFilter> filters) {
		for (HibernateFilter hf : filters) {
			if (hf instanceof SimpleHibernateUserFilter) {
				if(((SimpleHibernateUserFilter)hf).getProperty().equals("active")) {
					return (Boolean)((SimpleHibernateUserFilter)hf).getValue();
				}
			}
		}
		return true;
	}
}
