/*
 * Turns one workflow data field into a column description for a variable-set grid. build reads the
 * field's extended attributes and a per-variable DtConf map to decide visibility, read-only state,
 * header text, alignment, width, and date and number formatting. When the grid is editable and the
 * column is not read-only, it also picks a cell editor from the injected field builders by
 * variable type. The DT_CONF.GetLocalValue property is read once at construction and defaults to
 * true. It controls how a DtConf entry combines with the attributes: when true the entry overrides
 * them, and when false either source can set a flag.
 */
package com.valdador.pwfl.form.component.gadget.variableset.builder;

import com.valdador.pwfl.form.component.field.Field;
import com.valdador.pwfl.form.component.field.ListBox;
import com.valdador.pwfl.form.component.field.builder.AmountFieldBuilder;
import com.valdador.pwfl.form.component.field.builder.DataChooserBuilder;
import com.valdador.pwfl.form.component.field.builder.DateFieldBuilder;
import com.valdador.pwfl.form.component.field.builder.ListBoxBuilder;
import com.valdador.pwfl.form.component.field.builder.OrgStructureListBuilder;
import com.valdador.pwfl.form.component.field.builder.TextAreaBuilder;
import com.valdador.pwfl.form.component.field.builder.TextFieldBuilder;
import com.valdador.pwfl.form.component.gadget.variableset.VariableSetColumn;
import com.valdador.pwfl.form.constant.FormBuilderConstants;
import com.valdador.pwfl.form.constant.VariableSetDefaults;
import com.valdador.pwfl.form.constant.WidthAndHeight;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.stereotype.Builder;
import com.valdador.pwfl.form.util.ExtAttrUtils;
import com.valdador.pwfl.form.util.enumeration.ColumnAlignment;
import com.valdador.pwfl.form.util.enumeration.DtConfType;
import com.valdador.pwfl.form.util.enumeration.OrgStructureListType;
import com.valdador.pwfl.form.util.enumeration.VariableType;
import com.valdador.pwfl.form.util.object.ActivityInfo;
import com.valdador.pwfl.form.util.object.DtConf;
import com.valdador.pwfl.tenancy.SharkProperties;

import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builder for VariableSetColumn
 * 
 */
@Builder("variableSetColumnBuilder")
public class VariableSetColumnBuilderImpl implements VariableSetColumnBuilder {

    @Autowired
    private TextFieldBuilder textFieldBuilder;
    @Autowired
    private AmountFieldBuilder amountFieldBuilder;
    @Autowired
    private DateFieldBuilder dateFieldBuilder;
    @Autowired
    private TextAreaBuilder textAreaBuilder;
    @Autowired
    private ListBoxBuilder listBoxBuilder;
    @Autowired
    private OrgStructureListBuilder orgStructureListBuilder;
    @Autowired
    private DataChooserBuilder dataChooserBuilder;
    @Autowired
    private FormTranslator formTranslator;
    /**
     * Boolean.parseBoolean is case-insensitive, so any value but "true" (or "TRUE") turns this
     * off. When on, it also decides whether read-only state is copied onto a built editor.
     */
    private boolean getLocalDTConfValue;
    
    public VariableSetColumnBuilderImpl() {
    	this.getLocalDTConfValue = Boolean.parseBoolean(SharkProperties.getProperties().getProperty("DT_CONF.GetLocalValue", "true"));
    }

