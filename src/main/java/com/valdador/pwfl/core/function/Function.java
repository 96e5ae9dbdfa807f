package com.valdador.pwfl.core.function;

import com.valdador.pwfl.core.type.Type;

import java.util.List;

/**
 * A workflow function: a name and its overrides, one per list of parameter types.
 */
public interface Function {

	/**
	 * Where a function may be called: on the server and in the browser, or on the server only.
	 */
	enum FunctionAccessibility {
		ALL, SERVER
	}

	String getName();

	void addOverride(FunctionOverride override);

	void removeOverride(FunctionOverride override);

	List<FunctionOverride> getOverrides();

	FunctionOverride getOverride(Object... args);

	FunctionOverride getOverride(Type<?> returnType, Object... args);

	FunctionOverride getOverride(Type<?>... parameterTypes);

	FunctionOverride getOverride(Type<?> returnType, Type<?>... parameterTypes);
}
