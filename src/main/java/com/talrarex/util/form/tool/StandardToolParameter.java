package com.talrarex.util.form.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a parameter of a workflow tool's execute method: its id, description and whether the
 * tool reads it, writes it or both.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface StandardToolParameter {

	String id();

	String description();

	Mode mode();

	enum Mode {
		IN, IN_OUT
	}
}
