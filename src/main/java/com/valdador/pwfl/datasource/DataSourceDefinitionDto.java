/*
 * Read-only view of a data source definition: the constructor passes the definition to the
 * component DTO base and copies its operations and pagination flag, which the two getters return.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.ComponentDefinitionDto;

import java.util.Set;

public class DataSourceDefinitionDto extends ComponentDefinitionDto {
	
	private Set<DataSourceOperation> operations;
	private Boolean supportsPagination;

	public DataSourceDefinitionDto(InvocableDataSource definition) {
		super(definition);
		this.operations = definition.getOperations();
		this.supportsPagination = definition.getSupportsPagination();
	}
	
	public Set<DataSourceOperation> getOperations() {
		return operations;
	}
	
	public Boolean getSupportsPagination() {
		return supportsPagination;
	}

}
