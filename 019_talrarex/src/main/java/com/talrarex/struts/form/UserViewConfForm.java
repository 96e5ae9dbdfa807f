package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * 
 * Class to store data about view configuration
 * 
 */
public class UserViewConfForm extends ActionForm
{
	/**
	 * Every value is kept as a raw String, including pageSize and isGroup. Callers must parse them
	 * and handle null or non-numeric text, since nothing is converted here.
	 */
	private String pageSize;
	private String language;
	private String template;
	private String viewDocument;
	/**
	 * Kept separately from defaultView, and each has its own accessors. Setting one never changes
	 * the other.
	 */
	private String defaultViewName;
	private String defaultView;
	private String notifs;
	private String emails;
	private String resourceName;
	/**
	 * Because the accessors are getIsGroup and setIsGroup, the bean property is "isGroup". Request
	 * parameters and JSP tags must use that name.
	 */
	private String isGroup;
	private String globalChange;

	/**
	 * Instantiates a new user view conf form.
	 */
	public UserViewConfForm()
	{

	}

	/**
	 * @return the pageSize
	 */
	public String getPageSize()
	{
		return pageSize;
	}

	/**
	 * @return the language
	 */
	public String getLanguage()
	{
		return language;
	}

	/**
	 * @return the template
	 */
	public String getTemplate()
	{
		return template;
	}

	/**
	 * @return the viewDocument
	 */
	public String getViewDocument()
	{
		return viewDocument;
	}

	/**
	 * @return the defaultViewName
	 */
	public String getDefaultViewName()
	{
		return defaultViewName;
	}
	
	/**
	 * @return the defaultView
	 */
	public String getDefaultView()
	{
		return defaultView;
	}

	/**
	 * @return the notifs
	 */
	public String getNotifs()
	{
		return notifs;
	}

	/**
	 * @return the emails
	 */
	public String getEmails()
	{
		return emails;
	}

	/**
	 * @return the resourceName
	 */
	public String getResourceName()
	{
		return resourceName;
	}

	/**
	 * @return the isGroup
	 */
	public String getIsGroup()
	{
		return isGroup;
	}

	/**
	 * @return the globalChange
	 */
	public String getGlobalChange()
	{
		return globalChange;
	}
	
	/**
	 * @param pageSize
	 *            the pageSize to set
	 */
	public void setPageSize(String pageSize)
	{
		this.pageSize = pageSize;
	}

	/**
	 * @param language
	 *            the language to set
	 */
	public void setLanguage(String language)
	{
		this.language = language;
	}

	/**
	 * @param template
	 *            the template to set
	 */
	public void setTemplate(String template)
	{
		this.template = template;
	}

	/**
	 * @param viewDocument
	 *            the viewDocument to set
	 */
	public void setViewDocument(String viewDocument)
	{
		this.viewDocument = viewDocument;
	}

	public void setDefaultViewName(String defaultViewName)
	{
		this.defaultViewName = defaultViewName;
	}
	/**
	 * @param defaultView
	 *            the defaultView to set
	 */
	public void setDefaultView(String defaultView)
	{
		this.defaultView = defaultView;
	}

	/**
	 * @param notifs
	 *            the notifs to set
	 */
	public void setNotifs(String notifs)
	{
		this.notifs = notifs;
	}

	/**
	 * @param emails
	 *            the emails to set
	 */
	public void setEmails(String emails)
	{
		this.emails = emails;
	}

	/**
	 * @param resourceName
	 *            the resourceName to set
	 */
	public void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}

	/**
	 * @param isGroup
	 *            the isGroup to set
	 */
	public void setIsGroup(String isGroup)
	{
		this.isGroup = isGroup;
	}

	/**
	 * @param globalChange
	 *            the globalChange to set
	 */
	public void setGlobalChange(String globalChange)
	{
		this.globalChange = globalChange;
	}
}
