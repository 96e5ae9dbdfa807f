/*
 * Maps a stored highlighting rule for one variable in one view to the pm_variable_distinguish
 * table. The view and variable ids are stored as strings. The display type and format are stored
 * as enum names, with colors, two comparison values and an optional icon image. Two hand-written
 * constructors serve callers: one parses type and format from text, and one takes them as enums.
 * Lombok provides the remaining constructors, the builder and the accessors. The getView* getters
 * turn the enums into translated labels for display.
 */
package com.valdador.pwfl.distinction;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Entity
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@Table(name = "pm_variable_distinguish")
@SequenceGenerator(name = "pm_variable_distinguish_id_seq", sequenceName = "pm_variable_distinguish_id_seq")
@Builder
public class VariableDistinguishTable {

    @Id
    @Column(name = "variable_distinguish_id")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_variable_distinguish_id_seq")
    Long id;
    @Column(name = "color")
    String color;
    @Column(name = "variableId")
    String variableId;
    @Column(name = "variableViewType")
    @Enumerated(EnumType.STRING)
    VariableDistinguishDisplayType variableViewType;
    @Column(name = "variableFormat")
    @Enumerated(EnumType.STRING)
    VariableDistinguishDisplayFormat variableFormat;
    @Column(name = "variableValue2")
    String variableValue2;
    @Column(name = "variableValue")
    String variableValue;
    @Column(name = "viewId")
    String viewId;
    @Column(name = "backgroundColor")
    String backgroundColor;
    /**
     * The icon is stored as a large binary object and loaded as a raw byte array.
     */
    @Lob
    @Column(name = "icon")
    byte[] icon;

    public String getViewVariableViewType() {
        // A null type produces an empty label instead of a NullPointerException.
        return variableViewType != null ? variableViewType.getTranslatedValue() : "";
    }

    public String getViewVariableFormat() {
        return variableFormat != null ? variableFormat.getTranslatedValue() : "";
    }

    /**
     * Text values go through fromString, so "Ikonka" becomes ICON, while null or unknown text
     * becomes TEXT and NORMAL. This constructor leaves backgroundColor, icon and id null.
     */
    public VariableDistinguishTable(String viewId, String variableId, String color, String variableViewType, String variableFormat, String variableValue, String variableValue2) {
        this.viewId = viewId;
        this.variableId = variableId;
        this.color = color;
        this.variableViewType = VariableDistinguishDisplayType.fromString(variableViewType);
        this.variableFormat = VariableDistinguishDisplayFormat.fromString(variableFormat);
        this.variableValue2 = variableValue2;
        this.variableValue = variableValue;
    }

    /**
     * Takes the enums as they are, with no parsing and no defaults. Its arguments start with color
     * rather than viewId, unlike the text-based constructor, and id is left for the sequence to
     * fill.
     */
    public VariableDistinguishTable(String color, String variableId, VariableDistinguishDisplayType variableViewType, VariableDistinguishDisplayFormat variableFormat, String variableValue2, String variableValue, String viewId, String backgroundColor, byte[] icon) {
        this.color = color;
        this.variableId = variableId;
        this.variableViewType = variableViewType;
        this.variableFormat = variableFormat;
        this.variableValue2 = variableValue2;
        this.variableValue = variableValue;
        this.viewId = viewId;
        this.backgroundColor = backgroundColor;
        this.icon = icon;
    }

}
