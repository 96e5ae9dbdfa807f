package com.valdador.pwfl.core.function.annotation;

import com.valdador.pwfl.core.function.Function.FunctionAccessibility;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A workflow function: the method of a @Functions class. Methods of one name are the overrides of
 * one function.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Function {

	/**
	 * The function's name; the method's name when empty.
	 */
	String value() default "";

	/**
	 * Whether the function takes the calling context as its first argument.
	 */
	boolean context() default false;

	FunctionAccessibility accessibility() default FunctionAccessibility.ALL;
}
