package com.valdador.pwfl.workflow.variable.type;

/**
 * Extended Attributes
 */
final public class ExtAttr {

    /**
     * Variable SubType
     */
    public static final String SUBTYPE = "SUBTYPE"; 
     /**
     * Variable is readonly (cannot be overriden by form)
     */
    public static final String READONLY = "READONLY";  
    /**
     * Possible values of requirement: MANDATORY, OPTIONAL
     */
    public static final String REQUIREMENT = "REQUIREMENT"; 
    /**
     * Size of given variable
     */
    public static final String SIZE = "SIZE"; 
     /**
     * Minimum size of given variable
     */
    public static final String MIN_SIZE = "MIN_SIZE"; 
    /**
     * Extended data type
     */
    public static final String EXTYPE = "EXTYPE";  
    /**
     * Indicates if a variable is a data chooser
     */
    public static final String DATA_CHOOSER = "DATA_CHOOSER"; 
    /** 
     * Data chooser definition in JSON format
     */
    public static final String DATA_CHOOSER_DEFINITION = "DATA_CHOOSER_DEFINITION"; 
     /** 
     * List of values that allow you to create a constant
     * list of possible values for listbox
     */
    public static final String VALUES = "VALUES"; 
    /**
     * Every value here equals its constant's name and is matched exactly against extended
     * attribute names, so changing a value stops existing definitions from being found.
     */
    public static final String DC_ALIGN = "DC_ALIGN"; 
    /**
     * Format of displayed number
     */
    public static final String DT_FORMAT = "DT_FORMAT";
    /**
     * Format of displayed number
     */
    public static final String FORMAT = "FORMAT";
    /**
     * Hidden column in table or describing whether it is visible
     */
    public static final String DT_HIDDEN = "DT_HIDDEN"; 
    /**
     * Allow decimal numbers in data grid
     */
    public static final String DT_ALLOW_DECIMALS = "DT_ALLOW_DECIMALS"; 
     /**
     * Decimal separator in data grid
     */
    public static final String DT_DECIMAL_SEPARATOR = "DT_DECIMAL_SEPARATOR"; 
    /**
     * Decimal precision in data grid
     */
    public static final String DT_DECIMAL_PRECISION = "DT_DECIMAL_PRECISION"; 
    /**
     * Decimal precision
     */
    public static final String DECIMAL_PRECISION = "DECIMAL_PRECISION"; 
    /**
     * Menu in data grid
     */
    public static final String DT_MENU_DISABLED = "DT_MENU_DISABLED"; 
    /**
     * Disable sorting in data grid
     */
    public static final String DT_SORTABLE = "DT_SORTABLE"; 
    /**
     * Disable groupable in data grid
     */
    public static final String DT_GROUPABLE = "DT_GROUPABLE"; 
    /**
     * Disable lockable in data grid
     */
    public static final String DT_LOCKABLE = "DT_LOCKABLE"; 
    /**
     * Alignment in data grid
     */
    public static final String DT_ALIGN = "DT_ALIGN"; 
    /**
     * Regular expression for string variable
     */
    public static final String REG_EXPRESSION = "REG_EXPRESSION";
    /**
     * Using a thousand separator
     */
    public static final String THOUSAND_SEPARATOR = "THOUSAND_SEPARATOR";
    /**
     * Variable is array or list
     */
    public static final String ARRAY = "ARRAY";
    /**
     * The private constructor and the final class keep this a holder of attribute names only.
     * ARRAY has the same value as VariableSetsDiscoverer.ARRAY_ATTR, so the two must change
     * together.
     */
    private ExtAttr() {
    }
    
}
