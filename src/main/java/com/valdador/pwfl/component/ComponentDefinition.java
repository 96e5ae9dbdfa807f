/*
 * Holds one component's definition as a builder produces it; names and descriptions stay localized
 * and are turned into plain strings only when read through getName and getDescription. The source
 * is the only part that can change after construction.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.translation.LocalizedString;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A component as its definition method describes it: its id, translated name and description, its
 * categories and parameters, and where it comes from.
 */
@Getter
public class ComponentDefinition {

    private final String id;
    private final LocalizedString localizedName;
    private final LocalizedString localizedDescription;
    private final Category[] categories;
    private final List<ParameterDefinition<?>> parameters;
    /**
     * Set after construction by whoever knows where the component comes from; the copy constructor
     * carries it over.
     */
    @Setter
    private ComponentSource source;

    public ComponentDefinition(String id, LocalizedString name, LocalizedString description, Category[] categories,
            List<ParameterDefinition<?>> parameters) {
        this.id = id;
        this.localizedName = name;
        this.localizedDescription = description;
        this.categories = categories;
        this.parameters = parameters;
    }

    /**
     * Copies references only, so the categories array and parameter list are shared with the
     * original definition.
     */
    protected ComponentDefinition(ComponentDefinition definition) {
        this(definition.id, definition.localizedName, definition.localizedDescription, definition.categories,
                definition.parameters);
        this.source = definition.source;
    }

    public String getName() {
        return LocalizedString.getOrEmpty(localizedName);
    }

    public String getDescription() {
        return LocalizedString.getOrEmpty(localizedDescription);
    }

    public ParameterDefinition<?> getParameter(String id) {
        // Linear search by id; the first match wins if ids repeat, and null comes back when none
        // matches.
        return parameters.stream().filter(parameter -> parameter.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
