/*
 * Stores and looks up activity delegations through a DAO, with each read filtering by activity id,
 * delegated user name or both. An empty filter value means no restriction on that field, but at
 * least one must be given. The list reads differ in how they treat an empty result and duplicates.
 * Save and delete pass straight to the DAO.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DelegatedActivityServiceImpl implements DelegatedActivityService {
	private final DelegatedActivityDao dao;

	@Override
	@Transactional
	public DelegatedActivity getActivityDelegation(String activityId, String delegatedUserName) {
		// No ordering is added to the criteria, so the row returned is whichever the DAO lists
		// first.
		List<DelegatedActivity> delegations = this.getDelegations(activityId, delegatedUserName);
		if (delegations.isEmpty()) {
			return null;
		} else {
			return delegations.get(0);
		}
	}

	@Override
	@Transactional
	public List<DelegatedActivity> getActivityDelegations(String activityId, String delegatedUserName) {
		List<DelegatedActivity> activityDelegations = this.getDelegations(activityId, delegatedUserName);
		// Returns null rather than an empty list when nothing matches; otherwise one delegation
		// per user id.
		return activityDelegations.isEmpty() ? null : this.delegationsWithoutDuplicates(activityDelegations);
	}

	@Override
	public List<DelegatedActivity> getActivityDelegations(String activityId) {
		// Passing "" drops the user filter, so an empty activityId makes the query throw.
		// Duplicates are removed by equals, and an empty result becomes an empty list.
		List<DelegatedActivity> activityDelegations = this.getDelegations(activityId, "");
		return activityDelegations.isEmpty() ? Collections.emptyList() : activityDelegations.stream().distinct().collect(Collectors.toList());
	}

	private List<DelegatedActivity> getDelegations(String activityId, String delegatedUserName) {
		// Either non-empty argument is enough to run the query; both null or empty are rejected.
		if (!StringUtils.isEmpty(delegatedUserName) || !StringUtils.isEmpty(activityId)) {
			DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
			if (!StringUtils.isEmpty(delegatedUserName)) {
				dc.add(Restrictions.eq("delegatedUser", delegatedUserName));
			}

			if (!StringUtils.isEmpty(activityId)) {
				dc.add(Restrictions.eq("activityId", activityId));
			}

			return this.dao.findByCriteria(dc);
		} else {
			throw new IllegalArgumentException("userName and activityId can't be null");
		}
	}

	/**
	 * Sorts by id ascending and keys a LinkedHashMap by user id. A later delegation replaces an
	 * earlier one but keeps the first one's position. Example: ids 1 (user A), 2 (user B), 3 (user
	 * A) give [3, 2].
	 */
	private List<DelegatedActivity> delegationsWithoutDuplicates(List<DelegatedActivity> activityDelegations) {
		ArrayList<DelegatedActivity> withoutDuplicates = new ArrayList(activityDelegations);
		Map<String, DelegatedActivity> map = new LinkedHashMap();
		withoutDuplicates.sort((a1, a2) -> {
			return a1.getId().compareTo(a2.getId());
		});
		withoutDuplicates.forEach((activity) -> {
			// put replaces the value without moving the key, which gives the ordering above.
			map.put(activity.getUserId(), activity);
		});
		return new ArrayList(map.values());
	}

	@Override
	@Transactional
	public void addActivityDelegation(DelegatedActivity da) {
		this.dao.save(da);
	}

	@Override
	@Transactional
	public void deleteActivityDelegation(DelegatedActivity da) {
		this.dao.delete(da);
	}

	@ConstructorProperties({"dao"})
	@Autowired
	public DelegatedActivityServiceImpl(final DelegatedActivityDao dao) {
		this.dao = dao;
	}
}
