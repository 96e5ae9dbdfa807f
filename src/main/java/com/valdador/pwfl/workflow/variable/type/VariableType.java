/*
 * Maps each workflow variable type to the WorkflowDataColumn that stores its value, and resolves
 * the type of a process DataField from its extended attributes. getVariableType checks the
 * DATA_CHOOSER attribute first, then the SUBTYPE attribute, then the field's basic XPDL type, and
 * matches the result against the constant names. Names that match no constant resolve to UNKNOWN.
 */
package com.valdador.pwfl.workflow.variable.type;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Variable Type.
 */
@AllArgsConstructor
public enum VariableType {
	STRING(WorkflowDataColumn.variablevaluevchar),
	INTEGER(WorkflowDataColumn.variablevaluelong),
	FLOAT(WorkflowDataColumn.variablevaluedbl),
	AMOUNT(WorkflowDataColumn.variablevaluedbl),
	/**
	 * Dates and date-times are kept as text in the varchar column, like the other string-based and
	 * list types.
	 */
	DATE(WorkflowDataColumn.variablevaluevchar),
	DATETIME(WorkflowDataColumn.variablevaluevchar),
    BOOLEAN(WorkflowDataColumn.variablevaluebool),
	TEXTAREA(WorkflowDataColumn.variablevaluevchar),
	CHECKBOX(WorkflowDataColumn.variablevaluevchar),
	RADIOBUTTON(WorkflowDataColumn.variablevaluevchar),
	LISTBOX(WorkflowDataColumn.variablevaluevchar),
	LISTBOX_EDIT(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_FILTER_EDIT(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_EDIT_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_LAZY(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_FILTER_NO_LAZY(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_LAZY_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
	USERLIST(WorkflowDataColumn.variablevaluevchar),
	DATA_CHOOSER(WorkflowDataColumn.variablevaluevchar),
	TEXTAREA_DATA_CHOOSER(WorkflowDataColumn.variablevaluevchar),
	/**
	 * UNKNOWN has a null column, so callers reading getWorkflowDataColumn for it get null.
	 */
	UNKNOWN(null);

	private static final Logger log = LoggerFactory.getLogger(VariableType.class);

	@Getter
	private WorkflowDataColumn workflowDataColumn;

    /**
     * Gets a variable type based on {@link DataField}.
     * @param dataField the process variable
     * @return the variable type
     */
    public static VariableType getVariableType(DataField dataField) {
        ExtendedAttributes extAttrs = dataField.getExtendedAttributes();

        // The data-chooser flag is tested before SUBTYPE, so a field carrying both resolves to a
        // data-chooser type whatever its SUBTYPE says.
        if (ExtAttrUtils.hasExtAttr(extAttrs, ExtAttr.DATA_CHOOSER)) {
            if (isTextAreaSubType(extAttrs)) {
                return TEXTAREA_DATA_CHOOSER;
			} 
                return DATA_CHOOSER;
        }

        // Get variable type
        final ExtendedAttribute subtypeAttr = extAttrs.getFirstExtendedAttributeForName(ExtAttr.SUBTYPE);
        // SUBTYPE overrides the basic type: a STRING field with SUBTYPE "LISTBOX" resolves to
        // LISTBOX.
        String variableType = subtypeAttr != null 
								? subtypeAttr.getVValue()
								: dataField.getDataType().getDataTypes().getBasicType().getType();

        try {
			// valueOf needs an exact, case-sensitive constant name, so "listbox" throws and falls
			// through to UNKNOWN.
			return VariableType.valueOf(variableType);
		} catch (IllegalArgumentException e) {
			log.info("Nieznany typ zmiennej: {}", variableType);
			return VariableType.UNKNOWN;
		}
    }

	/**
	 * Returns true only when SUBTYPE is exactly "TEXTAREA". A missing or empty SUBTYPE gives
	 * false.
	 */
	private static Boolean isTextAreaSubType(ExtendedAttributes extAttrs) {
        String subtype = ExtAttrUtils.getExtAttrValue(extAttrs, ExtAttr.SUBTYPE);
        if (StringUtils.isNotEmpty(subtype)) {
            return subtype.equals("TEXTAREA");
        }
        return false;
    }

}
