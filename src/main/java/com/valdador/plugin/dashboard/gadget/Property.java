package com.valdador.plugin.dashboard.gadget;

/**
 * A setting of a gadget: its value, kept as text, and whether the user may change it.
 */
public interface Property<T> {

    String getName();

    String getType();

    T getValue();

    void setValue(T value);

    String getRawValue();

    void setRawValue(String rawValue);

    boolean isEditable();

    void setEditable(boolean editable);

    Property<T> copy();
}
