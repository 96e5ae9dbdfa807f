/*
 * Builds date input components in three forms: one for a workflow activity's data field, one for
 * an archive document-class index, and one as a grid cell editor. Each path creates a fresh
 * DateField and lets a shared builder fill the common properties. The text-field builder does this
 * for activity fields and the generic field builder for index fields. buildBase then applies the
 * date settings: a localized invalid-date message, the trigger class, the "Y-m-d" format, Monday
 * as first day, and any alternative formats read at construction. The grid editor path then
 * overrides the trigger class and the format.
 */
package com.valdador.pwfl.form.component.field.builder;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.form.component.field.DateField;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.stereotype.Builder;
import com.valdador.pwfl.form.util.ExtAttrUtils;
import com.valdador.pwfl.form.util.enumeration.DayOfTheWeek;
import com.valdador.pwfl.form.util.object.ActivityInfo;
import com.valdador.pwfl.tenancy.SharkProperties;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builder for date field
 * 
 */
@Builder("dateFieldBuilder")
public class DateFieldBuilderImpl implements DateFieldBuilder {

    /**
     * Read once in the constructor from the "Form.DateField.Format" property; when the property is
     * absent this stays null and no alternative formats are set.
     */
    private String alternativeFormats;
    @Autowired
    private FieldBuilder fieldBuilder;
    @Autowired
    private TextFieldBuilder textFieldBuilder;
    @Autowired
    private FormTranslator formTranslator;

    public DateFieldBuilderImpl() {
    	String dateFormat = SharkProperties.getProperties().getProperty("Form.DateField.Format");
    	
    	this.alternativeFormats = dateFormat;    	
    }
    
    public DateField build(ActivityInfo activityInfo, DataField dataField, boolean hidden) {
        DateField field = new DateField();
        field = (DateField) this.textFieldBuilder.build(field, activityInfo, dataField, hidden);
        // buildBase runs after the shared builder, so its date settings replace anything that
        // builder set for the same properties.
        field = buildBase(field, activityInfo.getLocale());
        return field;
    }

    private DateField buildBase(DateField field, Locale locale) {
        field.setInvalidText(buildInvalidText(locale));
        field.setTriggerCls("valdador-form-date-field-trigger");
        field.setFormat("Y-m-d");
        field.setStartDay(DayOfTheWeek.MONDAY);        
        
        if (this.alternativeFormats != null) {
        	// The property lists formats separated by semicolons, while the field takes them
        	// pipe-separated, e.g. "d.m.Y;d/m/Y" becomes "d.m.Y|d/m/Y".
        	field.setAltFormats(this.alternativeFormats.replace(';', '|'));
        }
        return field;
    }

    /**
     * Joins the translated message, a space and the literal "{1}" placeholder, which stays
     * unreplaced in the returned text.
     */
    private String buildInvalidText(Locale locale) {
        return new StringBuilder()
                .append(this.formTranslator.translateMessage(locale, "Niepoprawny_format_daty_wymagany_format_to"))
                .append(" ").append("{1}").toString();
    }

    public DateField build(DocumentClassIndex index, boolean readOnly, Locale locale) {
        DateField field = new DateField();
        field = (DateField) this.fieldBuilder.build(field, index, readOnly, locale);
        field = buildBase(field, locale);
        return field;
    }

    @Override
    public DateField buildGridEditor(ActivityInfo activityInfo, DataField dataField) {
        DateField field = new DateField();
        field = (DateField) this.textFieldBuilder.buildGridEditor(field, activityInfo, dataField);
        field = buildBase(field, activityInfo.getLocale());
        // Set after buildBase so grid editors get their own trigger class and a per-field format
        // instead of the defaults.
        field.setTriggerCls("valdador-form-grid-date-field-trigger");
        field.setFormat(buildFormat(dataField));
        return field;
    }

    private String buildFormat(DataField dataField) {
        ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
        String dtFormat = ExtAttrUtils.getExtAttrValue(extAttrs, "DT_FORMAT");
        // A missing or empty DT_FORMAT attribute falls back to "Y-m-d", the same format used
        // outside grids.
        return (String) StringUtils.defaultIfEmpty(dtFormat, "Y-m-d");
    }
}