    public VariableSetColumn build(ActivityInfo activityInfo, DataField dataField, Map<String, DtConf> dtConfColumns,
            boolean editable) {
        String variableId = dataField.getId();
        ExtendedAttributes extAttrs = dataField.getExtendedAttributes();

        // Both flags are computed up front because hidden also sets hideable, and readOnly decides
        // whether an editor is built at all.
        boolean hidden = buildHidden(extAttrs, dtConfColumns, variableId);
        boolean readOnly = buildReadOnly(extAttrs, dtConfColumns, variableId);

        String variableName = buildVariableName(activityInfo, dataField);
        String variableDescription = buildDescription(activityInfo, dataField);

        VariableSetColumn column = new VariableSetColumn();
        column.setId(buildId(variableId));
        column.setCls("valdador-form-variableset-header");
        column.setDataIndex(variableId);

        column.setMenuDisabled(buildMenuDisabled(extAttrs));
        column.setSortable(buildSortable(extAttrs));
        // Flex is the default sizing and is cleared further down when a fixed SIZE attribute is
        // present.
        column.setFlex(WidthAndHeight.FULL_FLEX);
        column.setAlign(buildAlign(dataField));

        column.setDescription(variableDescription);
        column.setText(buildText(activityInfo, dataField, variableName, variableDescription));

        column.setHidden(hidden);
        // hideable is always the inverse of hidden.
        column.setHideable(!hidden);
        column.setGroupable(buildGroupable(extAttrs));
        column.setLocked(buildLocked(extAttrs));
        column.setLockable(buildLockable(extAttrs));

        // DateColumn
        column.setDateFormat(buildDateFormat(extAttrs));

        // FloatColumn
        column.setFloatFormat(buildFloatFormat(extAttrs));
        column.setDecimalSeparator(buildDecimalSeparator(activityInfo, extAttrs));
        // Date format and float format both read the same DT_FORMAT attribute; only date columns
        // get a "Y-m-d" default.
        column.setDecimalPrecision(buildDecimalPrecision(extAttrs));
        column.setThousandSeparator(buildThousandSeparator(activityInfo, extAttrs));

        column.setIsDateColumn(buildIsDateColumn(dataField));
        column.setIsFloatColumn(buildIsFloatColumn(dataField));

        column.setVariableName(variableName);

        // A SIZE attribute switches the column from flex to a fixed width. A non-numeric value
        // makes Integer.valueOf throw NumberFormatException.
        if (ExtAttrUtils.hasExtAttr(extAttrs, "SIZE")) {
            column.setWidth(Integer.valueOf(ExtAttrUtils.getExtAttrValue(extAttrs, "SIZE")));
            column.setFlex(null);
        }
        if (ExtAttrUtils.hasExtAttr(extAttrs, "MIN_SIZE")) {
            column.setMinWidth(Integer.valueOf(ExtAttrUtils.getExtAttrValue(extAttrs, "MIN_SIZE")));
        }
        // No editor is attached for non-editable grids or read-only columns.
        if (shouldBuildEditor(editable, readOnly)) {
            Field editor = buildEditor(activityInfo, dataField);
            // buildEditor returns null for types it does not handle. Inside this branch readOnly
            // is always false, so the editor gets setReadOnly(false) and a null tab index.
            if(editor != null && this.getLocalDTConfValue) {
            	editor.setReadOnly(readOnly);
            	editor.setTabIndex(readOnly ? FormBuilderConstants.READ_ONLY_TAB_INDEX : null);
            }
            
            column.setEditor(editor);
        }
        return column;
    }

    /**
     * In local mode a DtConf entry for the variable decides alone. For example, an entry
     * {DT_HIDDEN, false} with attribute DT_HIDDEN=TRUE gives false. An entry of type READONLY also
     * counts as not hidden and so masks the attribute. Otherwise the attribute or a DT_HIDDEN
     * entry with value true is enough.
     */
    private Boolean buildHidden(ExtendedAttributes extAttrs, Map<String, DtConf> dtConfColumns, String variableId) {
    	if(this.getLocalDTConfValue) {
	        if (dtConfColumns.containsKey(variableId)) {
	            return isColumnDtConfHidden(dtConfColumns, variableId);
	        }
	        
	        return ExtAttrUtils.hasExtAttr(extAttrs, "DT_HIDDEN", "TRUE");
    	}

        return ExtAttrUtils.hasExtAttr(extAttrs, "DT_HIDDEN", "TRUE")
                ||
                (dtConfColumns.containsKey(variableId) && isColumnDtConfHidden(dtConfColumns, variableId));
    }

