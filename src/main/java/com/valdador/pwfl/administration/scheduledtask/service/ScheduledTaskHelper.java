package com.valdador.pwfl.administration.scheduledtask.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Finds the classes that scheduled tasks name, through the class loader of the application, and
 * the registered scheduled task components among them. A component's parameter is stored as the
 * JSON object {"id": parameter id, "value": its text, or an array of texts}.
 */
@Component
public class ScheduledTaskHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    private ObjectProvider<WorkflowComponentRegistry> workflowComponentRegistry;

    public boolean isAvailable(String className) {
        return ClassUtils.isPresent(className, classLoader());
    }

    public Class<?> findClass(String className) throws ClassNotFoundException {
        return ClassUtils.forName(className, classLoader());
    }

    /**
     * The class of a stored parameter type (a class name, a primitive's name or an array's, as
     * "java.lang.String[]").
     */
    public Class<?> getParameterClass(String type) throws ClassNotFoundException {
        return ClassUtils.forName(type, classLoader());
    }

    private ClassLoader classLoader() {
        return ClassUtils.getDefaultClassLoader();
    }

    /**
     * Whether the class defines a registered scheduled task component.
     */
    public boolean isComponent(String className) {
        return getComponent(className) != null;
    }

    /**
     * @return the scheduled task component that the class defines; null where it defines none (or no
     *         component registry is running)
     */
    public ScheduledTask getComponent(String className) {
        WorkflowComponentRegistry registry = workflowComponentRegistry.getIfAvailable();
        for (ScheduledTask task : registry == null ? List.<ScheduledTask>of() : registry.getScheduledTasks()) {
            Class<?> sourceClass = registry.getScheduledTaskClass(task.getId());
            if (sourceClass != null && sourceClass.getName().equals(className)) {
                return task;
            }
        }
        return null;
    }

    /**
     * The component parameter's id; empty where the stored value is no component parameter.
     */
    public Optional<String> findComponentParameterId(ScheduledTasksParametersTable parameter) {
        JsonNode node = read(parameter);
        return node != null && node.has("id") && node.has("value") ? Optional.of(node.get("id").asText()) : Optional.empty();
    }

    public String getComponentParameterId(ScheduledTasksParametersTable parameter) {
        return findComponentParameterId(parameter).orElseThrow(() -> new IllegalArgumentException(
                "Parameter at position " + parameter.getParameter_position() + " is no component parameter"));
    }

    public String getComponentValue(ScheduledTasksParametersTable parameter) {
        JsonNode value = read(parameter).get("value");
        return value.isNull() ? null : value.asText();
    }

    public List<String> getComponentArrayValue(ScheduledTasksParametersTable parameter) {
        List<String> values = new ArrayList<>();
        for (JsonNode value : read(parameter).get("value")) {
            values.add(value.isNull() ? null : value.asText());
        }
        return values;
    }

    private JsonNode read(ScheduledTasksParametersTable parameter) {
        try {
            JsonNode node = MAPPER.readTree(parameter.getParameter_value());
            return node != null && node.isObject() ? node : null;
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
