package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;

/**
 * Fills a scheduled task's definition in its {@link com.valdador.pwfl.component.annotation.Define}
 * method: its id, name, description and parameters.
 */
public class ScheduledTaskDefinitionBuilder extends ComponentDefinitionBuilder<ScheduledTaskDefinitionBuilder> {

    public ScheduledTaskDefinitionBuilder(Translator translator) {
        super(translator);
    }

    @Override
    public ComponentDefinition build() {
        return buildDefinition();
    }
}
