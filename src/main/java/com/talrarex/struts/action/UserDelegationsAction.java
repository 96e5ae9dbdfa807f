package com.talrarex.struts.action;

import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;

import org.apache.struts.action.Action;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * The substitutions of the delegations page.
 */
public class UserDelegationsAction extends Action
{
	/**
	 * The substitutions of the user (those in which another stands in for the user; an administrator:
	 * all), of the process type where one is given, newest start first: from iStart, at most iLimit
	 * of them (0: all).
	 */
	public static List<Substitution> findSubstitutions(String sUserName, boolean bAdminMode, String sProcessDefId, int iStart, int iLimit)
	{
		DetachedCriteria criteria = DetachedCriteria.forClass(Substitution.class).createAlias("substituted", "substituted");
		if (!bAdminMode)
		{
			criteria.add(Restrictions.eq("substituted.userName", sUserName));
		}
		if (sProcessDefId != null)
		{
			criteria.add(Restrictions.eq("processDefId", sProcessDefId));
		}
		criteria.addOrder(Order.desc("lStartDate")).addOrder(Order.desc("id"));
		List<Substitution> substitutions = SpringContext.getBean(SubstitutionFinder.class).findByCriteria(criteria);
		int iEnd = iLimit > 0 ? Math.min(substitutions.size(), iStart + iLimit) : substitutions.size();
		return substitutions.subList(Math.min(iStart, iEnd), iEnd);
	}
}
