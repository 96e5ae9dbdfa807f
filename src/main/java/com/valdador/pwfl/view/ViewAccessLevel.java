package com.valdador.pwfl.view;

/**
 * Who sees a saved search view: its owner alone, or every user.
 */
public enum ViewAccessLevel {
	PRIVATE, PUBLIC
}
