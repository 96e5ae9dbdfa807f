package com.valdador.pwfl.workflow.application.declaration;

import com.google.common.collect.Maps;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;

import java.util.Map;

import lombok.Data;

/**
 * The full application error handler declaration.
 * <p>
 * The possible declared values are: the type of error handling (STOP or
 * CONTINUE), the comment, the user message, the variable setters and whether
 * the error is added to the comment.
 */
@Data
public class ApplicationErrorHandlerDeclaration {

    /**
     * Filled once in the static initializer and only read afterwards. Being static, Lombok's
     * equals, hashCode and toString ignore it.
     */
    private static Map<String, ParameterDefinition<?>> definitions = Maps.newHashMap();

    static {
        definitions.put("comment", new ParameterDefinition("comment", (Type) Types.STRING));
        definitions.put("userMessage", new ParameterDefinition("userMessage", (Type) Types.STRING));
        definitions.put("variables", new ParameterDefinition("variables", (Type) Types.VARIABLE_ARRAY));
        definitions.put("values", new ParameterDefinition("values", (Type) Types.STRING_ARRAY));
        definitions.put("addErrorToComment", new ParameterDefinition("addErrorToComment", (Type) Types.BOOLEAN));
    }

    /**
     * Returns null for an id not listed above.
     */
    public static ParameterDefinition<?> getParameterDefinition(String parameterId) {
        return definitions.get(parameterId);
    }

    private ApplicationErrorHandlerType type;
    private ParameterDeclaration comment;
    private ParameterDeclaration userMessage;
    /**
     * Declared parameters keyed by name. The value shape depends on the JSON the reader parsed.
     */
    private Map<String, ParameterDeclaration> setters;
    private ParameterDeclaration addErrorToComment;

    /**
     * STOP and CONTINUE are the only two handling modes a declaration can name.
     */
    public enum ApplicationErrorHandlerType {
        STOP, CONTINUE
    }

}
