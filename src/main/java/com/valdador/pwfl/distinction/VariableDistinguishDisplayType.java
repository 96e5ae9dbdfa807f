/*
 * Lists whether a highlighted value is shown as text, an icon or both. Parsing follows the same
 * two steps as the format enum: first the exact constant name, then the alias ignoring case.
 * Anything else falls back to TEXT.
 */
package com.valdador.pwfl.distinction;

import com.valdador.pwfl.i18n.MessageHelper;

import java.beans.ConstructorProperties;
import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("alias")))
public enum VariableDistinguishDisplayType {
    TEXT("Tekst"),
    ICON("Ikonka"),
    TEXT_AND_ICON("Tekst_i_ikonka");

    @Getter
    private final String alias;

    public static VariableDistinguishDisplayType fromString(final String type) {
        // A null type defaults to TEXT.
        if (type == null) {
            return TEXT;
        }
        VariableDistinguishDisplayType distinctionDisplayType;
        try {
            // The lookup is case-sensitive, so "ICON" matches directly, while "icon" falls through
            // to the alias search.
            distinctionDisplayType = valueOf(type);
        } catch (IllegalArgumentException e) {
            // "ikonka" matches the alias of ICON because case is ignored. Text that matches
            // nothing, such as "picture", gives TEXT.
            distinctionDisplayType = Arrays.stream(VariableDistinguishDisplayType.values())
                    .filter(value -> value.alias.equalsIgnoreCase(type)).findFirst().orElse(TEXT);
        }

        return distinctionDisplayType;
    }

    public String getTranslatedValue() {
        // The key has the form "VariableDistinguishDisplayType_" plus the constant name, for
        // example "VariableDistinguishDisplayType_TEXT_AND_ICON".
        return MessageHelper.getMessage(VariableDistinguishDisplayType.class.getSimpleName() + '_' + this.name());
    }
}
