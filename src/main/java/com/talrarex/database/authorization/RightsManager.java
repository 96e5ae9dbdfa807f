package com.talrarex.database.authorization;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * The stored rights, read and written in the caller's Hibernate session.
 */
public class RightsManager {

	public static Right getRight(Session session, String resourceId, boolean group, String level) {
		return (Right) ofResource(resourceId, group).add(Restrictions.eq("level", level))
				.getExecutableCriteria(session).uniqueResult();
	}

	public static void addRight(Session session, String resourceId, boolean group, String level, byte type) {
		session.save(new Right(resourceId, group, level, type));
	}

	public static void changeRight(Session session, Right right) {
		session.update(right);
	}

	public static void deleteRight(Session session, Right right) {
		session.delete(right);
	}

	/**
	 * The rights of that type on that level, of all users or of all groups.
	 */
	@SuppressWarnings("unchecked")
	public static List<Right> getRights(Session session, boolean groups, String level, byte type) {
		return DetachedCriteria.forClass(Right.class).add(Restrictions.eq("group", groups))
				.add(Restrictions.eq("level", level)).add(Restrictions.eq("type", type))
				.getExecutableCriteria(session).list();
	}

	/**
	 * The resource's right on the level and all its rights below it, less the excluded levels and
	 * what lies below them. A level that ends with a dot stands for what lies below it alone. Levels
	 * are stored in lower case, so a level is looked up in lower case whatever case it is given in.
	 */
	@SuppressWarnings("unchecked")
	public static List<Right> getRightHierarchy(Session session, String resourceId, boolean group, String level,
			String... excludedLevels) {
		DetachedCriteria criteria = ofResource(resourceId, group).add(levelOrBelow(level));
		for (String excluded : excludedLevels) {
			criteria.add(Restrictions.not(levelOrBelow(excluded)));
		}
		return criteria.getExecutableCriteria(session).list();
	}

	/**
	 * All rights that the name holds, as a user and as a group.
	 */
	@SuppressWarnings("unchecked")
	public static List<Right> getAllRightForUser(Session session, String resourceId) {
		return DetachedCriteria.forClass(Right.class).add(Restrictions.eq("resourceId", resourceId))
				.getExecutableCriteria(session).list();
	}

	private static DetachedCriteria ofResource(String resourceId, boolean group) {
		return DetachedCriteria.forClass(Right.class).add(Restrictions.eq("resourceId", resourceId))
				.add(Restrictions.eq("group", group));
	}

	private static Criterion levelOrBelow(String level) {
		level = level.toLowerCase();
		String below = level.endsWith(".") ? level : level + ".";
		return Restrictions.or(Restrictions.eq("level", level), Restrictions.like("level", below + "%"));
	}
}
