package com.valdador.pwfl.web.ui;

/**
 * A script injected into a part of the user interface; remove() takes it out again.
 */
public interface ScriptInjection {

	void remove();
}
