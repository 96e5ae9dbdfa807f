/*
 * Turns the JSON strings of an application's extended attributes into an ApplicationDeclaration. A
 * single ObjectMapper is set up with custom deserializers for parameter, condition and error
 * handler declarations. readApplication parses the three strings in turn and combines them with
 * the given id and flags. Any failure is reported as an InvalidComponentException.
 */
package com.valdador.pwfl.workflow.application.declaration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeserializer;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeserializer;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Reader used to deserialize workflow applications definition - as read from
 * extended attributes defined on the tool agent.
 */
@Component
public class ApplicationReader {

    /**
     * TypeReference keeps the generic Map type at runtime, so Jackson can apply the
     * ParameterDeclaration deserializer to every map value.
     */
    private static final TypeReference<Map<String, ParameterDeclaration>> PARAMETERS_REF = new TypeReference<Map<String, ParameterDeclaration>>() {
    };
    private static final TypeReference<ConditionDeclaration> CONDITION_REF = new TypeReference<ConditionDeclaration>() {
    };
    private static final TypeReference<ApplicationErrorHandlerDeclaration> ERROR_HANDLER_REF = new TypeReference<ApplicationErrorHandlerDeclaration>() {
    };

    private final ObjectMapper objectMapper;

    /**
     * Custom deserializers are registered here because the declaration types are built from JSON
     * by dedicated deserializer classes rather than by default bean mapping.
     */
    public ApplicationReader() {
        this.objectMapper = new ObjectMapper();
        SimpleModule parameterModule = new SimpleModule();
        parameterModule.addDeserializer(ParameterDeclaration.class, new ParameterDeserializer());
        objectMapper.registerModule(parameterModule);
        SimpleModule conditionModule = new SimpleModule();
        conditionModule.addDeserializer(ConditionDeclaration.class, new ConditionDeserializer());
        objectMapper.registerModule(conditionModule);
        SimpleModule errorHandlerModule = new SimpleModule();
        conditionModule.addDeserializer(ApplicationErrorHandlerDeclaration.class, new ApplicationErrorHandlerDeserializer());
        objectMapper.registerModule(errorHandlerModule);
    }

    public ApplicationDeclaration readApplication(String applicationId, String parametersJson, String conditionJson,
            String errorHandlerJson, boolean inactive, String customDescription) {
        try {
            // The strings are parsed in a fixed order: parameters, condition, then error handler.
            // The first one that fails to parse stops the process, and nothing is built from it.
            Map<String, ParameterDeclaration> parameters = objectMapper.readValue(parametersJson, PARAMETERS_REF);
            ConditionDeclaration condition = objectMapper.readValue(conditionJson, CONDITION_REF);
            ApplicationErrorHandlerDeclaration errorHandler = objectMapper.readValue(errorHandlerJson, ERROR_HANDLER_REF);
            ApplicationDeclaration application = new ApplicationDeclaration(applicationId, errorHandler, inactive);
            application.setCustomDescription(customDescription);
            application.setParameters(parameters);
            application.setCondition(condition);
            return application;
        } catch (Exception e) {
            throw new InvalidComponentException("Invalid application declaration.", e);
        }
    }

}
