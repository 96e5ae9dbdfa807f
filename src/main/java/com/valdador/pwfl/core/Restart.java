package com.valdador.pwfl.core;

/**
 * A way to restart the program on the host that runs it.
 */
public interface Restart {

	boolean isRestartSupported();

	void restart();
}
