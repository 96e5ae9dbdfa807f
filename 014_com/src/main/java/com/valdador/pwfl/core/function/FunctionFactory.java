/*
 * Turns the @Function-annotated methods of a class marked @Functions into JavaFunction objects
 * bound to a given instance. Method annotations are read into FunctionDefinition records, and
 * definitions sharing a resolved name are grouped into one JavaFunction. Each definition then
 * becomes a JavaFunctionOverride carrying translated texts, parameter definitions and the shared
 * listener. A class without @Functions is rejected with IllegalStateException.
 */
package com.valdador.pwfl.core.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.TranslatorRegistry;

import java.beans.ConstructorProperties;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

@Component
public class FunctionFactory {

    private static final Logger log = LoggerFactory.getLogger(FunctionFactory.class);

    private final TranslatorRegistry translatorRegistry;

    /**
     * Handed to every override built here, so it is notified before each call to those functions;
     * JavaFunctionOverride rejects a null listener with NullPointerException.
     */
    private final FunctionListener listener;

    @Autowired
    public FunctionFactory(TranslatorRegistry translatorRegistry, FunctionListener listener) {
        this.translatorRegistry = translatorRegistry;
        this.listener = listener;
    }

    Collection<JavaFunction> createFunctions(Class<?> functionsClass, Object instance) {
        Assert.notNull(functionsClass);
        Assert.notNull(instance);
        log.debug("Searching for functions @Function in [{}]...", functionsClass.getName());
        Set<FunctionDefinition> definitions = readDefinitions(functionsClass);
        log.debug("Found {} function definitions in [{}]", definitions.size(), functionsClass.getName());
        // override functions
        Map<String, JavaFunction> functions = Maps.newHashMap();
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
            throw new IllegalStateException("Class [" + definitionClass.getName() + "] is not annotated with @Functions annotation");
        }

        Set<FunctionDefinition> functions = Sets.newHashSet();
        // Spring's doWithMethods also walks superclasses, so inherited annotated methods are
        // collected as well. FunctionDefinition does not override equals, so each visited method
        // adds its own entry to the set.
        ReflectionUtils.doWithMethods(definitionClass, method -> functions.add(readDefinition(method)), FUNCTION_ANNOTATED_METHODS);

        return functions;
    }

    private FunctionDefinition readDefinition(Method method) {
        return readDefinition(method, method.getAnnotation(com.valdador.pwfl.core.function.annotation.Function.class));
    }

    /**
     * Either the standard Deprecated annotation or the project's own Deprecated annotation marks a
     * function as deprecated.
     */
    private boolean isDeprecated(Method method) {
        return method.isAnnotationPresent(Deprecated.class) ||
                method.isAnnotationPresent(com.valdador.pwfl.util.annotation.Deprecated.class);
    }

    /**
     * Only the project's Deprecated annotation carries a replacement name. With the standard
     * annotation alone, or no annotation, the result is an empty string.
     */
    private String getFunctionReplacement(Method method) {
        if (method.isAnnotationPresent(com.valdador.pwfl.util.annotation.Deprecated.class)) {
            com.valdador.pwfl.util.annotation.Deprecated deprecated = method.getDeclaredAnnotation(com.valdador.pwfl.util.annotation.Deprecated.class);
            return deprecated.replacement();
        }
        return "";
    }

    private FunctionDefinition readDefinition(Method method, com.valdador.pwfl.core.function.annotation.Function annotation) {
        return new FunctionDefinition(resolveName(method, annotation), method, annotation.context(), annotation.accessibility(),
                isDeprecated(method), getFunctionReplacement(method));
    }

    /**
     * Translations are looked up for this function and method. The deprecation text is fetched
     * only for deprecated definitions and stays null otherwise. Each method parameter becomes a
     * ParameterDefinition in position order, named and typed by FunctionMethod and labelled from
     * translations keyed by that parameter name.
     */
    private JavaFunctionOverride createOverride(JavaFunction function, FunctionDefinition definition, Object instance) {
        FunctionMethod method = new FunctionMethod(definition.method);
        FunctionTranslations i18n = new FunctionTranslations(function, method, translatorRegistry);

        LocalizedString deprecationDescription = null;
        if (definition.deprecated) {
            deprecationDescription = i18n.deprecationDescription();
        }

        List<ParameterDefinition<?>> params = Lists.newArrayList();
        for (int i = 0; i < method.getParameterCount(); i++) {
            String name = method.getParameterName(i);
            Type<?> type = method.getParameterType(i);
            params.add(new ParameterDefinition<>(name, type, i18n.parameterName(name), i18n.parameterDescription(name), false, null));
        }
        return new JavaFunctionOverride(listener, function, i18n.description(), method,
                params, definition.context, definition.accessibility, instance, definition.deprecated, definition.replacement, deprecationDescription);
    }

    private String resolveName(Method method, com.valdador.pwfl.core.function.annotation.Function annotation) {
        if (StringUtils.hasText(annotation.value())) {
            return annotation.value();
        }
        return method.getName();
    }

    private static final ReflectionUtils.MethodFilter FUNCTION_ANNOTATED_METHODS = method -> {
        if (method.isAnnotationPresent(com.valdador.pwfl.core.function.annotation.Function.class)) {
            return ReflectionUtils.USER_DECLARED_METHODS.matches(method);
        }
        return false;
    };

    /**
     * Holds what one annotated method declares: the resolved name, the method itself, the
     * annotation's context flag and accessibility, and the deprecation status with its
     * replacement.
     */
    class FunctionDefinition {
        String name;
        Method method;
        boolean context;
        Function.FunctionAccessibility accessibility;
        boolean deprecated;
        String replacement;

        @ConstructorProperties({ "name", "method", "context", "accessibility", "deprecated", "replacement" })
        public FunctionDefinition(String name, Method method, boolean context,
                Function.FunctionAccessibility accessibility, boolean deprecated, String replacement) {
            this.name = name;
            this.method = method;
            this.context = context;
            this.accessibility = accessibility;
            this.deprecated = deprecated;
            this.replacement = replacement;
        }
    }
}
