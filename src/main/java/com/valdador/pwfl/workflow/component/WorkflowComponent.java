package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.support.InvocableMethod;
import com.valdador.pwfl.component.support.ParameterBinder;
import com.valdador.pwfl.component.support.ParametersBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A registered component of the workflow (action, validator, application, data chooser, scheduled
 * task, data source...): its definition, kept in the registry under its kind and id, and the method
 * of its class's instance that runs it, if it has one.
 */
public abstract class WorkflowComponent extends ComponentDefinition {

    private final InvocableMethod method;
    private final Object instance;

    protected WorkflowComponent(ComponentDefinition definition) {
        this(definition, null, null);
    }

    protected WorkflowComponent(ComponentDefinition definition, Method method, Object instance) {
        super(definition);
        this.method = method == null ? null : new InvocableMethod(method);
        this.instance = instance;
    }

    /**
     * Runs the component's method: its {@link com.valdador.pwfl.component.annotation.Param} parameters
     * (and a {@link Parameters} one) take the call's parameters, each other one the first of the
     * context objects that is of its type.
     */
    public Object invokeWithResult(Parameters parameters, Object... context) {
        try {
            return method.invoke(instance, new ParametersBinder(parameters, true), new ContextBinder(context));
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Component [" + getId() + "] failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class ContextBinder implements ParameterBinder {

        private final Object[] context;

        ContextBinder(Object[] context) {
            this.context = context;
        }

        @Override
        public boolean supports(InvocableMethod method, int index) {
            return find(method, index) != null;
        }

        @Override
        public Object bind(InvocableMethod method, int index) {
            return find(method, index);
        }

        private Object find(InvocableMethod method, int index) {
            for (Object object : context) {
                if (method.getParameterClass(index).isInstance(object)) {
                    return object;
                }
            }
            return null;
        }
    }
}
