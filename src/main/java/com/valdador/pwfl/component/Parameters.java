package com.valdador.pwfl.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The arguments of a call of a component or function, in the order of its parameters.
 */
public class Parameters {

    private final List<Argument> arguments;

    /**
     * Whether a function that the declaration calls reads the context of the call (its value may
     * differ in another call on the same variables).
     */
    private final boolean contextFunction;

    public Parameters(List<Argument> arguments) {
        this(arguments, false);
    }

    public Parameters(List<Argument> arguments, boolean contextFunction) {
        this.arguments = new ArrayList<>(arguments);
        this.contextFunction = contextFunction;
    }

    public boolean hasContextFunction() {
        return contextFunction;
    }

    /**
     * The value of the parameter of this id; null when there is none.
     */
    public Object get(String id) {
        Argument argument = getArgument(id);
        return argument == null ? null : argument.get();
    }

    public Argument getArgument(String id) {
        return arguments.stream().filter(argument -> argument.getDefinition().getId().equals(id)).findFirst().orElse(null);
    }

    public Argument getArgument(int index) {
        return arguments.get(index);
    }

    public int size() {
        return arguments.size();
    }

    /**
     * Each argument's text cut to the given length.
     */
    public String toString(int limit) {
        return arguments.stream().map(Argument::toString)
                .map(text -> text.length() > limit ? text.substring(0, limit) + "..." : text)
                .collect(Collectors.joining(", ", "[", "]"));
    }

    @Override
    public String toString() {
        return arguments.toString();
    }
}
