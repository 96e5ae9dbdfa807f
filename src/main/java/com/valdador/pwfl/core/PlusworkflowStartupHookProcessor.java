package com.valdador.pwfl.core;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Runs the startup hooks, in the order of Ordered where a hook has one (one-time hooks once), when
 * the root context has been refreshed.
 */
@HookType(PlusworkflowStartupHook.class)
public class PlusworkflowStartupHookProcessor extends AbstractHookProcessor<PlusworkflowStartupHook>
		implements PlusworkflowStartupHook, ApplicationListener<ContextRefreshedEvent> {

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		if (event.getApplicationContext().getParent() == null) {
			startup();
		}
	}

	@Override
	public void startup() {
		everyHooks(PlusworkflowStartupHook::startup);
	}
}
