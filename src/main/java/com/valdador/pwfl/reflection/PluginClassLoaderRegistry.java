package com.valdador.pwfl.reflection;

import com.valdador.pwfl.reflection.exception.NoClassLoaderFoundException;

import org.springframework.stereotype.Component;

/**
 * Finds the class loader that loads a class by name: the system's, which the start sets.
 */
@Component
public class PluginClassLoaderRegistry {

	private ClassLoader systemClassLoader = getClass().getClassLoader();

	public void setSystemClassLoader(ClassLoader systemClassLoader) {
		this.systemClassLoader = systemClassLoader;
	}

	/**
	 * The loader that knows the class.
	 *
	 * @throws NoClassLoaderFoundException when none does
	 */
	public ClassLoader findClassLoader(String className) {
		try {
			Class.forName(className, false, systemClassLoader);
			return systemClassLoader;
		} catch (ClassNotFoundException | LinkageError e) {
			throw new NoClassLoaderFoundException(className);
		}
	}
}
