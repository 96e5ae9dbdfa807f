package com.valdador.pwfl.web.ui.skin;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A look of the user interface: its key, as the user settings store it, and the path of its style
 * sheet.
 */
@Getter
@AllArgsConstructor
public class Skin {

    private final String key;

    private final String path;
}
