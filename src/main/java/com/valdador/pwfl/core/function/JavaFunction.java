/*
 * Holds a function name and its ordered list of Java overrides, and picks which override to run. A
 * lookup either tests each override against actual argument values or compares declared parameter
 * types exactly. It then prefers the first candidate whose return type fits and otherwise falls
 * back to the first candidate. The call methods run the chosen override and throw
 * FunctionCallException when none matches.
 */
package com.valdador.pwfl.core.function;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.valdador.pwfl.core.type.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.Assert;

public class JavaFunction implements Function {

    private final String name;
    /**
     * Insertion order settles ties: an earlier override wins whenever several fit equally.
     */
    private final List<JavaFunctionOverride> overrides = Lists.newArrayList();

    public JavaFunction(String name) {
        Assert.hasText(name);
        this.name = name;
    }

    @Override
    public void addOverride(FunctionOverride override) {
        Assert.notNull(override);
        // Only JavaFunctionOverride is accepted, since lookup relies on its matchesArgs and
        // matchesReturnType; any other type fails with IllegalArgumentException. Duplicate
        // parameter types are not checked here.
        Assert.isTrue(override instanceof JavaFunctionOverride, "Override must be instance of JavaFunctionOverride");
        overrides.add((JavaFunctionOverride) override);
    }

    @Override
    public void removeOverride(FunctionOverride override) {
        // Removal uses the argument's equals, and JavaFunctionOverride keeps Object.equals, so
        // only the very instance that was added is removed.
        overrides.remove(override);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<FunctionOverride> getOverrides() {
        // Returns a snapshot copy, so changes must go through addOverride or removeOverride.
        return ImmutableList.copyOf(overrides);
    }

    @Override
    public JavaFunctionOverride getOverride(Object... args) {
        return getOverride(null, args);
    }

    @Override
    public JavaFunctionOverride getOverride(Type<?> returnType, Object... args) {
        return getOverride(returnType, override -> override.matchesArgs(args));
    }

    private JavaFunctionOverride getOverride(Type<?> returnType, List<Type<?>> parameterTypes) {
        return getOverride(returnType, parameterTypes.toArray(new Type<?>[parameterTypes.size()]));
    }

    @Override
    public JavaFunctionOverride getOverride(Type<?>... parameterTypes) {
        return getOverride(null, parameterTypes);
    }

    @Override
    public JavaFunctionOverride getOverride(Type<?> returnType, Type<?>... parameterTypes) {
        // Arrays.equals compares element by element, so only an exact match of length, order and
        // each type counts.
        return getOverride(returnType, override -> Arrays.equals(parameterTypes, override.getParameterTypes()));
    }

    /**
     * Example: overrides A returning X and B returning Y both pass the filter. A request for Y
     * returns B, and a request for an unrelated type falls back to A. A null return type returns
     * A, because matchesReturnType accepts null.
     */
    private JavaFunctionOverride getOverride(Type<?> returnType,
            java.util.function.Function<JavaFunctionOverride, Boolean> argumentsMatches) {
        List<JavaFunctionOverride> candidateOverrides = new ArrayList<>();
        for (JavaFunctionOverride override : overrides) {
            if (argumentsMatches.apply(override)) {
                candidateOverrides.add(override);
            }
        }

        for (JavaFunctionOverride override : candidateOverrides) {
            if (override.matchesReturnType(returnType)) {
                return override;
            }
        }

        return candidateOverrides.isEmpty() ? null : candidateOverrides.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> T call(Type<?> returnType, Object... args) {
        JavaFunctionOverride override = getOverride(returnType, args);
        if (override != null) {
            return (T) override.call(args);
        }
        throw new FunctionCallException(this, "no function matching args " + Arrays.toString(args));
    }

    public <T> T call(Object... args) {
        // The cast selects the call(Type, Object...) overload; a bare null would also fit the List
        // overload.
        return call((Type<?>) null, args);
    }

    @SuppressWarnings("unchecked")
    public <T> T call(Type<?> returnType, List<Type<?>> parameterTypes, Object... args) throws FunctionCallException {
        JavaFunctionOverride override = getOverride(returnType, parameterTypes);
        if (override != null) {
            return (T) override.call(args);
        } else {
            throw new FunctionCallException(this, "no function matching parameters types " + parameterTypes);
        }
    }

    public <T> T call(List<Type<?>> parameterTypes, Object... args) throws FunctionCallException {
        return call(null, parameterTypes, args);
    }

    @Override
    public String toString() {
        return name + "() [" + overrides.size() + " overrides]";
    }

}
