/*
 * Implements the calendar share lookups with Hibernate criteria queries on the table entity,
 * passing each built criteria to the inherited find or count helpers. The isGroup column is
 * compared as a string, so callers must pass the same text form that is stored.
 */
package com.valdador.pwfl.calendarShare;

import com.talrarex.database.CalendarShareTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class CalendarShareDaoImpl extends HibernateEditableDao<CalendarShareTable, Long> implements CalendarShareDao {

	@Override
	public List<CalendarShareTable> getCalendarSharesForOwner(String ownerName) {
		DetachedCriteria dc = DetachedCriteria.forClass(CalendarShareTable.class)
				.add(Restrictions.eq("ownerId", ownerName));
		return this.findByCriteria(dc);
	}

	@Override
	public boolean shareAlreadyExists(CalendarShareTable calendarShareTable) {
		// A share counts as a duplicate when resource id, owner and group flag all match; the id
		// is not compared, so a row that is already saved matches itself.
		DetachedCriteria dc = DetachedCriteria.forClass(CalendarShareTable.class)
				.add(Restrictions.eq("shareUserId", calendarShareTable.getShareUserId()))
				.add(Restrictions.eq("ownerId", calendarShareTable.getOwnerId()))
				.add(Restrictions.eq("isGroup", calendarShareTable.getIsGroup()));
		return this.countByCriteria(dc) > 0;
	}

	@Override
	public List<CalendarShareTable> getCalendarSharesForResource(String shareResourceId, boolean isGroup) {
		DetachedCriteria dc = DetachedCriteria.forClass(CalendarShareTable.class)
				.add(Restrictions.eq("shareUserId", shareResourceId))
				.add(Restrictions.eq("isGroup", String.valueOf(isGroup)));
		return this.findByCriteria(dc);
	}

}
