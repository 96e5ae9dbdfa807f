package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * The actions of a document class, as the pages of its actions list them.
 */
public class ActionsAction extends Action
{
	/**
	 * The document class's actions, in the order they were stored.
	 */
	public ArrayList<ActionTable> GetActions(HttpServletRequest request, String sDocClassId)
	{
		return DBManagement.GetAllActions(sDocClassId);
	}
}
