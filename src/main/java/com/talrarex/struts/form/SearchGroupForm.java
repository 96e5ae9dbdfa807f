package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Search criteria for groups. Both fields stay null when their parameter is absent, and they are
 * passed on untrimmed.
 */
public class SearchGroupForm extends ActionForm {

	private static final long serialVersionUID = -7498868373139873267L;

	private String searchGroupName;
	private String searchGroupDesc;
	
	
	/**
	 * This is the action called from the Struts framework.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance.
	 * @param request
	 *            The HTTP Request we are processing.
	 */
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {
		// Null means no errors to Struts, so any criteria, including empty ones, are accepted.
		return null;
	}

	/**
	 * This is the action called from the Struts framework.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance.
	 * @param request
	 *            The HTTP Request we are processing.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		
	}

	public String getSearchGroupName() {
		return searchGroupName;
	}

	public void setSearchGroupName(String searchGroupName) {
		this.searchGroupName = searchGroupName;
	}

	public String getSearchGroupDesc() {
		return searchGroupDesc;
	}

	public void setSearchGroupDesc(String searchGroupDesc) {
		this.searchGroupDesc = searchGroupDesc;
	}	
}
