package com.valdador.pwfl.workflow.form.variablesetter;

import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.variablesetter.declaration.VariableSetterDeclaration;

/**
 * Runs a variable setter that a form declares, on the activity being accepted.
 */
public interface VariableSetterEvaluator {

	void call(VariableSetterDeclaration declaration, ActivityContextMap activityContextMap);
}
