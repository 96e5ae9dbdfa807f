/*
 * Mutable bean for a whole table: id, name, creation and modification dates, lists of columns,
 * groupers and buttons, a nested translations map, a translated name and an optional clicksToEdit
 * count. It holds ColumnInternal, GrouperInternal and DtButtonInternal beans in lists stored by
 * reference, so the table and its parts are assembled together. It is filled through setters or
 * the annotated constructor, and unknown JSON properties are ignored.
 */
package com.valdador.pwfl.xpdl.table.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TableInternal {

    private String id;
    private String name;
    /**
     * Both dates are mutable java.util.Date objects held by reference, so the getters and setters
     * share the same instance with callers.
     */
    private Date creationDate;
    private Date modificationDate;
    private List<ColumnInternal> columns;
    private List<GrouperInternal> groupers;
    /**
     * The field, getDTButtons/setDTButtons and the DTButtons entry in the constructor's property
     * list all use this capitalised spelling; keep them aligned when renaming.
     */
    private List<DtButtonInternal> DTButtons;
    /**
     * Unlike the other fields this one has package access, so classes in the same package can read
     * or replace it without the getter or setter.
     */
    Map<String, Map<String, String>> translations;
    private String translatedName;
    /**
     * Boxed Integer, so null can stand for no value given, whereas a primitive would read 0.
     */
    private Integer clicksToEdit;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public Date getModificationDate() {
        return this.modificationDate;
    }

    public List<ColumnInternal> getColumns() {
        return this.columns;
    }

    public List<GrouperInternal> getGroupers() {
        return this.groupers;
    }

    public List<DtButtonInternal> getDTButtons() {
        return this.DTButtons;
    }

    public Map<String, Map<String, String>> getTranslations() {
        return this.translations;
    }

    public String getTranslatedName() {
        return this.translatedName;
    }

    public Integer getClicksToEdit() {
        return this.clicksToEdit;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setCreationDate(final Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setModificationDate(final Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    public void setColumns(final List<ColumnInternal> columns) {
        this.columns = columns;
    }

    public void setGroupers(final List<GrouperInternal> groupers) {
        this.groupers = groupers;
    }

    public void setDTButtons(final List<DtButtonInternal> DTButtons) {
        this.DTButtons = DTButtons;
    }

    public void setTranslations(final Map<String, Map<String, String>> translations) {
        this.translations = translations;
    }

    public void setTranslatedName(final String translatedName) {
        this.translatedName = translatedName;
    }

    public void setClicksToEdit(final Integer clicksToEdit) {
        this.clicksToEdit = clicksToEdit;
    }

    /**
     * Every field starts null, including the three lists, so code that iterates columns, groupers
     * or DTButtons must handle null.
     */
    public TableInternal() {
    }

    /**
     * Ten names in the same order as the ten parameters; adding a field means extending this list,
     * the parameters and the assignments together.
     */
    @ConstructorProperties({ "id", "name", "creationDate", "modificationDate", "columns", "groupers", "DTButtons",
                             "translations", "translatedName", "clicksToEdit" })
    public TableInternal(final String id, final String name, final Date creationDate, final Date modificationDate,
                         final List<ColumnInternal> columns, final List<GrouperInternal> groupers,
                         final List<DtButtonInternal> DTButtons, final Map<String, Map<String, String>> translations,
                         final String translatedName, final Integer clicksToEdit) {
        this.id = id;
        this.name = name;
        this.creationDate = creationDate;
        this.modificationDate = modificationDate;
        this.columns = columns;
        this.groupers = groupers;
        this.DTButtons = DTButtons;
        this.translations = translations;
        this.translatedName = translatedName;
        this.clicksToEdit = clicksToEdit;
    }
}
