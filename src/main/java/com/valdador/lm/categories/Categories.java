package com.valdador.lm.categories;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

/**
 * The categories of the customer's own components, each a translation key resolved through a
 * translator that all constants share.
 */
public enum Categories implements Category {

    CLIENT("categories.client");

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
        return new LocalizedString(name, translator).getOptional();
    }
}
