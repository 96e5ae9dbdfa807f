package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * The indexes of a document class, as its pages list them.
 */
public class IndeciesAction extends Action
{
	/**
	 * The indexes of the document class, in their order.
	 */
	public ArrayList<IndexTable> GetIndecies(HttpServletRequest request, String sDocClassId)
	{
		return new DBManagement(request).GetAllIndecies(sDocClassId);
	}
}