    /**
     * Same precedence as buildHidden. In local mode an entry {READONLY, false} makes the column
     * editable even when READONLY=TRUE is set. Otherwise either source can make it read-only.
     */
    private Boolean buildReadOnly(ExtendedAttributes extAttrs, Map<String, DtConf> dtConfColumns, String variableId) {
    	if(this.getLocalDTConfValue) {
	        if (dtConfColumns.containsKey(variableId)) {
	            return isColumnDtConfReadonly(dtConfColumns, variableId);
	        }
	        
	        return ExtAttrUtils.hasExtAttr(extAttrs, "READONLY", "TRUE");
    	}

        return ExtAttrUtils.hasExtAttr(extAttrs, "READONLY", "TRUE")
                ||
                (dtConfColumns.containsKey(variableId) && isColumnDtConfReadonly(dtConfColumns, variableId));
    }

    private String buildVariableName(ActivityInfo activityInfo, DataField dataField) {
        return formTranslator.translateVariableName(activityInfo, dataField);
    }

    private String buildId(String variableId) {
        return "variable_set_column_" + variableId; //$NON-NLS-1$
    }

    /**
     * An explicit attribute is parsed with BooleanUtils.toBoolean, which gives true only for
     * "true", "yes" or "on" (any case) and false for anything else. The shared default is used
     * only when the attribute is absent. Sortable, groupable, locked and lockable follow the same
     * pattern.
     */
    private Boolean buildMenuDisabled(ExtendedAttributes extAttrs) {
        if (ExtAttrUtils.hasExtAttr(extAttrs, "DT_MENU_DISABLED")) {
            return BooleanUtils.toBoolean(ExtAttrUtils.getExtAttrValue(extAttrs, "DT_MENU_DISABLED"));
        } else {
            return VariableSetDefaults.MENU_DISABLED;
        }
    }

    private Boolean buildSortable(ExtendedAttributes extAttrs) {
        if (ExtAttrUtils.hasExtAttr(extAttrs, "DT_SORTABLE")) {
            return BooleanUtils.toBoolean(ExtAttrUtils.getExtAttrValue(extAttrs, "DT_SORTABLE"));
        } else {
            return VariableSetDefaults.SORTABLE;
        }
    }

    /**
     * An explicit DT_ALIGN wins. Otherwise INTEGER, FLOAT and AMOUNT variables get the numeric
     * alignment and every other type gets the general one.
     */
    private ColumnAlignment buildAlign(DataField dataField) {
        ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
        if (ExtAttrUtils.hasExtAttr(extAttrs, "DT_ALIGN")) {
            return ColumnAlignment.getByName(ExtAttrUtils.getExtAttrValue(extAttrs, "DT_ALIGN"));
        }
        switch (VariableType.getVariableType(dataField)) {
        case INTEGER:
        case FLOAT:
        case AMOUNT:
            return VariableSetDefaults.NUMERIC_COLUMN_ALIGN;
        default:
            return VariableSetDefaults.COLUMN_ALIGN;
        }
    }

    private String buildDescription(ActivityInfo activityInfo, DataField dataField) {
        String description = formTranslator.translateVariableDescription(activityInfo, dataField);
        // A blank description becomes null, so buildText adds no tooltip icon for it.
        if (StringUtils.isBlank(description)) {
            return null;
        }
        // The regex \n matches real newline characters, turning multi-line descriptions into HTML
        // line breaks.
        return description.replaceAll("\\n", "<br>");
    }

    /**
     * For example, name "Amount" with a description and REQUIREMENT=YES gives "Amount <img
     * src='pages/images/tooltip.png' width='Wpx' height='Hpx'/> <span
     * class='valdador-form-required-field-label'>*</span>", where W and H are the tooltip size
     * constants. The name is appended as is, and a null name appends the text "null".
     */
    private String buildText(ActivityInfo activityInfo, DataField dataField, String variableName,
            String variableDescription) {
        final StringBuffer text = new StringBuffer();
        text.append(variableName);
        if (StringUtils.isNotBlank(variableDescription)) {
            text.append(" ");
            text.append("<img src='"); //$NON-NLS-1$
            text.append("pages/images/tooltip.png");
            text.append("' width='"); //$NON-NLS-1$
            text.append(WidthAndHeight.VARIABLE_DESCRIPTION_TIP_WIDTH);
            text.append("px' height='"); //$NON-NLS-1$
            text.append(WidthAndHeight.VARIABLE_DESCRIPTION_TIP_HEIGHT);
            text.append("px'/>"); //$NON-NLS-1$
        }
        if (ExtAttrUtils.hasExtAttr(dataField.getExtendedAttributes(), "REQUIREMENT", "YES")) {
            text.append(" ");
            text.append("<span class='"); //$NON-NLS-1$
            text.append("valdador-form-required-field-label");
            text.append("'>"); //$NON-NLS-1$
            text.append("*");
            text.append("</span>"); //$NON-NLS-1$
        }
        return text.toString();
    }

