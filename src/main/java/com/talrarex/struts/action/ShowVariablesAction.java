package com.talrarex.struts.action;

import com.talrarex.util.ActivityVariable;
import com.talrarex.util.XpdlPackageManager;

import java.util.ArrayList;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * The variables of a process definition.
 */
public class ShowVariablesAction
{
	/**
	 * Each variable (data field) of the process definition, by id and name; empty where the
	 * definition is not known.
	 */
	public ArrayList<ActivityVariable> GetVarablesForProcess(String sProcessDefId)
	{
		ArrayList<ActivityVariable> variables = new ArrayList<ActivityVariable>();
		Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(sProcessDefId);
		if (pack == null)
		{
			return variables;
		}
		DataFields dataFields = pack.getWorkflowProcess(sProcessDefId).getDataFields();
		for (int i = 0; i < dataFields.size(); i++)
		{
			DataField dataField = (DataField) dataFields.get(i);
			variables.add(new ActivityVariable(dataField.getId(), dataField.getName(), ""));
		}
		return variables;
	}
}
