/*
 * Builds callable function objects by reflection from a class annotated with @Functions. It turns
 * every user-declared method that carries @Function into a definition holding its name, method,
 * context flag, accessibility and deprecation. Definitions are grouped by resolved name into one
 * JavaFunction each, and every method becomes its own override bound to the given instance. Each
 * override carries parameter types and localized texts from the translator registry, and all of
 * them share the injected listener.
 */
package com.valdador.pwfl.core.function;

import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Sets.newHashSet;
import static org.slf4j.LoggerFactory.getLogger;
import static org.springframework.util.ReflectionUtils.doWithMethods;
import static org.springframework.util.StringUtils.hasText;

import com.google.common.collect.Lists;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.Function.FunctionAccessibility;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.TranslatorRegistry;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.ReflectionUtils.MethodFilter;

@Component
public class FunctionFactory {
    private static final Logger log = getLogger(FunctionFactory.class);

    private final TranslatorRegistry translatorRegistry;
    private final FunctionListener listener;

    @Autowired
    public FunctionFactory(TranslatorRegistry translatorRegistry, FunctionListener listener) {
        this.translatorRegistry = translatorRegistry;
        this.listener = listener;
    }

    Collection<JavaFunction> createFunctions(Class<?> functionsClass, Object instance) {
        Assert.notNull(functionsClass, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(instance, "[Assertion failed] - this argument is required; it must not be null");

        log.info("Searching for functions @Function in [{}]...", functionsClass.getName());
        // Throws IllegalStateException when the class lacks @Functions.
        Set<FunctionDefinition> definitions = readDefinitions(functionsClass);
        log.info("Found {} function definitions in [{}]", definitions.size(), functionsClass.getName());

        Map<String, JavaFunction> functions = newHashMap();
        for (FunctionDefinition definition : definitions) {
            String fnName = definition.name;
            JavaFunction fn = functions.get(fnName);
            if (fn == null) {
                fn = new JavaFunction(fnName);
                functions.put(fnName, fn);
            }
            fn.addOverride(createOverride(fn, definition, instance));
        }

        return functions.values();
    }

    private Set<FunctionDefinition> readDefinitions(Class<?> definitionClass) {
        Functions functionsAnnotation = definitionClass.getAnnotation(Functions.class);
        if (functionsAnnotation == null) {
            throw new IllegalStateException("Class [" + definitionClass.getName()
                    + "] is not annotated with @Functions annotation");
        }

        Set<FunctionDefinition> functions = newHashSet();
        // doWithMethods walks the class hierarchy and keeps only methods passing the filter below.
        // FunctionDefinition does not override equals, so each method stays a separate entry in
        // the HashSet.
        doWithMethods(definitionClass, method -> functions.add(readDefinition(method)), FUNCTION_ANNOTATED_METHODS);
        return functions;
    }

    private FunctionDefinition readDefinition(Method method) {
        return readDefinition(method, method.getAnnotation(Function.class));
    }

    /**
     * Either the standard Deprecated or the project's own Deprecated annotation marks a function
     * deprecated. Only the project annotation carries a replacement.
     */
    private boolean isDeprecated(Method method) {
        return method.isAnnotationPresent(Deprecated.class) || method.isAnnotationPresent(com.valdador.pwfl.util.annotation.Deprecated.class);
    }

    /**
     * Returns an empty string, not null, when the project annotation is absent, even if the
     * standard Deprecated is present.
     */
    private String getFunctionReplacement(Method method) {
        if (method.isAnnotationPresent(com.valdador.pwfl.util.annotation.Deprecated.class)) {
            com.valdador.pwfl.util.annotation.Deprecated deprecated = method.getDeclaredAnnotation(com.valdador.pwfl.util.annotation.Deprecated.class);
            return deprecated.replacement();
        }
        return "";
    }

    private FunctionDefinition readDefinition(Method method, Function annotation) {
        return new FunctionDefinition(resolveName(method, annotation), method, annotation.context(),
                annotation.accessibility(), isDeprecated(method), getFunctionReplacement(method));
    }

    /**
     * Parameter names read from FunctionMethod also serve as keys for the translated parameter
     * name and description. The parameter order follows the Java method signature.
     */
    private JavaFunctionOverride createOverride(JavaFunction function, FunctionDefinition definition, Object instance) {
        FunctionMethod method = new FunctionMethod(definition.method);
        FunctionTranslations i18n = new FunctionTranslations(function, method, translatorRegistry);

        LocalizedString deprecationDescription = null;
        // The deprecation text is translated only for deprecated definitions and stays null for
        // the others.
        if (definition.deprecated) {
            deprecationDescription = i18n.deprecationDescription();
        }
        
        List<ParameterDefinition<?>> params = Lists.newArrayList();
        for (int i = 0; i < method.getParameterCount(); i++) {
            String name = method.getParameterName(i);
            Type<?> type = method.getParameterType(i);
            params.add(new ParameterDefinition(name, type,
                    i18n.parameterName(name), i18n.parameterDescription(name), false, null));
        }

        return new JavaFunctionOverride(listener, function,
                i18n.description(), method, params, definition.context, definition.accessibility, instance,
                definition.deprecated, definition.replacement, deprecationDescription);
    }

    private String resolveName(Method method, Function annotation) {
        if (hasText(annotation.value())) {
            return annotation.value();
        } else {
            return method.getName();
        }
    }

    private static final MethodFilter FUNCTION_ANNOTATED_METHODS = method -> {
        if (method.isAnnotationPresent(Function.class)) {
            return ReflectionUtils.USER_DECLARED_METHODS.matches(method);
        }
        return false;
    };

    /**
     * Holds one method's settings between reading the annotations and building its override. The
     * fields are package-private and read directly by createOverride.
     */
    @AllArgsConstructor(onConstructor = @__(@java.beans.ConstructorProperties({"name", "method", "context", "accessibility", "deprecated", "replacement"})))
    class FunctionDefinition {
        String name;
        Method method;
        boolean context;
        FunctionAccessibility accessibility;
        boolean deprecated;
        String replacement;
    }
}
