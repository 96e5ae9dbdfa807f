package com.valdador.pwfl.translation;

/**
 * Where a translator's messages are used: on the server, or sent to the browser.
 */
public enum TranslatorScope {
	SERVER, BROWSER
}