    private Boolean buildGroupable(ExtendedAttributes extAttrs) {
        if (ExtAttrUtils.hasExtAttr(extAttrs, "DT_GROUPABLE")) {
            return BooleanUtils.toBoolean(ExtAttrUtils.getExtAttrValue(extAttrs, "DT_GROUPABLE"));
        } else {
            return VariableSetDefaults.GROUPABLE;
        }
    }

    private Boolean buildLocked(ExtendedAttributes extAttrs) {
        if (ExtAttrUtils.hasExtAttr(extAttrs, "DT_LOCKED")) {
            return BooleanUtils.toBoolean(ExtAttrUtils.getExtAttrValue(extAttrs, "DT_LOCKED"));
        } else {
            return VariableSetDefaults.LOCKED;
        }
    }

    private Boolean buildLockable(ExtendedAttributes extAttrs) {
        if (ExtAttrUtils.hasExtAttr(extAttrs, "DT_LOCKABLE")) {
            return BooleanUtils.toBoolean(ExtAttrUtils.getExtAttrValue(extAttrs, "DT_LOCKABLE"));
        } else {
            return VariableSetDefaults.LOCKABLE;
        }
    }

    private String buildDateFormat(ExtendedAttributes extAttrs) {
        String dtFormat = ExtAttrUtils.getExtAttrValue(extAttrs, "DT_FORMAT");
        // Uses the same "Y-m-d" default as the date editor.
        return (String) StringUtils.defaultIfEmpty(dtFormat, "Y-m-d");
    }

    private String buildFloatFormat(ExtendedAttributes extAttrs) {
        // No default here, so a float column without DT_FORMAT gets null.
        return ExtAttrUtils.getExtAttrValue(extAttrs, "DT_FORMAT");
    }

    private String buildDecimalSeparator(ActivityInfo activityInfo, ExtendedAttributes extAttrs) {
        String dtDecimalSeparator = ExtAttrUtils.getExtAttrValue(extAttrs, "DT_DECIMAL_SEPARATOR");
        // The column attribute wins; a missing or empty one falls back to the activity's
        // separator.
        return (String) StringUtils.defaultIfEmpty(dtDecimalSeparator, activityInfo.getDecimalSeparator());
    }

    private Integer buildDecimalPrecision(ExtendedAttributes extAttrs) {
        // DT_ALLOW_DECIMALS=FALSE forces no decimals and ignores DT_DECIMAL_PRECISION. Otherwise
        // NumberUtils.toInt returns the default for a missing or non-numeric value, e.g. "3" gives
        // 3 and "abc" gives the default.
        if (ExtAttrUtils.hasExtAttr(extAttrs, "DT_ALLOW_DECIMALS", "FALSE")) {
            return VariableSetDefaults.NO_DECIMAL_PRECISION;
        } else {
            String dtDecimalPrecision = ExtAttrUtils.getExtAttrValue(extAttrs, "DT_DECIMAL_PRECISION");
            return NumberUtils.toInt(dtDecimalPrecision, VariableSetDefaults.DECIMAL_PRECISION);
        }
    }

    private String buildThousandSeparator(ActivityInfo activityInfo, ExtendedAttributes extAttrs) {
        String thousandSeparator = ExtAttrUtils.getExtAttrValue(extAttrs, "THOUSAND_SEPARATOR");
        return (String) StringUtils.defaultIfEmpty(thousandSeparator, activityInfo.getThousandSeparator());
    }

    private Boolean buildIsDateColumn(DataField dataField) {
        return VariableType.getVariableType(dataField).equals(VariableType.DATE);
    }

