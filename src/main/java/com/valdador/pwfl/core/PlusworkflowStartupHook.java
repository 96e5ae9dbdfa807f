package com.valdador.pwfl.core;

/**
 * A hook that runs once the root context has started.
 */
public interface PlusworkflowStartupHook {

	void startup();
}
