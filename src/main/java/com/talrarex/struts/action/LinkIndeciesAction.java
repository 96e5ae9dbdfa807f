package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.LinkIndexTable;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * The indexes of a link, as the link's pages list them.
 */
public class LinkIndeciesAction extends Action
{
	/**
	 * The indexes of the link, in their order.
	 */
	public ArrayList<LinkIndexTable> GetIndecies(HttpServletRequest request, String sLinkId)
	{
		return new DBManagement(request).GetAllLinkIndecies(sLinkId);
	}
}
