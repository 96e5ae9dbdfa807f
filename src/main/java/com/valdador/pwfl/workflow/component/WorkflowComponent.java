package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.component.ComponentDefinition;

/**
 * A registered component of the workflow (action, validator, application, data chooser, scheduled
 * task, data source...): its definition, kept in the registry under its kind and id.
 */
public abstract class WorkflowComponent extends ComponentDefinition {

    protected WorkflowComponent(ComponentDefinition definition) {
        super(definition);
    }
}
