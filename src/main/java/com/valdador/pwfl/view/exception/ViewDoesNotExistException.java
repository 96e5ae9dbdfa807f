package com.valdador.pwfl.view.exception;

/**
 * No saved view stands under the id asked for. Unchecked: the search form provider rethrows it and
 * the view tile converter catches it from calls that do not declare it.
 */
public class ViewDoesNotExistException extends RuntimeException {

	public ViewDoesNotExistException(Long viewId) {
		super("View [" + viewId + "] does not exist");
	}
}
