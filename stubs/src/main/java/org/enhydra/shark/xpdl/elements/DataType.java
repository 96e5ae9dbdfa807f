package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;

/** Stand-in for the workflow engine: the data type of an XPDL data field or formal parameter. */
public class DataType extends XMLElement {

    public DataType() {
        super("DataType");
    }

    /** The Java class that holds a value of the basic type. */
    public String getJavaType() {
        switch (getDataTypes().getBasicType().getType()) {
            case "INTEGER":
                return "java.lang.Long";
            case "FLOAT":
                return "java.lang.Double";
            case "BOOLEAN":
                return "java.lang.Boolean";
            case "DATETIME":
                return "java.util.Date";
            case "STRING":
                return "java.lang.String";
            default:
                return "java.lang.Object";
        }
    }

    public DataTypes getDataTypes() {
        return new DataTypes(this);
    }
}
