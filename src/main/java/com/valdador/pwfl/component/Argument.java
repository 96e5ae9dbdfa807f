package com.valdador.pwfl.component;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

/**
 * The value of one parameter in a call, read as the parameter's type.
 */
public class Argument {

    private final ParameterDefinition<?> definition;
    private final Object value;
    private final Object given;

    Argument(ParameterDefinition<?> definition, Object value) {
        this(definition, value, value);
    }

    private Argument(ParameterDefinition<?> definition, Object value, Object given) {
        this.definition = definition;
        this.value = value;
        this.given = given;
    }

    /**
     * Reads the value as the definition's type; a value that the type cannot read throws.
     */
    public static Argument wrap(Object value, ParameterDefinition<?> definition) {
        return new Argument(definition, definition.getType().read(value), value);
    }

    /**
     * Any value reads as text, so a text parameter matches only a value given as text: an override
     * taking numbers is then chosen for numbers, whatever order the overrides stand in.
     */
    public boolean matches(Type<?> type) {
        return value == null || type == Types.FUNCTION || type.isInstance(value)
                && (type.javaType() != String.class || given == null || given instanceof CharSequence);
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
