package com.valdador.pwfl.component;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

/**
 * The value of one parameter in a call, read as the parameter's type.
 */
public class Argument {

    private final ParameterDefinition<?> definition;
    private final Object value;

    Argument(ParameterDefinition<?> definition, Object value) {
        this.definition = definition;
        this.value = value;
    }

    /**
     * Reads the value as the definition's type; a value that the type cannot read throws.
     */
    public static Argument wrap(Object value, ParameterDefinition<?> definition) {
        return new Argument(definition, definition.getType().read(value));
    }

    public boolean matches(Type<?> type) {
        return value == null || type == Types.FUNCTION || type.isInstance(value);
    }

    public Object get() {
        return value;
    }

    public ParameterDefinition<?> getDefinition() {
        return definition;
    }

    @Override
    public String toString() {
        return definition.getId() + "=" + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
    }
}
