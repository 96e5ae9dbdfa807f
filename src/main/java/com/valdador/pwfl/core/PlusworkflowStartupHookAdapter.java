package com.valdador.pwfl.core;

/**
 * The base of the startup hooks: a {@link com.valdador.pwfl.hook.annotation.Hook} bean of this kind runs its
 * startup through {@link PlusworkflowStartupHookProcessor} when the root context has started.
 */
public abstract class PlusworkflowStartupHookAdapter implements PlusworkflowStartupHook {

	@Override
	public void startup() {
	}
}
