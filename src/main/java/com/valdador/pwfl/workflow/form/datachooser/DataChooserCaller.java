package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

/**
 * Runs the data chooser that a variable declares, for a query made on an activity's form.
 */
public interface DataChooserCaller {

	DataChooserResult call(String variableId, String processId, String activityId, DataChooserDeclaration declaration,
			ComponentQueryData queryData, Map<String, Variable> variables);
}
