package com.talrarex.util.form.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a workflow tool class (a static execute method taking one AppParameter per parameter,
 * run by the engine's tool agent) for those who build processes: its id, name, category,
 * description, icon and kind.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StandardTool {

	String id();

	String name();

	String category();

	String description();

	String icon();

	Type type();

	enum Type {
		JAVA_APPLICATION
	}
}
