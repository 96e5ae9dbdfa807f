package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import lombok.Getter;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * A process's XPDL package, its definition id and its variables by id.
 */
@Getter
public class ProcessContextData {

    private final Package processPackage;
    private final String processDefinitionId;
    private final Map<String, Variable> variables;

    public ProcessContextData(Package processPackage, String processDefinitionId, Map<String, Variable> variables) {
        this.processPackage = processPackage;
        this.processDefinitionId = processDefinitionId;
        this.variables = variables;
    }

    /**
     * The data field of this id in the process definition, else in its package.
     */
    public DataField getDataField(String id) {
        return processPackage.getWorkflowProcess(processDefinitionId).getDataField(id);
    }
}
