package com.valdador.pwfl.component.support;

/**
 * Makes the instance of a component class that its methods run on.
 */
public interface InstanceFactory {

	<T> T createInstance(Class<T> clazz);
}
