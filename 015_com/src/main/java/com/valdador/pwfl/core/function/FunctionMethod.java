package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.support.InvocableMethod;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.lang.reflect.Method;

/**
 * Representation of java method designated to be function method. This class is
 * an extension of {@link InvocableMethod} with detailed method parameters and
 * return types. Using it we can separate method's type interpretation and arguments
 * binding. Creating instances of this class are also method verification before
 * create actual instance of function from java method.
 *
 */
public class FunctionMethod extends InvocableMethod {

    private final Type<?>[] parameterTypes;
    private final Type<?> returnType;

    /**
     * Construction doubles as validation: it throws IllegalArgumentException if the return type or
     * any parameter maps to FUNCTION or FUNCTION_ARRAY. No FunctionMethod exists for such a
     * method.
     */
    public FunctionMethod(Method method) {
        super(method);
        this.returnType = Types.typeOf(method.getReturnType());
        assertNotFunctionType(returnType);
        this.parameterTypes = new Type[getParameterCount()];
        for (int i = 0; i < getParameterCount(); i++) {
            this.parameterTypes[i] = Types.typeOf(getParameterClass(i));
            assertNotFunctionType(parameterTypes[i]);
        }
    }

    private void assertNotFunctionType(Type<?> type) {
        if (type == Types.FUNCTION || type == Types.FUNCTION_ARRAY) {
            throw new IllegalArgumentException("Function arguments and return cannot be a FUNCTION type.");
        }
    }

    public Type<?> getParameterType(int index) {
        return parameterTypes[index];
    }

    public Type<?>[] getParameterTypes() {
        // Returns a copy so callers cannot replace entries in the stored array. The Type elements
        // themselves are shared.
        return parameterTypes.clone();
    }

    public Type<?> getReturnType() {
        return returnType;
    }
}
