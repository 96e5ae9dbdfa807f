package com.talrarex.util.extension.P0010;

/**
 * A mapping condition of the e-invoices (a row of pm_cust_efaktura_conditions): when the index
 * named condition_name holds condition_value ("NULL": is empty), the attachment's index index_name
 * gets index_value.
 */
public class Conditions {

	private String condition_name;
	private String condition_value;
	private String index_name;
	private String index_value;

	public Conditions(String condition_name, String condition_value, String index_name, String index_value) {
		this.condition_name = condition_name;
		this.condition_value = condition_value;
		this.index_name = index_name;
		this.index_value = index_value;
	}

	public String getCondition_name() {
		return condition_name;
	}

	public String getCondition_value() {
		return condition_value;
	}

	public String getIndex_name() {
		return index_name;
	}

	public String getIndex_value() {
		return index_value;
	}
}
