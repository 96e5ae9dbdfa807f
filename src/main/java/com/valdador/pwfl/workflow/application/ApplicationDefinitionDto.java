package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.component.ComponentDefinitionDto;

/**
 * A registered application's definition as the process designer reads it.
 */
public class ApplicationDefinitionDto extends ComponentDefinitionDto {

    public ApplicationDefinitionDto(Application application) {
        super(application);
    }
}
