/*
 * Wraps a reflected method and maps its return and parameter classes into the type system once, at
 * construction. Construction fails with IllegalArgumentException when the return type maps to
 * FUNCTION or FUNCTION_ARRAY, while parameters of those types are allowed.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.support.InvocableMethod;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.lang.reflect.Method;

public class FunctionMethod extends InvocableMethod {
    private final Type<?>[] parameterTypes;
    private final Type<?> returnType;

    public FunctionMethod(Method method) {
        super(method);

        this.returnType = Types.typeOf(method.getReturnType());
        assertNotFunctionType(returnType);

        // Reads the parameter count and classes through InvocableMethod, which works because
        // super(method) has already run.
        this.parameterTypes = new Type[getParameterCount()];
        for (int i = 0; i < getParameterCount(); i++) {
            this.parameterTypes[i] = Types.typeOf(getParameterClass(i));
        }
    }

    private void assertNotFunctionType(Type<?> type) {
        if (type == Types.FUNCTION || type == Types.FUNCTION_ARRAY) {
            throw new IllegalArgumentException("Function cannot return a FUNCTION type.");
        }
    }

    public Type<?> getParameterType(int index) {
        return this.parameterTypes[index];
    }

    /**
     * Returns a copy so callers cannot change the stored types. getParameterType reads the array
     * directly and throws ArrayIndexOutOfBoundsException for an index outside the parameter count.
     */
    public Type<?>[] getParameterTypes() {
        return this.parameterTypes.clone();
    }

    public Type<?> getReturnType() {
        return this.returnType;
    }
}
