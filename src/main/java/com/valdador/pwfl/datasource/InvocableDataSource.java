package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;

/**
 * A registered data source: it gives the data of the declarations of its type.
 */
public class InvocableDataSource extends WorkflowComponent {

	public InvocableDataSource(ComponentDefinition definition, Method method, Object instance) {
		super(definition, method, instance);
	}
}
