/*
 * A gadget property held as one mutable String, so its typed value and its raw text are the same
 * thing. Name and type are fixed when it is built.
 */
package com.valdador.plugin.dashboard.gadget.xml;

import com.valdador.plugin.dashboard.gadget.Property;

/**
 * A property of a gadget as its XML file declares it: a text value and whether the user may change
 * it.
 */
public class GadgetXmlProperty implements Property<String> {

    private final String name;
    private final String type;
    /**
     * The one field behind both getValue and getRawValue; setValue and setRawValue write the same
     * field.
     */
    private String value;
    private boolean editable;

    public GadgetXmlProperty(String name, String type, String value, boolean editable) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.editable = editable;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRawValue() {
        return value;
    }

    /**
     * No conversion takes place, because the property's type is String.
     */
    public void setRawValue(String rawValue) {
        this.value = rawValue;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * The copy starts with the current value and editable flag and changes apart from the original
     * afterwards, since String values cannot be altered in place.
     */
    public Property<String> copy() {
        return new GadgetXmlProperty(name, type, value, editable);
    }
}
