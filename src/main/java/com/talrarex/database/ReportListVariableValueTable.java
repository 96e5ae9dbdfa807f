package com.talrarex.database;

import com.talrarex.struts.form.ReportListVariableValueForm;

/**
 * Obiektrelacyjnydanychtabeliplusmpm_list_variable
 *
 */
public class ReportListVariableValueTable {
	/**
	 * Id
	 */
	private Long id;
	
	/**
	 * Id zmiennej z listy wartości (zmienna do której należy wartość)
	 */
	private Long variableId;
	
	/**
	 * Id wartości  z listy (jest wysyłane do procesu)
	 */
    private String listValueId;

    /**
     * Nazwa wyświetlana dla danej pozycji listy
     */
	private String listValueDisplay;

	/**
	 * Konstruktor domyślny
	 */
	public ReportListVariableValueTable() {
	}

	/**
	 * Konstruktor inicjalizujący pola obiektu
	 * @param variableId
	 * @param listValueId
	 */
	public ReportListVariableValueTable(Long variableId, String listValueId, String listValueDisplay) {
		this.variableId = variableId;
		this.listValueId = listValueId;
		this.listValueDisplay = listValueDisplay;
	}
	
	public ReportListVariableValueTable(ReportListVariableValueForm form){
		this.variableId = form.getVariableId();
		this.listValueId = form.getListValueId();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getVariableId() {
		return variableId;
	}

	public void setVariableId(Long variableId) {
		this.variableId = variableId;
	}

	public String getListValueId() {
		return listValueId;
	}

	public void setListValueId(String listValueId) {
		this.listValueId = listValueId;
	}

	public String getListValueDisplay() {
		return listValueDisplay;
	}

	public void setListValueDisplay(String listValueDisplay) {
		this.listValueDisplay = listValueDisplay;
	}
}
