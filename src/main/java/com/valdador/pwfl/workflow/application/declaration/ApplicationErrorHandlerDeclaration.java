/*
 * Holds the configured error-handling settings for an application, plus a fixed table of parameter
 * definitions keyed by parameter id that the factory uses to evaluate each setting with the right
 * type. The comment, user message and flag are single parameters, while the variables and values
 * to assign sit in the setters map.
 */
package com.valdador.pwfl.workflow.application.declaration;

import com.google.common.collect.Maps;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;

import java.util.Map;

import lombok.Data;

@Data
public class ApplicationErrorHandlerDeclaration {

    /**
     * Filled once by the static block when the class loads; getParameterDefinition returns null
     * for any id not listed there.
     */
    private static Map<String, ParameterDefinition<?>> definitions = Maps.newHashMap();

    static {
        definitions.put("comment", new ParameterDefinition<>("comment", Types.STRING));
        definitions.put("userMessage", new ParameterDefinition<>("userMessage", Types.STRING));
        definitions.put("variables", new ParameterDefinition<>("variables", Types.VARIABLE_ARRAY));
        definitions.put("values", new ParameterDefinition<>("values", Types.STRING_ARRAY));
        definitions.put("addErrorToComment", new ParameterDefinition<>("addErrorToComment", Types.BOOLEAN));
    }

    public static ParameterDefinition<?> getParameterDefinition(String parameterId) {
        return definitions.get(parameterId);
    }

    private ApplicationErrorHandlerType type;
    private ParameterDeclaration comment;
    private ParameterDeclaration userMessage;
    /**
     * The factory reads only the keys "variables" and "values" from this map; any other key is
     * ignored.
     */
    private Map<String, ParameterDeclaration> setters;
    private ParameterDeclaration addErrorToComment;

    public enum ApplicationErrorHandlerType {
        STOP,
        CONTINUE;
    }
}
