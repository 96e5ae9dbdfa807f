package com.valdador.pwfl.view.exception;

/**
 * No saved view stands under the id asked for.
 */
public class ViewDoesNotExistException extends Exception {

	public ViewDoesNotExistException(Long viewId) {
		super("View [" + viewId + "] does not exist");
	}
}
