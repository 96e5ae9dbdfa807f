/*
 * Picks one of two values of the same type by a Boolean condition, with an overload for each
 * scalar type and each array type. Every overload passes its arguments to one private helper that
 * returns Object, then casts the result back to its own type. A null condition, or a null in
 * either branch, gives null even when the null branch is not the one chosen.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

@Functions
@FunctionsScript("/functions/if.js")
public class ConditionalFunctions {

	@Function
	public Long ifFn(Boolean condition, Long trueParam, Long falseParam) {
		// The cast cannot fail, because the helper only ever returns one of the two arguments, and
		// both are declared with this overload's type.
		return (Long) ifWithValidateParam(condition, trueParam, falseParam);
	}

	@Function
	public Long[] ifFn(Boolean condition, Long[] trueParam, Long[] falseParam) {
		return (Long[]) ifWithValidateParam(condition, trueParam, falseParam);
	}

	@Function
	public Double ifFn(Boolean condition, Double trueParam, Double falseParam) {
		return (Double) ifWithValidateParam(condition, trueParam, falseParam);
	}

	@Function
	public Double[] ifFn(Boolean condition, Double[] trueParam, Double[] falseParam) {
		return (Double[]) ifWithValidateParam(condition, trueParam, falseParam);
	}

	@Function
	public String ifFn(Boolean condition, String trueParam, String falseParam) {
		return (String) ifWithValidateParam(condition, trueParam, falseParam);
	}

	@Function
	public String[] ifFn(Boolean condition, String[] trueParam, String[] falseParam) {
		return (String[]) ifWithValidateParam(condition, trueParam, falseParam);
	}

	@Function
	public LocalDate ifFn(Boolean condition, LocalDate trueParam, LocalDate falseParam) {
		return (LocalDate) ifWithValidateParam(condition, trueParam, falseParam);
	}

	@Function
	public LocalDate[] ifFn(Boolean condition, LocalDate[] trueParam, LocalDate[] falseParam) {
		return (LocalDate[]) ifWithValidateParam(condition, trueParam, falseParam);
	}

	@Function
	public LocalDateTime ifFn(Boolean condition, LocalDateTime trueParam, LocalDateTime falseParam) {
		return (LocalDateTime) ifWithValidateParam(condition, trueParam, falseParam);
	}

	@Function
	public LocalDateTime[] ifFn(Boolean condition, LocalDateTime[] trueParam, LocalDateTime[] falseParam) {
		return (LocalDateTime[]) ifWithValidateParam(condition, trueParam, falseParam);
	}

	@Function
	public Boolean ifFn(Boolean condition, Boolean trueParam, Boolean falseParam) {
		return (Boolean) ifWithValidateParam(condition, trueParam, falseParam);
	}

	@Function
	public Boolean[] ifFn(Boolean condition, Boolean[] trueParam, Boolean[] falseParam) {
		return (Boolean[]) ifWithValidateParam(condition, trueParam, falseParam);
	}

	// Yields null as soon as any of the arguments is null
	private Object ifWithValidateParam(Boolean condition, Object trueParam, Object falseParam) {
		// For example, condition true, trueParam 5 and falseParam null yield null rather than 5,
		// so callers must supply both branches to get a value.
		if (condition == null || trueParam == null || falseParam == null) {
			return null;
		}

		// The condition is unboxed only after the null check, so this line cannot throw
		// NullPointerException.
		return condition ? trueParam : falseParam;
	}

}
