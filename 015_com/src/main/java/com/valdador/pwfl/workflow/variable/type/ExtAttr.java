/*
 * Names the extended attributes read from XPDL definitions, as string constants whose values equal
 * their own names. VariableType passes DATA_CHOOSER and SUBTYPE to ExtAttrUtils to choose a
 * variable kind.
 */
package com.valdador.pwfl.workflow.variable.type;

public final class ExtAttr {
	
	/**
	 * The private constructor means the class is never instantiated; only the static constants are
	 * used.
	 */
	private ExtAttr() {
	}

	/**
	 * A SUBTYPE value takes precedence over the field's basic XPDL type when VariableType picks a
	 * type.
	 */
	public static final String SUBTYPE = "SUBTYPE";
	public static final String READONLY = "READONLY";
	public static final String REQUIREMENT = "REQUIREMENT";
	public static final String SIZE = "SIZE";

	public static final String MIN_SIZE = "MIN_SIZE";
	public static final String EXTYPE = "EXTYPE";
	
	// DataChooser properties
	public static final String DATA_CHOOSER = "DATA_CHOOSER";
	/**
	 * VariableType checks only whether DATA_CHOOSER is present, not its value.
	 */
	public static final String DATA_CHOOSER_DEFINITION = "DATA_CHOOSER_DEFINITION";
	public static final String VALUES = "VALUES";
	public static final String DC_ALIGN = "DC_ALIGN";

	// Properties for DataType
	public static final String DT_FORMAT = "DT_FORMAT";
	/**
	 * FORMAT and DT_FORMAT are distinct keys with different string values.
	 */
	public static final String FORMAT = "FORMAT";
	public static final String DT_HIDDEN = "DT_HIDDEN";
	public static final String DT_ALLOW_DECIMALS = "DT_ALLOW_DECIMALS";
	public static final String DT_DECIMAL_SEPARATOR = "DT_DECIMAL_SEPARATOR";
	public static final String DT_DECIMAL_PRECISION = "DT_DECIMAL_PRECISION";
	public static final String DECIMAL_PRECISION = "DECIMAL_PRECISION";
	public static final String DT_MENU_DISABLED = "DT_MENU_DISABLED";
	public static final String DT_SORTABLE = "DT_SORTABLE";
	public static final String DT_GROUPABLE = "DT_GROUPABLE";
	public static final String DT_LOCKED = "DT_LOCKED";
	public static final String DT_LOCKABLE = "DT_LOCKABLE";
	public static final String DT_ALIGN = "DT_ALIGN";

	public static final String REG_EXPRESSION = "REG_EXPRESSION";
	public static final String THOUSAND_SEPARATOR = "THOUSAND_SEPARATOR";

}
