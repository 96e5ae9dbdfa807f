package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;

/**
 * A registered data chooser: it gives the rows that a form field chooses from.
 */
public class DataChooser extends WorkflowComponent {

	public DataChooser(ComponentDefinition definition, Method method, Object instance) {
		super(definition, method, instance);
	}
}
