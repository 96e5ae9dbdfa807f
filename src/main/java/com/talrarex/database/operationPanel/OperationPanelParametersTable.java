package com.talrarex.database.operationPanel;

/**
 * An element of an operation panel (pm_operation_panel_params): its name, its type and the
 * parameter of that type (a "view" element names a saved view by id), whether its count is shown,
 * and its position on the panel.
 */
public class OperationPanelParametersTable {

	private Long id;
	private Long panelId;
	private String name;
	private String type;
	private String params;
	private String is_count;
	private Integer position;

	public OperationPanelParametersTable() {
	}

	public OperationPanelParametersTable(Long panelId, String name, String type, String params, String is_count,
			Integer position) {
		this.panelId = panelId;
		this.name = name;
		this.type = type;
		this.params = params;
		this.is_count = is_count;
		this.position = position;
	}

	public Long getId() {
		return id;
	}

	public Long getPanelId() {
		return panelId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getIs_count() {
		return is_count;
	}

	public void setIs_count(String is_count) {
		this.is_count = is_count;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}
}
