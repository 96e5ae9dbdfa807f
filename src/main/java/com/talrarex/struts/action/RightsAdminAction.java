package com.talrarex.struts.action;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;

import org.apache.struts.action.Action;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * The system rights of the users and groups, as the page of the system's rights lists them.
 */
public class RightsAdminAction extends Action
{
	/**
	 * The rights on the level System and below it (in any case), the users' before the groups', by resource and level.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Right> GetSystemRightList()
	{
		return new ArrayList<Right>(DetachedCriteria.forClass(Right.class)
				.add(Restrictions.or(Restrictions.eq("level", "system").ignoreCase(), Restrictions.ilike("level", "system.%")))
				.addOrder(Order.asc("group")).addOrder(Order.asc("resourceId")).addOrder(Order.asc("level"))
				.getExecutableCriteria(HibernateUtil.getSession()).list());
	}
}
