package com.valdador.pwfl.indexer.workflow.variable.definition;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.variable.type.VariableType;
import com.valdador.pwfl.xpdl.packages.VariableDefinitionValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.stereotype.Component;

/**
 * The variables of a process definition in one version of its package: each data field with its
 * type, and whether it is an array (its ARRAY attribute reads true). A package version does not
 * change, so each is read once.
 */
@Component
public class VariableDefinitionsResolver {

    private final Map<String, List<VariableDefinitionValue>> definitions = new ConcurrentHashMap<>();

    public List<VariableDefinitionValue> getDefinitions(String packageId, Long packageVersion, String processDefinitionId) {
        return definitions.computeIfAbsent(packageId + "/" + packageVersion + "/" + processDefinitionId, key -> {
            WorkflowProcess process = XpdlPackageManager.getInstance().getPackage(packageId, packageVersion.toString())
                    .getWorkflowProcess(processDefinitionId);
            List<VariableDefinitionValue> values = new ArrayList<>();
            for (Object variable : process.getAllVariables().values()) {
                if (variable instanceof DataField dataField) {
                    ExtendedAttribute array = dataField.getExtendedAttributes().getFirstExtendedAttributeForName("ARRAY");
                    values.add(new VariableDefinitionValue(dataField.getId(), VariableType.getVariableType(dataField),
                            array != null && Boolean.parseBoolean(array.getVValue())));
                }
            }
            return values;
        });
    }
}
