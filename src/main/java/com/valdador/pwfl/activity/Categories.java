/*
 * Enum of activity categories in which each constant holds a translation key. getName turns that
 * key into display text through a translator that is fetched on first use and then shared by all
 * constants.
 */
package com.valdador.pwfl.activity;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

public enum Categories implements Category {

    LOOP("categories.loop"),
    ELASTICSEARCH("categories.elasticsearch");

    private static Translator translator;
    private String name;

    private Categories(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        if (null == translator) {
            translator = Translators.get(Categories.class);
        }
        LocalizedString text = new LocalizedString(name, translator);
        return text.getOptional();
    }
}
