package com.valdador.pwfl.web.ui;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The colours of the user interface, by the code that the views store and the hex value that
 * they draw.
 */
@Getter
@AllArgsConstructor
public enum DivanteColor {
    BLUE("blue", "#1e88e5");

    private final String code;
    private final String hex;

    /**
     * The colour of a code; an unknown code throws IllegalArgumentException.
     */
    public static DivanteColor fromCode(String code) {
        for (DivanteColor color : values()) {
            if (color.code.equals(code)) {
                return color;
            }
        }
        throw new IllegalArgumentException("Unknown colour code: " + code);
    }
}
