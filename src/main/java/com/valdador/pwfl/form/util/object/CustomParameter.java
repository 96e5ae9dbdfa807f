package com.valdador.pwfl.form.util.object;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A parameter of a form validator or setter, as its declaration gives it: the id (a variable id or
 * a plain text) and the form's value of that variable.
 */
@Getter
@AllArgsConstructor
public class CustomParameter {

	private String id;
	private String value;
}
