/*
 * Looks up stored reports through the Hibernate editable DAO base, and adds one criteria query
 * that lists the reports built on a given view.
 */
package com.valdador.pwfl.report;

import com.talrarex.database.ReportsTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ReportDaoImpl extends HibernateEditableDao<ReportsTable, Long> implements ReportDao {

	@Override
	public List<ReportsTable> getReportsByViewId(Long viewId) {
		// Criteria compare the mapped property viewId of ReportsTable, not a column name.
		return findByCriteria(DetachedCriteria.forClass(ReportsTable.class).add(Restrictions.eq("viewId", viewId)));
	}
}
