/*
 * Holds the process display and task settings that Struts copies from a submitted form. There are
 * five panel-visibility values, a password-on-accept setting, and notification and future-task
 * values, all kept as raw strings, plus one Boolean for task visibility. Struts fills the form
 * through the setters, and views or actions read it back through the getters. The class does no
 * parsing or checking of its own, so callers decide what each string means.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ProcessSettingsForm extends ActionForm
{
	/**
	 * Stored exactly as submitted; no conversion to a boolean happens here.
	 */
	private String acceptTaskWithPassword;

	private String showDocumentsPanel;
	
	private String showInfoPanel;
	
	private String showDescriptionPanel;
	
	private String showHistoryPanel;
	
	private String showMapPanel;
	
	private String notifs;
	
	private String futureTasks;
	
	/**
	 * Unlike the string fields this is a Boolean object, so callers must allow for null when it
	 * was never set.
	 */
	private Boolean manageTaskVisability;

	@Override
	public ActionErrors validate(	ActionMapping actionmapping,
									HttpServletRequest httpservletrequest)
	{
		// Returning null tells Struts there are no validation errors, so every submission goes
		// straight on to the action.
		return null;
	}

	/**
	 * Clears nothing: Struts calls reset before filling the form, so on a reused instance any
	 * field the request omits keeps its earlier value.
	 */
	@Override
	public void reset(ActionMapping actionmapping, HttpServletRequest request)
	{
	}

	public String getAcceptTaskWithPassword()
	{
		return acceptTaskWithPassword;
	}

	public void setAcceptTaskWithPassword(String acceptTaskWithPassword)
	{
		this.acceptTaskWithPassword = acceptTaskWithPassword;
	}

	public void setShowDocumentsPanel(String showDocumentsPanel)
	{
		this.showDocumentsPanel = showDocumentsPanel;
	}

	public String getShowDocumentsPanel()
	{
		return showDocumentsPanel;
	}

	public void setShowInfoPanel(String showInfoPanel)
	{
		this.showInfoPanel = showInfoPanel;
	}

	public String getShowInfoPanel()
	{
		return showInfoPanel;
	}

	

	public void setShowDescriptionPanel(String showDescriptionPanel)
	{
		this.showDescriptionPanel = showDescriptionPanel;
	}

	public String getShowDescriptionPanel()
	{
		return showDescriptionPanel;
	}

	

	public void setShowHistoryPanel(String showHistoryPanel)
	{
		this.showHistoryPanel = showHistoryPanel;
	}

	public String getShowHistoryPanel()
	{
		return showHistoryPanel;
	}

	

	public void setShowMapPanel(String showMapPanel)
	{
		this.showMapPanel = showMapPanel;
	}

	public String getShowMapPanel()
	{
		return showMapPanel;
	}

	

	/**
	 * @return the notifs
	 */
	public String getNotifs()
	{
		return notifs;
	}

	/**
	 * @param notifyUser
	 *            the notifs to set
	 */
	public void setNotifs(String notifyUser)
	{
		// The parameter name differs from the field, but the value is stored in notifs unchanged.
		this.notifs = notifyUser;
	}

	/**
	 * @return the futureTasks
	 */
	public String getFutureTasks()
	{
		return futureTasks;
	}

	/**
	 * @param futureTasks
	 *            the futureTasks to set
	 */
	public void setFutureTasks(String futureTasks)
	{
		this.futureTasks = futureTasks;
	}

	/**
	 * @return the manageTaskVisability
	 */
	public Boolean getManageTaskVisability()
	{
		return manageTaskVisability;
	}

	/**
	 * @param manageTaskVisability
	 *            the manageTaskVisability to set
	 */
	public void setManageTaskVisability(Boolean manageTaskVisability)
	{
		this.manageTaskVisability = manageTaskVisability;
	}

	
}
