/*
 * A plain mapped object of an operation panel. It has no setter for id or userName, so code can
 * change only name and description after construction.
 */
package com.talrarex.database.operationPanel;

/**
 * A user's operation panel (pm_operation_panel, hibernate/operationpanel.hbm.xml): its name and
 * description; its elements are OperationPanelParametersTable rows.
 */
public class OperationPanelTable {

	private Long id;
	private String name;
	private String description;
	private String userName;

	/**
	 * The no-argument constructor lets Hibernate instantiate the class when it loads a row.
	 */
	public OperationPanelTable() {
	}

	public OperationPanelTable(String name, String description, String userName) {
		this.name = name;
		this.description = description;
		this.userName = userName;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
