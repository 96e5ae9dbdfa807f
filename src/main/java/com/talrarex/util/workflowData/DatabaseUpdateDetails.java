/*
 * Holds four string identifiers and one flag, built and read through Lombok-generated methods.
 */
package com.talrarex.util.workflowData;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class DatabaseUpdateDetails {

	private String packageId;
	private String processDefId;
	private String variableId;
	private String variableClass;
	/**
	 * Stays false when the builder never sets it.
	 */
	private boolean updateFilledTables;
}
