/*
 * Binds a workflow variable's string value to a named parameter of a Hibernate SQLQuery. Each
 * constant converts the string to its own storage type and also carries a canBeReplaced flag.
 */
package com.valdador.pwfl.workflow.variable.type;

import com.valdador.pwfl.workflow.variable.type.util.TripleConsumer;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.hibernate.SQLQuery;

@AllArgsConstructor
public enum WorkflowDataColumn {

    /**
     * This is the only constant with canBeReplaced set to true; it binds the text unchanged.
     */
    variablevaluevchar((query, parameterName, variableValue) -> query.setString(parameterName, variableValue), true),
    /**
     * Double.parseDouble throws NumberFormatException on text such as "1,5".
     */
    variablevaluedbl((query, parameterName, variableValue) -> query.setDouble(parameterName, Double.parseDouble(variableValue)), false),
    /**
     * Text such as "3.0" makes Long.parseLong throw.
     */
    variablevaluelong((query, parameterName, variableValue) -> query.setLong(parameterName, Long.parseLong(variableValue)), false),
    variablevaluebool((query, parameterName, variableValue) -> {
        // parseBoolean is true only for "true" in any case, so "yes" or null is stored as "0".
        Boolean value = Boolean.parseBoolean(variableValue);
        query.setString(parameterName, value ? "1" : "0");
    }, false),
    variavlevaluedate((query, parameterName, variableValue) -> {
        try {
            // Expects year, month and day separated by spaces, then the time; a ParseException is
            // rethrown as IllegalArgumentException.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
            query.setDate(parameterName, formatter.parse(variableValue));
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }, false);

    public void format(SQLQuery query, String parameterName, String variableValue) {
        // Delegates to the lambda given to this constant.
        formatter.accept(query, parameterName, variableValue);
    }

    private TripleConsumer<SQLQuery, String, String> formatter;

    @Getter
    private Boolean canBeReplaced;

}
