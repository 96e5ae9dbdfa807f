/*
 * Turns annotated Java methods into JavaFunction objects: readDefinitions collects one
 * FunctionDefinition per matching method, createFunctions groups them by resolved name, and
 * createOverride wraps each method in a FunctionMethod, builds translated parameter definitions
 * and returns a JavaFunctionOverride bound to the given instance. Methods that resolve to the same
 * name become overrides of one JavaFunction, so Java overloads form a single function. The
 * TranslatorRegistry is the only state held, and every override built here shares it.
 */
package com.valdador.pwfl.core.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.TranslatorRegistry;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Creates functions from definition class
 * <p>
 * Definition class should be annotated with {@link Functions} annotation. Any
 * method in definition class which is annotated with
 * {@link com.valdador.pwfl.core.function.annotation.Function} will be converted
 * into {@link Function} instance. {@link JavaFunction}s are created as a whole.
 * Every single java method will be a single {@link JavaFunctionOverride} in
 * {@link JavaFunction}.
 *
 */
@Component
public class FunctionFactory {

    private static final Logger log = LoggerFactory.getLogger(FunctionFactory.class);

    /**
     * Handed to each FunctionTranslations, so descriptions and parameter labels come from the
     * registered translators.
     */
    private final TranslatorRegistry translatorRegistry;

    @Autowired
    public FunctionFactory(TranslatorRegistry translatorRegistry) {
        this.translatorRegistry = translatorRegistry;
    }

    /**
     * Create functions from definition class.
     *
     * <p>
     * Instance used to invoke methods on must be specified.
     *
     * @param functionsClass Definition class to create functions from
     * @param instance       Instance used to invoke defined methods on
     * @return Collection of functions created from definition class.
     * @throws IllegalStateException if definition class was not annotated with
     *                               {@link Functions} annotation.
     */
    Collection<JavaFunction> createFunctions(Class<?> functionsClass, Object instance) {
        Assert.notNull(functionsClass);
        Assert.notNull(instance);
        log.debug("Searching for functions @Function in [{}]...", functionsClass.getName());
        Set<FunctionDefinition> definitions = readDefinitions(functionsClass);
        log.debug("Found {} function definitions in [{}]", definitions.size(), functionsClass.getName());
        // Keyed by resolved name: methods sum(int, int) and sum(double, double) both resolve to
        // "sum" and land in one JavaFunction with two overrides. The returned values view follows
        // HashMap order, so callers get no particular ordering.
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
        // Checked before any method is scanned, so an unannotated class fails at once with
        // IllegalStateException and yields no partial definitions.
        Functions functionsAnnotation = definitionClass.getAnnotation(Functions.class);
        if (functionsAnnotation == null) {
            throw new IllegalStateException(
                    "Class [" + definitionClass.getName() + "] is not annotated with " + "@Functions annotation");
        }
        Set<FunctionDefinition> functions = Sets.newHashSet();
        // Spring's doWithMethods also walks superclasses and interfaces; the filter below decides
        // which of those methods are read.
        ReflectionUtils.doWithMethods(definitionClass, method -> functions.add(readDefinition(method)),
                FUNCTION_ANNOTATED_METHODS);
        return functions;
    }

    private FunctionDefinition readDefinition(Method method) {
        return readDefinition(method, method.getAnnotation(com.valdador.pwfl.core.function.annotation.Function.class));
    }

    /**
     * Either the JDK annotation or the project's own Deprecated annotation marks a function
     * deprecated, but only the project one supplies a replacement, so a method carrying just the
     * JDK one gets replacement "".
     */
    private boolean isDeprecated(Method method) {
        return method.isAnnotationPresent(java.lang.Deprecated.class)
                || method.isAnnotationPresent(com.valdador.pwfl.util.annotation.Deprecated.class);
    }

    private String getFunctionReplacement(Method method) {
        if (method.isAnnotationPresent(com.valdador.pwfl.util.annotation.Deprecated.class)) {
            com.valdador.pwfl.util.annotation.Deprecated deprecated = method
                    .getDeclaredAnnotation(com.valdador.pwfl.util.annotation.Deprecated.class);
            return deprecated.replacement();
        }
        else {
            return "";
        }
    }

    private FunctionDefinition readDefinition(Method method, com.valdador.pwfl.core.function.annotation.Function annotation) {
        return new FunctionDefinition(resolveName(method, annotation), method, annotation.context(),
                annotation.accessibility(), isDeprecated(method), getFunctionReplacement(method));
    }

    private JavaFunctionOverride createOverride(JavaFunction function, FunctionDefinition definition, Object instance) {
        FunctionMethod method = new FunctionMethod(definition.method);
        // Supplies, from the function and the method, the override's description and each
        // parameter's label and description.
        FunctionTranslations i18n = new FunctionTranslations(function, method, translatorRegistry);
        List<ParameterDefinition<?>> params = Lists.newArrayList();
        // One ParameterDefinition per Java parameter in declaration order, typed by
        // FunctionMethod; its constructor has already thrown IllegalArgumentException if any
        // parameter or the return type is FUNCTION or FUNCTION_ARRAY.
        for (int i = 0; i < method.getParameterCount(); i++) {
            String name = method.getParameterName(i);
            Type<?> type = method.getParameterType(i);
            params.add(new ParameterDefinition<>(name, type, i18n.parameterName(name), i18n.parameterDescription(name),
                    false, null));
        }
        return new JavaFunctionOverride(function, i18n.description(), method, params, definition.context,
                definition.accessibility, instance, definition.deprecated, definition.replacement);
    }

    private String resolveName(Method method, com.valdador.pwfl.core.function.annotation.Function annotation) {
        if (StringUtils.hasText(annotation.value())) {
            return annotation.value();
        }
        return method.getName();
    }

    /**
     * Holds what was read from one method and its annotation; createFunctions uses the name and
     * createOverride the rest.
     */
    @AllArgsConstructor
    class FunctionDefinition {
        String name;
        Method method;
        boolean context;
        Function.FunctionAccessibility accessibility;
        boolean deprecated;
        String replacement;
    }

    private static final ReflectionUtils.MethodFilter FUNCTION_ANNOTATED_METHODS = new ReflectionUtils.MethodFilter() {

        @Override
        public boolean matches(Method method) {
            // Annotated methods must still pass Spring's USER_DECLARED_METHODS filter, which
            // excludes bridge and synthetic methods and those declared by Object.
            if (method.isAnnotationPresent(com.valdador.pwfl.core.function.annotation.Function.class)) {
                return ReflectionUtils.USER_DECLARED_METHODS.matches(method);
            }
            return false;
        }
    };

}
