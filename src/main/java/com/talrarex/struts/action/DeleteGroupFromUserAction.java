package com.talrarex.struts.action;

import com.valdador.pwfl.util.ServiceFactory;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;

/**
 * Takes a user out of a group of the engine, as the pages of a user's groups and of a group's users do.
 */
public class DeleteGroupFromUserAction extends Action
{
	/**
	 * Takes the user out of the group (through the user service, in the engine's transaction).
	 */
	public static void deleteUserFromGroup(String sUserId, String sGroupId, HttpServletRequest request, HttpServletResponse response)
	{
		ServiceFactory.getUserService().removeUserFromGroups(sUserId, Arrays.asList(sGroupId));
	}
}
