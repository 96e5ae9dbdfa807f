/*
 * Wraps a reflected method so it can be called with arguments chosen by binders. The index-based
 * accessors give a parameter's class, annotation and name, which binders receive through supports
 * and bind; invoke asks them for each argument in parameter order.
 */
package com.valdador.pwfl.component.support;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method whose parameters are bound by binders: each parameter takes the value of the first binder
 * that supports it.
 */
public class InvocableMethod {

    private final Method method;

    public InvocableMethod(Method method) {
        this.method = method;
        // Done once at construction, so invoke can also reach methods that are not public.
        method.setAccessible(true);
    }

    public Method getMethod() {
        return method;
    }

    public Class<?> getDeclaringClass() {
        return method.getDeclaringClass();
    }

    public int getParameterCount() {
        return method.getParameterCount();
    }

    public Class<?> getParameterClass(int index) {
        return method.getParameterTypes()[index];
    }

    public <A extends Annotation> A getParameterAnnotation(int index, Class<A> annotationClass) {
        return method.getParameters()[index].getAnnotation(annotationClass);
    }

    public String getParameterName(int index) {
        // Gives real names only when the class was compiled with parameter names kept; otherwise
        // names such as arg0.
        return method.getParameters()[index].getName();
    }

    /**
     * @throws IllegalArgumentException when no binder supports a parameter
     */
    public Object invoke(Object instance, ParameterBinder... binders) throws InvocationTargetException, IllegalAccessException {
        Object[] args = new Object[getParameterCount()];
        // Binder order matters: the first binder that supports a parameter decides its value.
        for (int i = 0; i < args.length; i++) {
            args[i] = bind(i, binders);
        }
        // The instance may be null only when the method is static.
        return method.invoke(instance, args);
    }

    private Object bind(int index, ParameterBinder... binders) {
        for (ParameterBinder binder : binders) {
            if (binder.supports(this, index)) {
                return binder.bind(this, index);
            }
        }
        throw new IllegalArgumentException("No value for parameter " + index + " of " + method);
    }
}
