package com.valdador.pwfl.web.ui;

import java.util.Arrays;
import java.util.List;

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
     * The colours that an avatar drawn from initials may take as its background.
     */
    public static List<DivanteColor> getColorsForAvatar() {
        return Arrays.asList(values());
    }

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
