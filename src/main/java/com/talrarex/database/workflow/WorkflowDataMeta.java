/*
 * Holds one workflow variable: the id of its definition and its value in one of several typed
 * slots, namely text, double, long, date, and a boolean kept as a String. Getters and setters do
 * no checks, and no setter clears the other slots, so several values can be set at once and
 * readers must know which slot applies.
 */
package com.talrarex.database.workflow;

import java.util.Date;

public class WorkflowDataMeta
{
    /**
     * Fields have package access, so classes in this package can read them directly, while
     * subclasses elsewhere such as ActivityDataMeta must use the getters.
     */
    String variableDefinitionId;
    String variableValueVChar;
    Double variableValueDbl;
    Long variableValueLong;
    Date variableValueDate;
    String variableValueBool;
    
    public String getVariableDefinitionId()
    {
        return variableDefinitionId;
    }

    public String getVariableValueVChar()
    {
        return variableValueVChar;
    }

    public Double getVariableValueDbl()
    {
        return variableValueDbl;
    }

    public Long getVariableValueLong()
    {
        return variableValueLong;
    }

    public Date getVariableValueDate()
    {
        return variableValueDate;
    }

    public String getVariableValueBool()
    {
        return variableValueBool;
    }

    public void setVariableDefinitionId(final String variableDefinitionId)
    {
        this.variableDefinitionId = variableDefinitionId;
    }

    public void setVariableValueVChar(final String variableValueVChar)
    {
        this.variableValueVChar = variableValueVChar;
    }

    public void setVariableValueDbl(final Double variableValueDbl)
    {
        this.variableValueDbl = variableValueDbl;
    }

    public void setVariableValueLong(final Long variableValueLong)
    {
        this.variableValueLong = variableValueLong;
    }

    public void setVariableValueDate(final Date variableValueDate)
    {
        this.variableValueDate = variableValueDate;
    }

    public void setVariableValueBool(final String variableValueBool)
    {
        this.variableValueBool = variableValueBool;
    }
    
    
}
