/*
 * A registered data source component. Beside the method and instance that its parent holds, it
 * keeps the operations, pagination flag and validator copied from the definition it was built
 * from.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;

/**
 * A registered data source: it gives the data of the declarations of its type.
 */
public class InvocableDataSource extends WorkflowComponent {

	private final Set<DataSourceOperation> operations;
	private final Boolean supportsPagination;
	private final DataSourceValidator validator;

	public InvocableDataSource(DataSourceDefinition definition, Method method, Object instance) {
		super(definition, method, instance);
		this.operations = definition.getOperations();
		this.supportsPagination = definition.getSupportsPagination();
		this.validator = definition.getValidator();
	}

	public Set<DataSourceOperation> getOperations() {
		return operations;
	}

	/**
	 * Boxed as in the definition. The definition's public constructor accepts null, so this can be
	 * null.
	 */
	public Boolean getSupportsPagination() {
		return supportsPagination;
	}

	/**
	 * Empty when the definition has no validator, so callers need not check for null.
	 */
	public Optional<DataSourceValidator> getValidator() {
		return Optional.ofNullable(validator);
	}
}
