/*
 * Supplies the arguments for one method call from a single shared Parameters object, one parameter
 * index at a time. A parameter typed Parameters gets the whole object. In named mode, any other
 * parameter is matched by its Param id, or by the parameter's own name when that id is empty.
 * Otherwise it is matched by index. Callers are expected to ask supports before bind, because in
 * named mode bind reads the Param annotation that supports has checked is present.
 */
package com.valdador.pwfl.component.support;

import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.annotation.Param;

/**
 * Binds the call's parameters: a method parameter of type {@link Parameters} takes them all; the
 * others take the argument by their {@link Param} id (named) or by their position.
 */
public class ParametersBinder implements ParameterBinder {

    private final Parameters parameters;
    private final boolean named;

    public ParametersBinder(Parameters parameters, boolean named) {
        this.parameters = parameters;
        this.named = named;
    }

    @Override
    public boolean supports(InvocableMethod method, int index) {
        // A Parameters-typed parameter is accepted in both modes, whatever its annotation or
        // index.
        if (method.getParameterClass(index) == Parameters.class) {
            return true;
        }
        // Positional example: with 2 arguments, index 1 is supported and index 2 is not.
        return named ? method.getParameterAnnotation(index, Param.class) != null : index < parameters.size();
    }

    @Override
    public Object bind(InvocableMethod method, int index) {
        Class<?> type = method.getParameterClass(index);
        if (type == Parameters.class) {
            return parameters;
        }
        Argument argument = named ? parameters.getArgument(paramId(method, index)) : parameters.getArgument(index);
        // An argument that is absent yields null rather than an error.
        Object value = argument == null ? null : argument.get();
        // Only int or Integer targets are narrowed, e.g. a Long 5 becomes int 5; other numeric
        // targets get the value as stored.
        if (value instanceof Number && (type == int.class || type == Integer.class)) {
            return ((Number) value).intValue();
        }
        return value;
    }

    private String paramId(InvocableMethod method, int index) {
        String id = method.getParameterAnnotation(index, Param.class).value();
        return id.isEmpty() ? method.getParameterName(index) : id;
    }
}
