package com.valdador.pwfl.core;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * A hook that runs once the root context has started: each bean of this kind runs its startup when
 * the root context is refreshed, in the order of Ordered where a hook has one.
 */
public abstract class PlusworkflowStartupHookAdapter implements ApplicationListener<ContextRefreshedEvent> {

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		if (event.getApplicationContext().getParent() == null) {
			startup();
		}
	}

	public void startup() {
	}
}
