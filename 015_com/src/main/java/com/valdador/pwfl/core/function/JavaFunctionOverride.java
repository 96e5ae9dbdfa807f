/*
 * Binds one Java method and its translated parameter definitions to the object it is invoked on,
 * exposing them as a FunctionOverride of its JavaFunction. Arguments arrive as plain objects and
 * are wrapped into Argument values against the matching parameter definitions; call then passes
 * them to the FunctionMethod through a ParametersBinder. matchesArgs uses the same wrapping to
 * test argument types without invoking anything, and call reports every invocation failure as a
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
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Represents single method override implemented as java method in source code.
 *
 */
public class JavaFunctionOverride implements FunctionOverride {
    private static final Logger logger = LoggerFactory.getLogger(JavaFunctionOverride.class);

    private final JavaFunction function;
    private final LocalizedString description;
    private final Object instance;
    private final FunctionMethod method;
    private final boolean context;
    private final Function.FunctionAccessibility accessibility;
    private final List<ParameterDefinition<?>> parameters;

    private boolean deprecated;
    private String replacement;

    /**
     * Defaults to no description, accessibility ALL, not deprecated and an empty replacement.
     */
    public JavaFunctionOverride(JavaFunction function, FunctionMethod method, List<ParameterDefinition<?>> parameters, boolean context, Object instance) {
        this(function, null, method, parameters, context, Function.FunctionAccessibility.ALL, instance, false, "");
    }

    public JavaFunctionOverride(JavaFunction function, LocalizedString description, FunctionMethod method, List<ParameterDefinition<?>> parameters, boolean context, Function.FunctionAccessibility accessibility, Object instance, boolean deprecated, String replacement) {
        Assert.notNull(function);
        Assert.notNull(method);
        Assert.notNull(parameters);
        this.method = method;
        // Must follow the assignment of this.method, because createInstance reads it.
        this.instance = createInstance(instance);
        this.function = function;
        this.description = description;
        // Copied into an immutable list, so later changes to the caller's list do not reach this
        // override and getParameters returns a list that cannot be modified.
        this.parameters = ImmutableList.copyOf(parameters);
        this.context = context;
        this.accessibility = accessibility;
        this.deprecated = deprecated;
        this.replacement = replacement;
    }

    /**
     * A static method is invoked with a null target, so the supplied instance is dropped; for
     * instance methods it is kept as given.
     */
    private Object createInstance(Object instance) {
        Method method = this.method.getMethod();
        //if method is static, no need to create instance of the declaring class
        if (Modifier.isStatic(method.getModifiers())) {
            return null;
        }
        return instance;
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
    public Type<?>[] getParameterTypes() {
        return method.getParameterTypes();
    }

    @Override
    public Type<?> getReturnType() {
        return method.getReturnType();
    }

    /**
     * Checks whether arguments match given override in signature.
     *
     * @param args Arguments to check
     * @return <code>true</code> if arguments match parameters of this override,
     * <code>false</code> otherwise
     */
    boolean matchesArgs(Object... args) {
        // The length test runs first because wrapArguments indexes parameters by argument
        // position: two parameters with three arguments return false here instead of failing
        // inside wrapArguments.
        if (args.length != parameters.size()) {
            return false;
        }
        // Any exception thrown while wrapping or comparing an argument counts as a mismatch, so
        // this method returns false instead of throwing.
        try {
            List<com.valdador.pwfl.component.Argument> arguments = wrapArguments(args);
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
            logger.debug("Invoking function {} with arguments {}", this, args);
            // If there are more arguments than parameters, wrapArguments fails with an index
            // error, which is not an IllegalArgumentException and so lands in the "unknown error"
            // branch.
            Parameters parameters = new Parameters(wrapArguments(args));
            return (T) method.invoke(instance, new ParameterBinder[]{new ParametersBinder(parameters, false)});
        } catch (IllegalArgumentException e) {
            throw new FunctionCallException(this, "illegal arguments", e);
        } catch (InvocationTargetException e) {
            throw new FunctionCallException(this, "function threw exception", e);
        } catch (Exception e) {
            throw new FunctionCallException(this, "unknown error", e);
        }
    }

    /**
     * Argument i is wrapped with parameter definition i, so callers must pass no more arguments
     * than there are parameters.
     */
    private List<Argument> wrapArguments(Object... args) {
        List<com.valdador.pwfl.component.Argument> arguments = Lists.newArrayList();
        for (int i = 0; i < args.length; i++) {
            arguments.add(Argument.wrap(args[i], parameters.get(i)));
        }
        return arguments;
    }

    @Override
    public String toString() {
        // Produces text such as "sum( A a, B b )" for parameters with types A and B and ids a and
        // b; setLength drops the trailing ", ", and with no parameters the result is "sum(  )".
        StringBuilder toString = new StringBuilder()
                .append(getName())
                .append("( ");
        if (!parameters.isEmpty()) {
            for (ParameterDefinition<?> param : parameters) {
                toString.append(param.getType())
                        .append(" ")
                        .append(param.getId())
                        .append(", ");
            }
            toString.setLength(toString.length() - 2);
        }
        return toString.append(" )").toString();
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
    public boolean isDeprecated() { return deprecated; }

    @Override
    public String getReplacement() { return replacement; }
}
