package com.valdador.pwfl.workflow.form.action.annotation;

import com.valdador.pwfl.workflow.form.action.ActionUIFragment;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The script (a class path) of the actions of an @Actions class, and the parts of the activity's page it is injected into.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ActionsScript {

	String value();

	ActionUIFragment[] fragments();
}
