/*
 * Binds a variable's string value to a named parameter of a Hibernate SQLQuery, converted to the
 * type of the workflow data column. Each constant also reads that column's stored value back from
 * a WorkflowDataMeta entity. Callers pick a constant, usually through VariableType, then call
 * format for writing or getValueFromMeta for reading.
 */
package com.valdador.pwfl.workflow.variable.type;

import com.talrarex.database.workflow.WorkflowDataMeta;
import com.valdador.pwfl.workflow.variable.type.util.TripleConsumer;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.hibernate.SQLQuery;

/**
 * Workflow data column
 */
@AllArgsConstructor
public enum WorkflowDataColumn {
    /**
     * Only the varchar column is created with canBeReplaced true.
     */
    variablevaluevchar(
            (query, parameterName, variableValue) ->
                    query.setString(parameterName, variableValue),
            true) {
        @Override
        public Object getValueFromMeta(WorkflowDataMeta entity) {
            return entity.getVariableValueVChar();
        }
    },
    variablevaluedbl(
            (query, parameterName, variableValue) ->
                    query.setDouble(parameterName, Double.parseDouble(variableValue))
            , false) {
        @Override
        public Object getValueFromMeta(WorkflowDataMeta entity) {
            return entity.getVariableValueDbl();
        }
    },
    variablevaluelong(
            (query, parameterName, variableValue) ->
                    query.setLong(parameterName, Long.parseLong(variableValue))
            , false) {
        @Override
        public Object getValueFromMeta(WorkflowDataMeta entity) {
            return entity.getVariableValueLong();
        }
    },
    variablevaluebool(
            (query, parameterName, variableValue) -> {
                // parseBoolean gives true only for "true" in any letter case. Any other text,
                // including null, is stored as "0".
                boolean booleanValue = Boolean.parseBoolean(variableValue);
                query.setString(parameterName, booleanValue ? "1" : "0");
            }, false) {
        @Override
        public Object getValueFromMeta(WorkflowDataMeta entity) {
            return entity.getVariableValueBool();
        }
    },
    variavlevaluedate(
            (query, parameterName, variableValue) -> {
                try {
                    // The pattern expects space-separated year, month and day, then a time. A new
                    // formatter is built on each call, so no SimpleDateFormat instance is shared
                    // between threads.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
                    query.setDate(parameterName, dateFormat.parse(variableValue));
                } catch (ParseException ex) {
                    // A parse failure is rethrown unchecked, because the TripleConsumer lambda
                    // cannot throw ParseException.
                    throw new IllegalArgumentException(ex);
                }
            }, false) {
        @Override
        public Object getValueFromMeta(WorkflowDataMeta entity) {
            return entity.getVariableValueDate();
        }
    };
    private TripleConsumer<SQLQuery, String, String> formatter;
    @Getter
    private Boolean canBeReplaced;

    /**
     * Delegates to the constant's formatter, so conversion exceptions reach the caller unchanged.
     */
    public void format(SQLQuery query, String parameterName, String value) {
        formatter.accept(query, parameterName, value);
    }

    /**
     * Gets value from workflow data table.
     *
     * @param entity workflow data entity
     * @return value
     */
    public abstract Object getValueFromMeta(WorkflowDataMeta entity);
}
