package com.talrarex.util;

import com.valdador.pwfl.workflow.view.ViewResultAction;
import com.valdador.pwfl.workflow.view.ViewResultColumn;
import com.valdador.pwfl.workflow.view.ViewResultRow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

	/**
	 * A copy of the row that differs only in the named variable, which takes the value and the
	 * shown value given.
	 */
	public AdvanceSearchResult withVariable(String name, String value, String displayValue)
	{
		AdvanceSearchResult copy = new AdvanceSearchResult();
		copy.processId = processId;
		copy.activityId = activityId;
		copy.processDefinitionId = processDefinitionId;
		copy.activityDefinitionId = activityDefinitionId;
		copy.userName = userName;
		copy.searchLink = searchLink;
		copy.actions.addAll(actions);
		for (AdvanceVariable variable : alVariables) {
			AdvanceVariable changed = variable;
			if (name.equals(variable.name)) {
				changed = copy.new AdvanceVariable(name, value);
				changed.viewname = variable.viewname;
				changed.displayValue = displayValue;
				changed.type = variable.type;
				changed.position = variable.position;
				changed.parameter = variable.parameter;
			}
			copy.alVariables.add(changed);
		}
		return copy;
	}

	/**
	 * The row as a view's result row: the shown value of each column's variable, in the columns'
	 * order, null for a column that the row lacks, and the parameters attached to them.
	 */
	public ViewResultRow toViewResultRow(Map<String, ViewResultColumn> columns)
	{
		Map<String, String> values = new LinkedHashMap<>();
		Map<String, Object> parameters = new LinkedHashMap<>();
		for (String id : columns.keySet()) {
			AdvanceVariable column = alVariables.stream().filter(variable -> id.equals(variable.getName())).findFirst().orElse(null);
			values.put(id, column == null ? null : column.getDisplayValue());
			if (column != null && column.getParameter() != null) {
				parameters.put(id, column.getParameter());
			}
		}
		return ViewResultRow.builder().processId(processId).processDefId(processDefinitionId).activityId(activityId)
				.activityDefId(activityDefinitionId).actions(actions).values(values).parameters(parameters).build();
	}
}
