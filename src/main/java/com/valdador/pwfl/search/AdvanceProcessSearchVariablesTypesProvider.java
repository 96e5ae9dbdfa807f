/*
 * Builds type information for advanced search variables. It first records each form's declared
 * type as its subtype, then forces three fixed selector names to LISTBOX. If a procDefId variable
 * resolves to a workflow process, each variable matching a data field of that process gets its
 * basic type, subtype and extended type from the field's definition and extended attributes. The
 * three maps are returned together in AdvanceProcessSearchVariablesTypes.
 */
package com.valdador.pwfl.search;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.SharkFunctions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.stereotype.Service;

@Service
public class AdvanceProcessSearchVariablesTypesProvider {

    public AdvanceProcessSearchVariablesTypes getTypesForAdvanceSearchVariables(List<AdvanceVariableForm> advanceSearchVariables) {
        Map<String, String> extendedTypeVariables = new HashMap<>();
        Map<String, String> variablesTypes = new HashMap<>();
        Map<String, String> variablesSubTypes = new HashMap<>();
        // Null forms are skipped. When two forms share a name, the later one overwrites the
        // earlier, because HashMap.put replaces the value.
        advanceSearchVariables.stream()
                .filter(Objects::nonNull)
                .forEach(advanceVariableForm ->
                        variablesSubTypes.put(advanceVariableForm.getName(), advanceVariableForm.getType()));

        // These entries come after the form loop, so they win over form-declared types. A data
        // field of the same name in the loop below can still replace them.
        variablesSubTypes.put("procStateSelect", "LISTBOX");
        variablesSubTypes.put("taskStateSelect", "LISTBOX");
        variablesSubTypes.put("processType", "LISTBOX");
        // The name match ignores case, and any form with a non-null value is used. If the lookup
        // returns null, Optional.map yields empty and wp stays null.
        WorkflowProcess wp = advanceSearchVariables.stream()
                .filter(Objects::nonNull)
                .filter(variable -> StringUtils.equalsIgnoreCase(variable.getName(), "procDefId"))
                .map(AdvanceVariableForm::getValue)
                .filter(Objects::nonNull)
                .findAny()
                .map(SharkFunctions::getWorkflowProcessByDefId)
                .orElse(null);
        // Without a process, variablesTypes and extendedTypeVariables stay empty and subtypes keep
        // the form-declared types.
        if (wp != null) {
            for (AdvanceVariableForm searchVariable : advanceSearchVariables) {
                if (searchVariable == null) {
                    continue;
                }
                String sVariableName = searchVariable.getName();
                // The subtype starts empty, so a matched field with no SUBTYPE attribute replaces
                // the form's type with "".
                String variableSubType = "";
                if (sVariableName == null) {
                    // A variable without a name is skipped.
                    continue;
                }
                // Variables without a matching data field keep their form-declared subtype.
                DataField dataField = wp.getDataField(sVariableName);
                if (dataField != null) {
                    ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
                    DataType dtType = dataField.getDataType();
                    // The basic type is read from the data field's declared data type.
                    String variableType = dtType.getDataTypes().getBasicType().getType();
                    variablesTypes.put(sVariableName, variableType);
                    if (variableExtendedAttributes.containsElement("SUBTYPE")) {
                        ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
                        variableSubType = ea.getVValue();
                    }
                    if (variableExtendedAttributes.containsElement("EXTYPE")) {
                        ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("EXTYPE");
                        extendedTypeVariables.put(sVariableName, ea.getVValue());
                    }
                    if (variableExtendedAttributes.containsElement("VALUES")) {
                        ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
                        String sValues = ea.getVValue();
                        // values given as a whole <...> expression do not keep the subtype
                        if (sValues.indexOf('<') == 0 && sValues.indexOf('>') == sValues.length() - 1) {
                            variableSubType = "";
                        }
                    }
                    // Written even when empty, which overwrites any earlier form or LISTBOX entry
                    // for this name.
                    variablesSubTypes.put(sVariableName, variableSubType);
                }
            }
        }
        return AdvanceProcessSearchVariablesTypes.builder()
                .variablesTypes(variablesTypes)
                .variablesSubTypes(variablesSubTypes)
                .extendedTypeVariables(extendedTypeVariables)
                .build();
    }

}
