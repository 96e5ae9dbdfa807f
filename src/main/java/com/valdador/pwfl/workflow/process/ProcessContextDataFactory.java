/*
 * Gathers, for one process instance id, the XPDL package holding its process, its process
 * definition id, and its context converted into workflow variables, and bundles them as
 * ProcessContextData. The package comes from the XpdlPackageManager singleton, while the
 * definition id and the raw context come from ProcessService.
 */
package com.valdador.pwfl.workflow.process;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.beans.ConstructorProperties;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ProcessContextDataFactory {

    private final ProcessService processService;
    private final VariableFactory variableFactory;

    /**
     * Names the constructor parameters so java.beans-aware tools can match them to the
     * processService and variableFactory properties.
     */
    @ConstructorProperties({"processService", "variableFactory"})
    public ProcessContextDataFactory(final ProcessService processService, final VariableFactory variableFactory) {
        this.processService = processService;
        this.variableFactory = variableFactory;
    }

    public ProcessContextData create(String processId) {
        org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance()
                .getPackageByProcessId(processId);
        String processDefinitionId = processService.getProcess(processId).getProcessDefinition()
                .getProcessDefinitionId();
        Map<String, Object> processContext = processService.getProcessContext(processId);
        // Converts the raw context map into named variables; the same processId keys the package,
        // process and context lookups above.
        Map<String, Variable> variables = variableFactory.createVariables(processId, null, processContext, false);
        return new ProcessContextData(processPackage, processDefinitionId, variables);
    }

}
