package com.valdador.pwfl.search;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.search.results.AdvanceSearchVariableType;
import com.valdador.pwfl.workflow.variable.type.ExtAttr;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.stereotype.Service;

/**
 * The extended type of a variable of a process definition, from its EXTYPE extended attribute;
 * null when the variable has none or one that the search does not know.
 */
@Service
public class AdvanceSearchVariableTypeResolver {

	public AdvanceSearchVariableType resolveVariableExtendedType(String processDefinitionId, String variableId) {
		WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefinitionId);
		DataField dataField = workflowProcess == null ? null : workflowProcess.getDataField(variableId);
		if (dataField == null) {
			return null;
		}
		ExtendedAttributes attributes = dataField.getExtendedAttributes();
		if (!attributes.containsElement(ExtAttr.EXTYPE)) {
			return null;
		}
		String value = attributes.getFirstExtendedAttributeForName(ExtAttr.EXTYPE).getVValue();
		for (AdvanceSearchVariableType type : AdvanceSearchVariableType.values()) {
			if (type.name().equals(value)) {
				return type;
			}
		}
		return null;
	}
}
