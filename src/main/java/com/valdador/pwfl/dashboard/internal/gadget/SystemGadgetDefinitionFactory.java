package com.valdador.pwfl.dashboard.internal.gadget;

import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;

import org.springframework.stereotype.Component;

/**
 * Makes the definitions of the system's own gadgets from their parsed files.
 */
@Component
public class SystemGadgetDefinitionFactory {

    public SystemGadgetDefinition create(String key, GadgetXml xml) {
        return new SystemGadgetDefinition(key, xml);
    }
}