    private Boolean buildIsFloatColumn(DataField dataField) {
        VariableType variableType = VariableType.getVariableType(dataField);
        // AMOUNT counts as a float column, matching its numeric alignment.
        return variableType.equals(VariableType.FLOAT) || variableType.equals(VariableType.AMOUNT);
    }

    private boolean isColumnDtConfHidden(Map<String, DtConf> dtConfColumns, String variableId) {
        return isColumnDtConf(dtConfColumns, variableId, DtConfType.DT_HIDDEN);
    }

    private boolean isColumnDtConfReadonly(Map<String, DtConf> dtConfColumns, String variableId) {
        return isColumnDtConf(dtConfColumns, variableId, DtConfType.READONLY);
    }

    /**
     * Callers check containsKey first; an entry only counts when its type matches the asked-for
     * flag and its value is true.
     */
    private boolean isColumnDtConf(Map<String, DtConf> dtConfColumns, String variableId, DtConfType dtConfType) {
        return dtConfColumns.get(variableId).getType().equals(dtConfType)
                && dtConfColumns.get(variableId).getValue();
    }

    private boolean shouldBuildEditor(boolean editable, boolean readOnly) {
        return editable && !readOnly;
    }

    /**
     * Types without a case, such as INTEGER and FLOAT, fall to the default and yield null, leaving
     * the column without an editor.
     */
    private Field buildEditor(ActivityInfo activityInfo, DataField dataField) {
        switch (VariableType.getVariableType(dataField)) {
        case AMOUNT:
            return amountFieldBuilder.buildGridEditor(activityInfo, dataField);
        case STRING:
            return textFieldBuilder.buildGridEditor(activityInfo, dataField);
        case DATE:
            return dateFieldBuilder.buildGridEditor(activityInfo, dataField);
        case TEXTAREA:
            return textAreaBuilder.buildGridEditor(activityInfo, dataField);
        case LISTBOX:
            // The variable id is passed as the attribute value. The two booleans are filtering and
            // lazy initialisation; LISTBOX_EDIT is built exactly like LISTBOX.
            return buildListBoxEditor(activityInfo, dataField, true, true, dataField.getId());
        case LISTBOX_EDIT:
            return buildListBoxEditor(activityInfo, dataField, true, true, dataField.getId());
        case LISTBOX_NO_FILTER:
            // The NO_FILTER variants turn filtering off but keep lazy initialisation. The NO_LAZY
            // variants below turn lazy initialisation off.
            return buildListBoxEditor(activityInfo, dataField, false, true, dataField.getId());        
        case LISTBOX_EDIT_NO_FILTER:
        case LISTBOX_NO_FILTER_EDIT:
            return buildListBoxEditor(activityInfo, dataField, false, true, dataField.getId());
        case LISTBOX_NO_LAZY:
            return buildListBoxEditor(activityInfo, dataField, true, false, dataField.getId());
        case LISTBOX_NO_FILTER_NO_LAZY:
        case LISTBOX_NO_LAZY_NO_FILTER:
            return buildListBoxEditor(activityInfo, dataField, false, false, dataField.getId());
        case DATA_CHOOSER:
            return dataChooserBuilder.buildGridEditor(activityInfo, dataField);
        default:
            break;
        }
        return null;
    }

    private ListBox buildListBoxEditor(ActivityInfo activityInfo, DataField dataField, boolean filtering,
            boolean lazyInit, String extAttrValue) {
        // VALUES naming a user list or role users sends the field to the org-structure builder,
        // which receives no filtering or lazy flags.
        if (isOrgStructureList(dataField)) {
            return orgStructureListBuilder.buildGridEditor(activityInfo, dataField, extAttrValue);
        }
        return listBoxBuilder.buildGridEditor(activityInfo, dataField, filtering, lazyInit, extAttrValue);
    }

    private boolean isOrgStructureList(DataField dataField) {
        String values = ExtAttrUtils.getExtAttrValue(dataField.getExtendedAttributes(), "VALUES");
        // StringUtils.equals is null-safe, so a field without a VALUES attribute is never an
        // org-structure list.
        return StringUtils.equals(values, OrgStructureListType.USERLIST.getType())
                || StringUtils.equals(values, OrgStructureListType.ROLEUSERS.getType());
    }

}
