/*
 * Wraps one reflective FunctionMethod, with its target instance and parameter definitions, as a
 * callable variant of a JavaFunction. JavaFunction filters overrides with matchesArgs and
 * matchesReturnType. call then wraps the raw values into Arguments against the parameter
 * definitions, shows them to the listener, and invokes the method through a single
 * ParametersBinder. Each failure during a call is logged at info level and leaves as a
 * FunctionCallException.
 */
package com.valdador.pwfl.core.function;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.support.ParameterBinder;
import com.valdador.pwfl.component.support.ParametersBinder;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.LocalizedString;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class JavaFunctionOverride implements FunctionOverride {

    private static final Logger logger = LoggerFactory.getLogger(JavaFunctionOverride.class);

    private final FunctionListener listener;
    private final JavaFunction function;
    private final LocalizedString description;
    private final Object instance;
    private final FunctionMethod method;
    private final boolean context;
    private final Function.FunctionAccessibility accessibility;
    private final List<ParameterDefinition<?>> parameters;
    private boolean deprecated;
    private String replacement;
    private LocalizedString deprecationDescription;


    public JavaFunctionOverride(FunctionListener listener, JavaFunction function, FunctionMethod method,
            List<ParameterDefinition<?>> parameters, boolean context, Object instance) {
        // Short form: no description, accessible to all, not deprecated, an empty replacement and
        // no deprecation text.
        this(listener, function, null, method, parameters, context, Function.FunctionAccessibility.ALL, instance, false, "", null);
    }

    public JavaFunctionOverride(
            @NonNull FunctionListener listener,
            JavaFunction function,
            LocalizedString description,
            FunctionMethod method,
            List<ParameterDefinition<?>> parameters,
            boolean context,
            Function.FunctionAccessibility accessibility,
            Object instance,
            boolean deprecated,
            String replacement,
            LocalizedString deprecationDescription) {
        Assert.notNull(function);
        Assert.notNull(method);
        Assert.notNull(parameters);
        this.listener = listener;
        // createInstance reads this.method, so this assignment must come first; a static method
        // keeps no target instance.
        this.method = method;
        this.instance = createInstance(instance);
        this.function = function;
        this.description = description;
        // Copied into an immutable list, so later changes to the caller's list cannot alter
        // matching or binding.
        this.parameters = ImmutableList.copyOf(parameters);
        this.context = context;
        this.accessibility = accessibility;
        this.deprecated = deprecated;
        this.replacement = replacement;
        this.deprecationDescription = deprecationDescription;
    }

    private Object createInstance(Object instance) {
        Method method = this.method.getMethod();
        if (!Modifier.isStatic(method.getModifiers())) {
            return instance;
        } else {
            return null;
        }
    }

    @Override
    public String getName() {
        return getFunction().getName();
    }

    @Override
    public String getDescription() {
        return LocalizedString.getOrEmpty(description);
    }

    @Override
    public String getDeprecationDescription() {
        return LocalizedString.getOrEmpty(deprecationDescription);
    }

    @Override
    public Type<?>[] getParameterTypes() {
        // Declared types come from the method, while matchesArgs checks values against the
        // parameter definitions, so JavaFunction's type-based and value-based lookups read
        // different sources.
        return method.getParameterTypes();
    }

    @Override
    public Type<?> getReturnType() {
        return method.getReturnType();
    }

    boolean matchesReturnType(Type<?> returnType) {
        // A null, FUNCTION or FUNCTION_ARRAY request accepts any override. Otherwise the types
        // must be the same instance, or the request must be an array type whose element type is
        // this return type; so asking for an array of T accepts an override returning T.
        return returnType == null || returnType == Types.FUNCTION || returnType == Types.FUNCTION_ARRAY
                || returnType == getReturnType()
                || returnType instanceof ArrayType && ((ArrayType) returnType).getElementType() == getReturnType();
    }

    boolean matchesArgs(Object... args) {
        // The length check must come first, since wrapArguments looks up a parameter definition
        // for each argument position.
        if (args.length != parameters.size()) {
            return false;
        }
        try {
            List<Argument> arguments = wrapArguments(args);
            for (int i = 0; i < parameters.size(); i++) {
                if (!arguments.get(i).matches(parameters.get(i).getType())) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T call(Object... args) {
        try {
            Parameters parameters = new Parameters(wrapArguments(args));
            // The listener sees the wrapped Parameters and the raw values before the method runs;
            // an exception it throws is wrapped like any other.
            listener.beforeCall(parameters, args);
            return (T) method.invoke(instance, new ParameterBinder[] { new ParametersBinder(parameters, false) });
        } catch (IllegalArgumentException e) {
            logger.info("Error invoking function {} with arguments {} and resolved values {}", this, args, parameters.toString());
            throw new FunctionCallException(this, "illegal arguments", e);
        } catch (InvocationTargetException e) {
            logger.info("Error invoking function {} with arguments {} and resolved values {}", this, args, parameters.toString());
            throw new FunctionCallException(this, "function threw exception", e);
        } catch (Exception e) {
            logger.info("Error invoking function {} with arguments {} and resolved values {}", this, args, parameters.toString());
            throw new FunctionCallException(this, "unknown error", e);
        }
    }

    private List<Argument> wrapArguments(Object... args) {
        List<Argument> arguments = Lists.newArrayList();
        for (int i = 0; i < args.length; i++) {
            arguments.add(Argument.wrap(args[i], parameters.get(i)));
        }
        return arguments;
    }

    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder();
        toString.append(getName()).append("( ");
        if (!parameters.isEmpty()) {
            for (ParameterDefinition<?> param : parameters) {
                toString.append(param.getType()).append(" ").append(param.getId()).append(", ");
            }
            // Drops the trailing comma and space, so parameters a and b print as "name( <type> a,
            // <type> b )", and no parameters print as "name(  )".
            toString.setLength(toString.length() - 2);
        }
        toString.append(" )");
        return toString.toString();
    }

    @Override
    public JavaFunction getFunction() {
        return function;
    }

    @Override
    public boolean isContext() {
        return context;
    }

    @Override
    public Function.FunctionAccessibility getAccessibility() {
        return accessibility;
    }

    @Override
    public List<ParameterDefinition<?>> getParameters() {
        return parameters;
    }

    @Override
    public boolean isDeprecated() {
        return deprecated;
    }

    @Override
    public String getReplacement() {
        return replacement;
    }

}
