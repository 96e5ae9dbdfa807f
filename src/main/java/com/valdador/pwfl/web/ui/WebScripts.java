package com.valdador.pwfl.web.ui;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * The scripts that the system and its plugins inject into each part of the user interface.
 */
@Component
public class WebScripts {

	private final Map<UIFragment, List<Resource>> scripts = new ConcurrentHashMap<>();

	public ScriptInjection inject(UIFragment fragment, Resource script) {
		List<Resource> fragmentScripts = scripts.computeIfAbsent(fragment, f -> new CopyOnWriteArrayList<>());
		fragmentScripts.add(script);
		return () -> fragmentScripts.remove(script);
	}
}
