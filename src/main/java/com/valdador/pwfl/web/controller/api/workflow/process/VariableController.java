/*
 * Lists the variables of one process definition as search-form definitions, running inside a Shark
 * transaction from TransactionWrapper. Each key of the process's variables map is turned into a
 * DTO with its id, basic type, optional subtype, combo values and a localized name; keys with no
 * data field map to null and are dropped. Combo extraction runs after subtype extraction because
 * it can clear the subtype again.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("processes/variables")
public class VariableController {
    
    @Autowired
    private TransactionWrapper transactionWrapper;
    
    @RequestMapping("{processDefId}")
    @ResponseBody
    public List<SearchFormVariableDefinitionDto> getVariablesForProcessDefinition(@PathVariable String processDefId) {
        return transactionWrapper.doInSharkTransaction(transaction -> {
            // The workflow process is resolved inside the transaction lambda so every XPDL read
            // happens within it.
            WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);
            // the variables map is raw, so the collected stream needs a cast
            List<SearchFormVariableDefinitionDto> variables = (List)
                workflowProcess.getAllVariables()
                    .keySet()
                    .stream()
                    .map(key -> toVariableDefinitionDto(workflowProcess, processDefId, (String) key))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            return variables;
        });
    }

    /**
     * Returns Object so it fits the raw-typed stream; null when the key has no data field in this
     * process.
     */
    private Object toVariableDefinitionDto(WorkflowProcess workflowProcess, String processDefinitionId, String rawVariableName) {
        DataField dataField = workflowProcess.getDataField(rawVariableName);
        if(dataField != null) {
            SearchFormVariableDefinitionDto variableDefinitionDto = new SearchFormVariableDefinitionDto();
            variableDefinitionDto.setId(dataField.getId());

            DataType dataType = dataField.getDataType();
            // The raw type is the name of the data field's basic type.
            variableDefinitionDto.setRawType(dataType.getDataTypes().getBasicType().getType());

            ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
            extractSubtype(variableDefinitionDto, variableExtendedAttributes);
            // Must run after extractSubtype, because a bracket-wrapped VALUES attribute resets the
            // subtype to null.
            extractComboValues(variableDefinitionDto, variableExtendedAttributes);
            extractName(variableDefinitionDto, processDefinitionId, rawVariableName);

            return variableDefinitionDto;
        }
        return null;
    }

    private void extractSubtype(SearchFormVariableDefinitionDto variableDefinitionDto,
                                ExtendedAttributes variableExtendedAttributes) {
        // Only the first SUBTYPE attribute is used; without one the subtype stays unset.
        if(variableExtendedAttributes.containsElement("SUBTYPE")) {
            ExtendedAttribute attribute = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
            variableDefinitionDto.setRawSubType(attribute.getVValue());
        }
    }

    private void extractComboValues(SearchFormVariableDefinitionDto variableDefinitionDto,
                                    ExtendedAttributes variableExtendedAttributes) {
        if(variableExtendedAttributes.containsElement("VALUES")) {
            ExtendedAttribute attribute = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
            String values = attribute.getVValue();

            // Each single quote gets a backslash before it and lines split on "\n", so "it's\nok"
            // gives the values "it\'s" and "ok".
            String[] valuesArray = values.replaceAll("'", "\\\\'").split("\n");
            variableDefinitionDto.setComboValues(Arrays.asList(valuesArray));
            variableDefinitionDto.setIsComboType(true);

            // values wrapped in angle brackets are not a plain combo list
            if(values.indexOf('<') == 0 && values.indexOf('>') == (values.length() - 1)) {
                variableDefinitionDto.setIsComboType(false);
                variableDefinitionDto.setRawSubType(null);
            }
        }
    }

    private void extractName(SearchFormVariableDefinitionDto variableDefinitionDto,
            String processDefinitionId, String rawVariableName) {
        // The name is translated for the current request locale held by LocaleContextHolder.
        I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
        String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);
        // The key is built from package, process definition and data field ids, with the package
        // id looked up from the process definition id.
        String name = xpdl.getString(XpdlKey.forPackage(packageId)
            .forProcess(processDefinitionId)
            .forDataField(rawVariableName).getKey());
        variableDefinitionDto.setName(name);
    }
    
}
