package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * Holds per-user view settings. There is no reset or validate override, so the ActionForm defaults
 * apply and every String field stays null until its parameter is submitted.
 */
public class UserViewConfForm extends ActionForm{

	/**
	 * Kept as submitted text. Nothing here checks that it is a number, so the reader must parse it
	 * and handle null or malformed input.
	 */
	private String pageSize;
	private String language;
	private String viewDocument;
	private String defaultViewName;
	private String defaultView;
	private String notifs;
	private String emails;
	private String resourceName;
	private String isGroup;
	/**
	 * A primitive, so it is never null and starts false. JavaBeans recognises the isGlobalChange
	 * getter only for a primitive boolean; changing the field to Boolean would need a
	 * getGlobalChange getter for Struts to read the property.
	 */
	private boolean globalChange;
	private String taskAvatar;
	private String viewAvatar;
	private String template;
	private String compactTemplate;
	/**
	 * @return the pageSize
	 */
	public String getPageSize() {
		return pageSize;
	}
	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}
	/**
	 * @return the viewDocument
	 */
	public String getViewDocument() {
		return viewDocument;
	}
	/**
	 * @return the defaultViewName
	 */
	public String getDefaultViewName() {
		return defaultViewName;
	}
	/**
	 * @return the defaultView
	 */
	public String getDefaultView() {
		return defaultView;
	}
	/**
	 * @return the notifs
	 */
	public String getNotifs() {
		return notifs;
	}
	/**
	 * @return the emails
	 */
	public String getEmails() {
		return emails;
	}
	/**
	 * @return the resourceName
	 */
	public String getResourceName() {
		return resourceName;
	}
	/**
	 * @return the isGroup
	 */
	public String getIsGroup() {
		return isGroup;
	}
	/**
	 * @return the globalChange
	 */
	public boolean isGlobalChange() {
		return globalChange;
	}
	/**
	 * @param pageSize the pageSize to set
	 */
	public void setPageSize(final String pageSize) {
		this.pageSize = pageSize;
	}
	/**
	 * @param language the language to set
	 */
	public void setLanguage(final String language) {
		this.language = language;
	}
	/**
	 * @param viewDocument the viewDocument to set
	 */
	public void setViewDocument(final String viewDocument) {
		this.viewDocument = viewDocument;
	}
	/**
	 * @param defaultViewName the defaultViewName to set
	 */
	public void setDefaultViewName(final String defaultViewName) {
		this.defaultViewName = defaultViewName;
	}
	/**
	 * @param defaultView the defaultView to set
	 */
	public void setDefaultView(final String defaultView) {
		this.defaultView = defaultView;
	}
	/**
	 * @param notifs the notifs to set
	 */
	public void setNotifs(final String notifs) {
		this.notifs = notifs;
	}
	/**
	 * @param emails the emails to set
	 */
	public void setEmails(final String emails) {
		this.emails = emails;
	}
	/**
	 * @param resourceName the resourceName to set
	 */
	public void setResourceName(final String resourceName) {
		this.resourceName = resourceName;
	}
	/**
	 * @param isGroup the isGroup to set
	 */
	public void setIsGroup(final String isGroup) {
		this.isGroup = isGroup;
	}
	/**
	 * @param globalChange the globalChange to set
	 */
	public void setGlobalChange(final boolean globalChange) {
		this.globalChange = globalChange;
	}
	/**
	 * @return the taskAvatar
	 */
	public String getTaskAvatar() {
		return taskAvatar;
	}
	/**
	 * @return the viewAvatar
	 */
	public String getViewAvatar() {
		return viewAvatar;
	}
	/**
	 * @param taskAvatar the taskAvatar to set
	 */
	public void setTaskAvatar(final String taskAvatar) {
		this.taskAvatar = taskAvatar;
	}
	/**
	 * @param viewAvatar the viewAvatar to set
	 */
	public void setViewAvatar(final String viewAvatar) {
		this.viewAvatar = viewAvatar;
	}
	/**
	 * @return the template
	 */
	public String getTemplate() {
		return template;
	}
	/**
	 * @return the compactTemplate
	 */
	public String getCompactTemplate() {
		return compactTemplate;
	}
	/**
	 * @param template the template to set
	 */
	public void setTemplate(final String template) {
		this.template = template;
	}
	/**
	 * @param compactTemplate the compactTemplate to set
	 */
	public void setCompactTemplate(final String compactTemplate) {
		this.compactTemplate = compactTemplate;
	}	
}
