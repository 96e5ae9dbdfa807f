/*
 * Holds per-process display and behaviour settings from a form: which task panels to show,
 * notification and future-task options, password-confirmed task acceptance, mobile access,
 * task-visibility management, an icon with its colour, and a short process abbreviation. Most
 * values are kept as raw strings, while allowMobile and manageTaskVisability are Boolean wrappers.
 * Each getter returns exactly what its setter stored, with no conversion, defaults or checks, and
 * validate and reset add none.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ProcessSettingsForm extends ActionForm {

	/**
	 * Null ActionErrors tells Struts there is nothing to report, so any combination of values is
	 * accepted.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		return null;
	}
	
	/**
	 * Because reset assigns nothing, a Boolean switch the request omits is not turned to false; it
	 * keeps its earlier value, which is null on a new instance.
	 */
	@Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
	
    }
	//############# get ###############//
	public String getAcceptTaskWithPassword() {
		return acceptTaskWithPassword;
	}
	
	/**
	 * Panel flags come back as the submitted string, not a boolean, and reading that text as on or
	 * off is left to the caller.
	 */
	public String getShowDocumentsPanel() {
		
		return showDocumentsPanel;
		
	}
	
	public String getShowInfoPanel() {
		
		return showInfoPanel;
		
	}

	
	public String getShowDescriptionPanel() {
		
		return showDescriptionPanel;
		
	}
	
	public String getShowHistoryPanel() {
		
		return showHistoryPanel;
		
	}
	
	public String getShowMapPanel() {
		
		return showMapPanel;
		
	}

	
	public String getNotifs() {
		
		return notifs;
		
	}
	public String getFutureTasks() {
		
		return futureTasks;
		
	}
	public Boolean getAllowMobile() {
		
		return allowMobile;
		
	}
	
	public Boolean getManageTaskVisability() {
		
		return manageTaskVisability;
		
	}

	
	public String getIcon()
	{
		return icon;
	}
	
	public String getIconColor()
	{
		return iconColor;
	}
	
	public String getProcessAbbreviation() {
		return processAbbreviation;
	}
	
	//############ set ################//

	public void setAcceptTaskWithPassword(final String acceptTaskWithPassword) {

		this.acceptTaskWithPassword = acceptTaskWithPassword;

	}
	/**
	 * @param showDocumentsPanel the showDocumentsPanel to set
	 */
	public void setShowDocumentsPanel(
			final String showDocumentsPanel) {

		this.showDocumentsPanel = showDocumentsPanel;

	}

	/**
	 * @param showInfoPanel the showInfoPanel to set
	 */
	public void setShowInfoPanel(
			final String showInfoPanel) {

		this.showInfoPanel = showInfoPanel;

	}

	/**
	 * @param showDescriptionPanel the showDescriptionPanel to set
	 */
	public void setShowDescriptionPanel(
			final String showDescriptionPanel) {

		this.showDescriptionPanel = showDescriptionPanel;

	}

	/**
	 * @param showHistoryPanel the showHistoryPanel to set
	 */
	public void setShowHistoryPanel(
			final String showHistoryPanel) {

		this.showHistoryPanel = showHistoryPanel;

	}

	/**
	 * @param showMapPanel the showMapPanel to set
	 */
	public void setShowMapPanel(
			final String showMapPanel) {

		this.showMapPanel = showMapPanel;

	}

	/**
	 * @param notifs the notifs to set
	 */
	public void setNotifs(		final String notifs) {

		this.notifs = notifs;

	}
	
	/**
	 * @param futureTasks the futureTasks to set
	 */
	public void setFutureTasks(		final String futureTasks) {

		this.futureTasks = futureTasks;

	}
	
	/**
	 * @param allowMobile the allowMobile to set
	 */
	public void setAllowMobile(		final Boolean allowMobile) {

		this.allowMobile = allowMobile;

	}
	
	public void setManageTaskVisability(final Boolean manageTaskVisability) {
		
		this.manageTaskVisability = manageTaskVisability;
		
	}
	
	public void setIcon( final String icon )
	{
		this.icon = icon;
	}

	public void setIconColor( final String iconColor )
	{
		this.iconColor = iconColor;
	}
	
	public void setProcessAbbreviation(final String processAbbreviation) {
		this.processAbbreviation = processAbbreviation;
	}
	
	//########## properites ###########//
	private String acceptTaskWithPassword;
	private String showDocumentsPanel;
	private String showInfoPanel;
	private String showDescriptionPanel;
	private String showHistoryPanel;
	private String showMapPanel;
	private String notifs;
	private String futureTasks;
	/**
	 * Null until set, so unboxing it without a null check throws NullPointerException.
	 */
	private Boolean allowMobile;
	private Boolean manageTaskVisability;
	/**
	 * icon and iconColor are independent strings, and nothing here ties a colour to an icon or
	 * checks its format.
	 */
	private String icon;
	private String iconColor;
	private String processAbbreviation;
}
