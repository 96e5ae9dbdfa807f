package com.valdador.pwfl.component.exception;

import com.valdador.pwfl.component.ComponentDefinition;

import lombok.Getter;

/**
 * A component whose id another registered component of its type already has.
 */
@Getter
public class ComponentAlreadyRegisteredException extends RuntimeException {

    private final ComponentDefinition alreadyRegisteredComponent;

    public ComponentAlreadyRegisteredException(ComponentDefinition alreadyRegisteredComponent) {
        super("Component [" + alreadyRegisteredComponent.getId() + "] is already registered");
        this.alreadyRegisteredComponent = alreadyRegisteredComponent;
    }
}
