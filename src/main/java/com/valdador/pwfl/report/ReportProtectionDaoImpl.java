/*
 * Reads report shares through an HQL query that matches the share's user id and picks a user or
 * group condition by the flag.
 */
package com.valdador.pwfl.report;

import com.talrarex.database.ReportsProtectionTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class ReportProtectionDaoImpl extends HibernateEditableDao<ReportsProtectionTable, Long> implements ReportProtectionDao {

	@Override
	public List<ReportsProtectionTable> getReportSharesForResource(String resourceId, boolean isGroup) {
		// isGroup is stored as text, so only 'true' marks a group share, and a null or any other
		// value counts as a user share.
		String groupCondition = isGroup ? "isGroup = 'true'" : "(isGroup is null or isGroup <> 'true')";
		// Only one of two fixed conditions is concatenated, and the id is bound as the named
		// parameter resourceId.
		return getSession().createQuery("from ReportsProtectionTable where shareUserId = :resourceId and " + groupCondition,
				ReportsProtectionTable.class).setParameter("resourceId", resourceId).list();
	}
}
