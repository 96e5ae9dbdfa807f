/*
 * Struts form bean naming a variable, its information type, and the process definition and package
 * it belongs to, with plain accessors only.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

public class VariableAssignmentForm extends ActionForm {
    /**
     * ActionForm is Serializable, and a fixed id keeps stored instances, such as session-scoped
     * forms, readable after the class is recompiled with changed members.
     */
    private static final long serialVersionUID = 7583647579274816866L;

    private String variableName;
    private String informationType;
    private String processDefId;
    private String processPackageId;

    public String getVariableName() {
        return variableName;
    }

    public String getInformationType() {
        return informationType;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public String getProcessPackageId() {
        return processPackageId;
    }

    public void setVariableName(final String variableName) {
        this.variableName = variableName;
    }

    public void setInformationType(final String informationType) {
        this.informationType = informationType;
    }

    public void setProcessDefId(final String processDefId) {
        this.processDefId = processDefId;
    }

    public void setProcessPackageId(final String processPackageId) {
        this.processPackageId = processPackageId;
    }
}
