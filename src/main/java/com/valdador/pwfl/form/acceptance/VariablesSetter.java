package com.valdador.pwfl.form.acceptance;

import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

import java.util.Map;

/**
 * Sets process variables when an activity is accepted: it returns the process context to save.
 */
public interface VariablesSetter {

	Map<String, Object> set(AcceptanceActivityForm acceptanceActivityForm, CustomParameter... customParameters);
}
