/*
 * Lists how a highlighted value's text is styled. Each constant carries an alias string.
 * fromString reads either the constant name or the alias and falls back to NORMAL.
 * getTranslatedValue looks up a display label through a message key built from the constant name.
 */
package com.valdador.pwfl.distinction;

import com.valdador.pwfl.i18n.MessageHelper;

import java.beans.ConstructorProperties;
import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("alias")))
public enum VariableDistinguishDisplayFormat {
    NORMAL(""),
    BOLD("Wytluszczony"),
    ITALIC("Pochylony"),
    BOLD_AND_ITALIC("Wytluszczony_i_pochylony");

    @Getter
    private final String alias;

    public static VariableDistinguishDisplayFormat fromString(final String format) {
        // A missing format means plain styling.
        if (format == null) {
            return NORMAL;
        }
        VariableDistinguishDisplayFormat distinctionDisplayFormat;
        try {
            // valueOf matches the exact, case-sensitive constant name, so "BOLD" succeeds here,
            // while "bold" throws and goes on to the alias search.
            distinctionDisplayFormat = valueOf(format);
        } catch (IllegalArgumentException e) {
            // Alias matching ignores case, and any unmatched text gives NORMAL. For example,
            // "italic" fails valueOf and matches no alias, so it resolves to NORMAL.
            distinctionDisplayFormat = Arrays.stream(VariableDistinguishDisplayFormat.values())
                    .filter(value -> value.alias.equalsIgnoreCase(format)).findFirst().orElse(NORMAL);
        }

        return distinctionDisplayFormat;
    }

    public String getTranslatedValue() {
        // The message key for BOLD is "VariableDistinguishDisplayFormat_BOLD", so each constant
        // needs a matching entry in the message resources.
        return MessageHelper.getMessage(VariableDistinguishDisplayFormat.class.getSimpleName() + '_' + this.name());
    }
}
