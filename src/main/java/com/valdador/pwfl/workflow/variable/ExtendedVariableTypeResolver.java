package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.workflow.variable.type.ExtAttr;
import com.valdador.pwfl.workflow.variable.type.ExtendedVariableType;
import com.valdador.pwfl.workflow.variable.type.VariableType;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.springframework.stereotype.Component;

/**
 * Reads a data field's form type and its ARRAY extended attribute.
 */
@Component
public class ExtendedVariableTypeResolver {

	/** Null where the process definition holds no such data field. */
	public ExtendedVariableType resolveExtendedVariableType(DataField dataField) {
		if (dataField == null) {
			return null;
		}
		ExtendedAttribute array = dataField.getExtendedAttributes().getFirstExtendedAttributeForName(ExtAttr.ARRAY);
		return new ExtendedVariableType(VariableType.getVariableType(dataField),
				array != null && Boolean.parseBoolean(array.getVValue()));
	}
}
