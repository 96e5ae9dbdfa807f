/*
 * Represents one Java method exposed as an override of a named function, holding its parameter
 * definitions, translated texts, accessibility and deprecation data. Callers use matchesArgs and
 * matchesReturnType to pick an override, then call it. The call wraps the raw arguments against
 * the parameter definitions, notifies the listener and invokes the method reflectively through a
 * single parameter binder. Any failure during a call is rethrown as FunctionCallException.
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

    /**
     * Target object of the reflective call; it is null for static methods, as decided by
     * createInstance.
     */
    private final Object instance;

    private final FunctionMethod method;

    private final boolean context;

    private final Function.FunctionAccessibility accessibility;

    /**
     * Immutable copy made in the constructor, so later changes to the caller's list do not reach
     * this override.
     */
    private final List<ParameterDefinition<?>> parameters;

    private boolean deprecated;

    private String replacement;

    private LocalizedString deprecationDescription;

    /**
     * Shortcut for overrides without translated texts or deprecation: accessibility ALL, not
     * deprecated, an empty replacement and no descriptions.
     */
    public JavaFunctionOverride(FunctionListener listener, JavaFunction function, FunctionMethod method,
            List<ParameterDefinition<?>> parameters, boolean context, Object instance) {
        this(listener, function, null, method, parameters, context, Function.FunctionAccessibility.ALL,
                instance, false, "", null);
    }

    public JavaFunctionOverride(@NonNull FunctionListener listener, JavaFunction function, LocalizedString description,
            FunctionMethod method, List<ParameterDefinition<?>> parameters, boolean context,
            Function.FunctionAccessibility accessibility, Object instance, boolean deprecated, String replacement,
            LocalizedString deprecationDescription) {
        // A null listener fails here with NullPointerException. Function, method and parameters
        // must also be non-null, while description, accessibility and the deprecation fields are
        // not checked.
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        Assert.notNull(function);
        Assert.notNull(method);
        Assert.notNull(parameters);
        this.listener = listener;
        this.method = method;
        // Must run after this.method is assigned, because createInstance reads it.
        this.instance = createInstance(instance);
        this.function = function;
        this.description = description;
        this.parameters = ImmutableList.copyOf(parameters);
        this.context = context;
        this.accessibility = accessibility;
        this.deprecated = deprecated;
        this.replacement = replacement;
        this.deprecationDescription = deprecationDescription;
    }

    /**
     * Static methods ignore the target object, so the instance is kept only for instance methods
     * and dropped otherwise.
     */
    private Object createInstance(Object instance) {
        Method method = this.method.getMethod();
        if (!Modifier.isStatic(method.getModifiers())) {
            return instance;
        }

        return null;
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
        return method.getParameterTypes();
    }

    @Override
    public Type<?> getReturnType() {
        return method.getReturnType();
    }

    /**
     * A null expected type, or the generic FUNCTION and FUNCTION_ARRAY types, accept any override.
     * Otherwise the expected type must be the very same object as this return type, or an
     * ArrayType whose element type is this return type.
     */
    boolean matchesReturnType(Type<?> returnType) {
        return returnType == null
                || returnType == Types.FUNCTION
                || returnType == Types.FUNCTION_ARRAY
                || returnType == getReturnType()
                || (returnType instanceof ArrayType
                && ((ArrayType) returnType).getElementType() == getReturnType());
    }

    boolean matchesArgs(Object... args) {
        // Checked before wrapping, because wrapArguments looks up parameters by argument position
        // and would fail on extra arguments.
        if (args.length != parameters.size()) {
            return false;
        }
        try {
            // Argument.wrap pairs each raw value with its parameter definition, and every position
            // must then match the declared type.
            List<Argument> arguments = wrapArguments(args);
            for (int i = 0; i < parameters.size(); i++) {
                if (!arguments.get(i).matches(parameters.get(i).getType())) {
                    return false;
                }
            }
        } catch (Exception e) {
            // arguments that cannot be wrapped do not match this override
            return false;
        }
        return true;
    }

    /**
     * The result is cast without a check to the caller's type, so a wrong expected type only fails
     * where the value is used.
     */
    @SuppressWarnings({ "unchecked", "unused" })
    public <T> T call(Object... args) {
        try {
            // The listener sees the resolved parameters before invocation, so it is notified even
            // when the method then throws. The whole Parameters object is passed through one
            // ParametersBinder as the only binder argument.
            Parameters parameters = new Parameters(wrapArguments(args));
            listener.beforeCall(parameters, args);
            return (T) method.invoke(instance, new ParameterBinder[] { new ParametersBinder(parameters, false) });
        } catch (IllegalArgumentException e) {
            logger.debug("Error invoking function {} with arguments {} and resolved values {}",
                    this, args, this.parameters.toString());
            throw new FunctionCallException(this, "illegal arguments", e);
        } catch (InvocationTargetException e) {
            logger.debug("Error invoking function {} with arguments {} and resolved values {}",
                    this, args, this.parameters.toString());
            // Here the function body itself threw, and the InvocationTargetException is kept as
            // the cause.
            throw new FunctionCallException(this, "function threw exception", e);
        } catch (Exception e) {
            logger.debug("Error invoking function {} with arguments {} and resolved values {}",
                    this, args, this.parameters.toString());
            // Any other failure becomes an unknown error, including a wrapping failure when more
            // arguments are given than parameters.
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
        // Example: function sum with parameters a and b gives "sum( <type of a> a, <type of b> b
        // )"; with no parameters it gives "sum(  )".
        StringBuilder toString = new StringBuilder().append(getName()).append("( ");
        if (!parameters.isEmpty()) {
            for (ParameterDefinition<?> param : parameters) {
                toString.append(param.getType()).append(" ").append(param.getId()).append(", ");
            }
            toString.setLength(toString.length() - 2); // delete last comma and space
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
    public boolean isDeprecated() {
        return deprecated;
    }

    @Override
    public String getReplacement() {
        return replacement;
    }

}
