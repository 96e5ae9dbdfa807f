package com.talrarex.util.classLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Loads the classes that settings and declarations name (data choosers, handlers, interceptors)
 * through the program's own class loader, and runs a method of a new instance of one.
 */
public class PlusClassLoader extends ClassLoader {

	public PlusClassLoader() {
		super(PlusClassLoader.class.getClassLoader());
	}

	public Class<?> forName(String className) throws ClassNotFoundException {
		return Class.forName(className, true, this);
	}

	/**
	 * The names of the public methods of the class: those it declares, or with includeInherited
	 * also those it inherits.
	 */
	public Set<String> getClassMethodNames(String className, boolean includeInherited) throws ClassNotFoundException {
		Class<?> clazz = forName(className);
		Method[] methods = includeInherited ? clazz.getMethods() : clazz.getDeclaredMethods();
		return Arrays.stream(methods).map(Method::getName).collect(Collectors.toSet());
	}

	/**
	 * Makes an instance of the class with its constructor without arguments and calls the method
	 * that takes the given types; whatever fails comes back unchecked, with its cause.
	 */
	public Object executeClassMethod(String className, String methodName, Object[] args, Class<?>[] argTypes) {
		try {
			Class<?> clazz = forName(className);
			Method method = clazz.getMethod(methodName, argTypes);
			return method.invoke(clazz.getDeclaredConstructor().newInstance(), args);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Method " + methodName + " of " + className + " failed", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot call " + methodName + " of " + className, e);
		}
	}
}
