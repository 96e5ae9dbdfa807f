/*
 * Finds a gadget definition by its key among the GadgetDefinition modules that ModuleAccessor
 * returns. It queries the accessor again on every call and caches nothing.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * The definitions of the gadgets that the enabled plugins offer, by gadget key.
 */
@Component
public class GadgetDefinitionRegistry {

    private final ModuleAccessor moduleAccessor;

    public GadgetDefinitionRegistry(ModuleAccessor moduleAccessor) {
        this.moduleAccessor = moduleAccessor;
    }

    /**
     * If several modules share a key, the first in the accessor's list wins. If none match, the
     * result is an empty Optional. A definition whose getKey() returns null throws
     * NullPointerException.
     */
    public Optional<GadgetDefinition> getByGadgetKey(String gadgetKey) {
        return moduleAccessor.getModules(GadgetDefinition.class).stream()
                .map(Module::getObject)
                .filter(definition -> definition.getKey().equals(gadgetKey))
                .findFirst();
    }
}
