package com.valdador.pwfl.web.ui;

/**
 * The icons of the Silk pack that components name, as the icons of the user interface.
 */
public final class SilkIconPack {

	/** An application window. */
	public static final DivanteIcon APPLICATION = DivanteIcon.WINDOWS;

	private SilkIconPack() {
	}
}
