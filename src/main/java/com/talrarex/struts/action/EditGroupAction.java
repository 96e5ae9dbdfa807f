package com.talrarex.struts.action;

import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * The users of a group of the engine, as the page of a group lists them.
 */
public class EditGroupAction extends Action
{
	/**
	 * The names of the group's users, in alphabetical order.
	 */
	public ArrayList<String> GetUsersForGroup(String sGroupId, HttpServletRequest request, String sLoggedUserName) throws BaseException
	{
		ArrayList<String> alUsers = new ArrayList<String>(Arrays.asList(
				Shark.getInstance().getAdminInterface().getUserGroupAdministration().getAllUsers(sGroupId)));
		alUsers.sort(null);
		return alUsers;
	}
}
