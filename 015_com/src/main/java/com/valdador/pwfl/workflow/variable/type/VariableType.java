/*
 * Decides which kind of workflow variable an XPDL data field holds, and ties each kind to the
 * column that stores its value. getVariableType checks for a data chooser attribute first. Failing
 * that, it uses the SUBTYPE attribute, or the field's basic type when no SUBTYPE exists. It
 * matches the result to a constant by exact name, and any name without a match becomes UNKNOWN.
 */
package com.valdador.pwfl.workflow.variable.type;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

@AllArgsConstructor
@Slf4j
public enum VariableType {

    STRING(WorkflowDataColumn.variablevaluevchar),
    INTEGER(WorkflowDataColumn.variablevaluelong),
    FLOAT(WorkflowDataColumn.variablevaluedbl),
    AMOUNT(WorkflowDataColumn.variablevaluedbl),
    /**
     * DATE and DATETIME map to the text column, so they are bound as plain strings rather than
     * through the date column.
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
     * UNKNOWN has a null column, so getWorkflowDataColumn returns null for it.
     */
    UNKNOWN(null);

    public static VariableType getVariableType(DataField dataField) {
        ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
        // The data chooser check runs before SUBTYPE, so a field with both yields one of the two
        // chooser kinds.
        if (ExtAttrUtils.hasExtAttr(extAttrs, ExtAttr.DATA_CHOOSER)) {
            if (isTextAreaSubType(extAttrs)) {
                return TEXTAREA_DATA_CHOOSER;
            } else {
                return DATA_CHOOSER;
            }
        }
        ExtendedAttribute subtypeAttr = extAttrs.getFirstExtendedAttributeForName(ExtAttr.SUBTYPE);
        // With SUBTYPE "LISTBOX" on a field of basic type STRING, the name becomes "LISTBOX" and
        // the result is LISTBOX.
        String variableType = subtypeAttr != null ? subtypeAttr.getVValue() : dataField.getDataType().getDataTypes().getBasicType().getType();
        try {
            // valueOf needs an exact, case-sensitive match, so "listbox" falls through to UNKNOWN.
            return VariableType.valueOf(variableType);
        } catch (IllegalArgumentException e) {
            // Unrecognised names are only logged at info level, and the caller receives UNKNOWN.
            log.info("Nieznany typ zmiennej: {}", variableType);
        }
        return UNKNOWN;
    }

    /**
     * Returns true only for a SUBTYPE exactly equal to "TEXTAREA"; an empty or null value gives
     * false.
     */
    private static Boolean isTextAreaSubType(ExtendedAttributes extAttrs) {
        String subtype = ExtAttrUtils.getExtAttrValue(extAttrs, ExtAttr.SUBTYPE);
        if (StringUtils.isNotEmpty(subtype)) {
            return subtype.equals("TEXTAREA");
        }
        return Boolean.FALSE;
    }

    @Getter
    private WorkflowDataColumn workflowDataColumn;

}
