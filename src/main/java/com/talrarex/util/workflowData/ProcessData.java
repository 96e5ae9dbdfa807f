package com.talrarex.util.workflowData;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.workflow.view.AdvanceProcessSearcherContractorsFeature;
import com.valdador.pwfl.workflow.view.ViewStaticForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The process data record under the name that the P0031 tools import; it is the program's
 * com.valdador.pwfl.workflow.process.ProcessData.
 */
public class ProcessData extends com.valdador.pwfl.workflow.process.ProcessData {

	/**
	 * The processes of the definition wp that the values find, as the advanced search finds them:
	 * each criterion of the search form (procInitiator, taskName, ...) and each variable of the
	 * definition filters on the value given under its name. A result holds the shown variables and
	 * criteria; with a task's criterion shown there is a result for each activity. It runs as no user:
	 * no user's rights limit it.
	 */
	public ArrayList<AdvanceSearchResult> search(List<String> shownVariables, List<String> shownCriteria, Map<String, String> values,
			WorkflowProcess wp) {
		List<String> names = new ArrayList<>(ViewStaticForm.getElements().keySet());
		for (Object field : wp.getDataFields().toElements()) {
			names.add(((DataField) field).getId());
		}
		List<AdvanceVariableForm> forms = new ArrayList<>();
		for (String name : names) {
			AdvanceVariableForm form = new AdvanceVariableForm();
			form.setName(name);
			form.setValue(name.equals("procDefId") ? wp.getId() : values.get(name));
			form.setActive(shownVariables.contains(name) || shownCriteria.contains(name) ? "on" : null);
			forms.add(form);
		}
		return AdvanceProcessSearcherContractorsFeature.search(forms.toArray(new AdvanceVariableForm[0]), "", 0, 0, 0, null,
				new Vector<>(), false, true, false, false, false);
	}
}
