/*
 * Holds one favourite parameter: an optional localized name and description, a string value, and
 * flags for whether it is shown and required, both true unless changed. The Lombok annotations add
 * accessors and with-copies, plus an all-arguments constructor whose property names let bean tools
 * bind by name. nonRenderable builds a hidden, optional parameter that carries only a value.
 */
package com.valdador.pwfl.favourites.view;

import com.valdador.pwfl.translation.LocalizedString;

import java.beans.ConstructorProperties;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

@Data
@With
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"name","description","value","renderable","required"})))
@NoArgsConstructor
public class Parameter {

    private Optional<LocalizedString> name;
    private Optional<LocalizedString> description;
    private String value;
    private boolean renderable = true;
    private boolean required = true;
    
    public static Parameter nonRenderable(String value) {
        Parameter parameter = new Parameter(value);
        parameter.setRequired(false);
        parameter.setRenderable(false);
        return parameter;
    }

    // Chains to the name/description constructor with nulls, so both Optionals start empty rather
    // than null.
    public Parameter(String value) {
        this(null, null);
        this.value = value;
    }
    
    public Parameter(LocalizedString name, LocalizedString description) {
        this.name = Optional.ofNullable(name);
        this.description = Optional.ofNullable(description);
    }
    
    // Returns the wrapped LocalizedString's text, or an empty string when no name was given.
    public String getName() {
        return name.isPresent() ? name.get().get() : "";
    }
    
    public String getDescription() {
        return description.isPresent() ? description.get().get() : "";
    }
}
