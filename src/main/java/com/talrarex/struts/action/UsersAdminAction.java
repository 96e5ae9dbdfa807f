package com.talrarex.struts.action;

import com.talrarex.util.UserInfo;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;

/**
 * The administration's list of users: all users of the system by name, shown a page of the
 * signed-in user's size at a time.
 */
public class UsersAdminAction extends Action
{
	/** The number of users in the list. */
	public String sMaxSize;

	/** The signed-in user's page size. */
	public String sPageSize;

	public ArrayList<UserInfo> GetUserListFromDB(HttpServletRequest request, String sUserName)
	{
		List<User> users = FinderFactory.getUserFinder().findByCriteria(DetachedCriteria.forClass(User.class).addOrder(Order.asc("userName")));
		ArrayList<UserInfo> alUserList = new ArrayList<UserInfo>();
		for (User user : users)
		{
			alUserList.add(UserInfo.fromEntity(user));
		}
		sMaxSize = String.valueOf(alUserList.size());
		sPageSize = String.valueOf(UsersManagement.getUserDefinedPageSize(sUserName));
		return alUserList;
	}
}
