package com.valdador.pwfl.component.support;

/**
 * Makes the instances of the classes that components, functions and modules are declared in.
 */
public interface InstanceFactory {

    <T> T createInstance(Class<T> type);
}
