/*
 * Builds translation keys for one function variant and resolves its description, parameter labels
 * and deprecation text through a translator picked for the method's declaring class.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorRegistry;

import org.springframework.util.Assert;

public class FunctionTranslations {

    private final Translator translator;
    private String prefix;
    private String prefixScoped;

    public FunctionTranslations(Function function, FunctionMethod method, TranslatorRegistry registry) {
        this(function, method, registry.forClass(method.getDeclaringClass()));
    }

    public FunctionTranslations(Function function, FunctionMethod method, Translator translator) {
        Assert.notNull(function);
        Assert.notNull(translator);

        this.translator = translator;
        // The scoped key adds each parameter type's name: a function "sum" whose two parameter
        // types are named T yields "function.sum_T_T" beside the plain "function.sum".
        prefix = "function." + function.getName();
        prefixScoped = prefix;
        for (Type<?> param : method.getParameterTypes()) {
            prefixScoped += "_" + param.name();
        }
    }

    public LocalizedString description() {
        return translate("", "");
    }

    public LocalizedString parameterName(String name) {
        return translate(".param." + name + ".name", name);
    }

    public LocalizedString parameterDescription(String name) {
        return translate(".param." + name + ".desc", "");
    }

    public LocalizedString deprecationDescription() {
        return translate(".deprecated.description", "");
    }

    private LocalizedString translate(String suffix, String defaultString) {
        // Each lookup passes the scoped key first, then the plain key with the same suffix as the
        // alternative, then the default. A parameter name defaults to itself, and the other texts
        // default to an empty string.
        return translator.getLocalizedString(prefixScoped + suffix, new String[] {prefix + suffix }, defaultString);
    }

}
