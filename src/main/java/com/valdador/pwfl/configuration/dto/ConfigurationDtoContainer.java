package com.valdador.pwfl.configuration.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A node of the configuration tree that holds a list of nodes.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoContainer<T> extends ConfigurationDtoConfigObject {

    private List<T> list = new ArrayList<>();

    public ConfigurationDtoContainer(String displayValue) {
        super(displayValue);
    }

    /**
     * The elements that are chosen for the transfer; an element without metadata, such as a name,
     * goes with its container.
     */
    public List<T> getOnlySelectedElements() {
        return list.stream()
                .filter(element -> element != null && (!(element instanceof ConfigurationDtoConfigObject object) || object.getMetadata().isSelected()))
                .collect(Collectors.toList());
    }
}
