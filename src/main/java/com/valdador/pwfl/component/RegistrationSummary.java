package com.valdador.pwfl.component;

import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * What one registration of components gave: the components registered, the ids already registered
 * (with the source that holds them) and the classes whose components could not be made.
 */
@Getter
public class RegistrationSummary {

    private final List<WorkflowComponent> registeredComponents = new ArrayList<>();
    private final Map<String, String> duplicatedComponents = new LinkedHashMap<>();
    private final List<Class<?>> invalidComponents = new ArrayList<>();

    public void addRegisteredComponent(WorkflowComponent component) {
        registeredComponents.add(component);
    }

    public void addDuplicatedComponent(String componentId, String sourceId) {
        duplicatedComponents.put(componentId, sourceId);
    }

    public void addInvalidComponent(Class<?> componentClass) {
        invalidComponents.add(componentClass);
    }
}
