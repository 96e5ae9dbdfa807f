package com.talrarex.util;

import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a process or activity search: the process and activity it stands for, the link that
 * opens it, the actions offered on it, and the values of the view's columns.
 */
public class AdvanceSearchResult
{
	private String processId;
	private String activityId;
	private String processDefinitionId;
	private String activityDefinitionId;
	private String userName;
	private String searchLink;
	private final ArrayList<AdvanceVariable> alVariables = new ArrayList<>();
	private final List<ViewResultAction> actions = new ArrayList<>();

	/**
	 * A column value of the row: the variable's name and raw value, the name and value shown, its
	 * type, its position in the view, and an object that a column renderer attaches.
	 */
	public class AdvanceVariable
	{
		private final String name;
		private final String value;
		private String viewname;
		private String displayValue;
		private String type;
		private String position;
		private Object parameter;

		public AdvanceVariable(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}

		public String getViewname()
		{
			return viewname;
		}

		public void setViewname(String viewname)
		{
			this.viewname = viewname;
		}

		public String getDisplayValue()
		{
			return displayValue;
		}

		public void setDisplayValue(String displayValue)
		{
			this.displayValue = displayValue;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public void setPosition(String position)
		{
			this.position = position;
		}

		public Object getParameter()
		{
			return parameter;
		}

		public void setParameter(Object parameter)
		{
			this.parameter = parameter;
		}
	}

	public String getProcessId()
	{
		return processId;
	}

	public void setProcessId(String processId)
	{
		this.processId = processId;
	}

	public String getActivityId()
	{
		return activityId;
	}

	public void setActivityId(String activityId)
	{
		this.activityId = activityId;
	}

	public void setProcessDefinitionId(String processDefinitionId)
	{
		this.processDefinitionId = processDefinitionId;
	}

	public void setActivityDefinitionId(String activityDefinitionId)
	{
		this.activityDefinitionId = activityDefinitionId;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getSearchLink()
	{
		return searchLink;
	}

	public void setSearchLink(String searchLink)
	{
		this.searchLink = searchLink;
	}

	public ArrayList<AdvanceVariable> getAlVariables()
	{
		return alVariables;
	}

	public void addAction(ViewResultAction action)
	{
		actions.add(action);
	}

	public List<ViewResultAction> getActions()
	{
		return actions;
	}
}
