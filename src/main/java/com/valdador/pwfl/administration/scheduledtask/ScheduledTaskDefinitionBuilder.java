package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;

/**
 * Fills a scheduled task's definition in its {@link com.valdador.pwfl.component.annotation.Define}
 * method: its id, name, description and parameters.
 */
public class ScheduledTaskDefinitionBuilder extends ComponentDefinitionBuilder<ScheduledTaskDefinitionBuilder> {

    private boolean cancelable;

    public ScheduledTaskDefinitionBuilder(Translator translator) {
        super(translator);
    }

    /** Ends the definition in the task's Define method; the style builds it afterwards. */
    public ScheduledTaskDefinitionBuilder create() {
        return this;
    }

    /** A run of the task may be cancelled while it runs. */
    public ScheduledTaskDefinitionBuilder cancelable() {
        this.cancelable = true;
        return this;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    public ComponentDefinition build() {
        return buildDefinition();
    }
}
