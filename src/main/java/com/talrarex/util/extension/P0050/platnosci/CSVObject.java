/*
 * Plain holder describing one CSV column: the process map key to read, the quote to wrap it in,
 * whether the map value is a ";"-joined array, and a constant value. It has no behaviour beyond
 * its accessors.
 */
package com.talrarex.util.extension.P0050.platnosci;

public class CSVObject {

	private String nameInMap;
	private String quote;
	private boolean arrayInProcess;
	private String constantValue;
	
	public CSVObject(String nameInMap, String quote, boolean arrayInProcess, String constatnValue) {
		this.nameInMap = nameInMap;
		this.quote = quote;
		this.arrayInProcess = arrayInProcess;
		this.constantValue = constatnValue;
	}

	/**
	 * Leaves the strings null and arrayInProcess false until the setters run.
	 */
	public CSVObject() {
	}
	public String getNameInMap() {
		return nameInMap;
	}

	public void setNameInMap(String nameInMap) {
		this.nameInMap = nameInMap;
	}

	public String getQuote() {
		return quote;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public boolean isArrayInProcess() {
		return arrayInProcess;
	}

	public void setArrayInProcess(boolean arrayInProcess) {
		this.arrayInProcess = arrayInProcess;
	}

	public String getConstantValue() {
		return constantValue;
	}

	public void setConstantValue(String constantValue) {
		this.constantValue = constantValue;
	}
	
	
}
