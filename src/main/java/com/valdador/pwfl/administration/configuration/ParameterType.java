package com.valdador.pwfl.administration.configuration;

/**
 * The type of a system parameter's value; a password is kept encrypted and a combo box takes one
 * of its listed values.
 */
public enum ParameterType {
    STRING, PASSWORD, BOOLEAN, LONG, DOUBLE, DATE, COMBOBOX
}
