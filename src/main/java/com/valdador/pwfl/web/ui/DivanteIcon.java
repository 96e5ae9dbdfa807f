package com.valdador.pwfl.web.ui;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The icons of the user interface, by the code that the views store.
 */
@Getter
@AllArgsConstructor
public enum DivanteIcon {
    DOCUMENT("document"),
    DOCUMENT2("document2"),
    LEFT_UP("left-up"),
    RIGHT_DOWN("right-down"),
    STAR("star"),
    WINDOWS("windows");

    private final String code;

    /**
     * The icon of the code, or null for an unknown one.
     */
    public static DivanteIcon fromCode(String code) {
        return Arrays.stream(values()).filter(icon -> icon.code.equals(code)).findFirst().orElse(null);
    }
}
