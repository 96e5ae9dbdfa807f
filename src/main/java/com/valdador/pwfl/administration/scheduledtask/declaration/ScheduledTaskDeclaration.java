package com.valdador.pwfl.administration.scheduledtask.declaration;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;

/**
 * A configured scheduled task as a component declaration: the registered task it runs (null where
 * none is registered under its id) and its parameters' stored values.
 */
public class ScheduledTaskDeclaration extends ComponentDeclaration {

    private final ScheduledTask taskComponent;

    public ScheduledTaskDeclaration(String id, ScheduledTask taskComponent) {
        super(id);
        this.taskComponent = taskComponent;
    }

    public ScheduledTask getTaskComponent() {
        return taskComponent;
    }
}
