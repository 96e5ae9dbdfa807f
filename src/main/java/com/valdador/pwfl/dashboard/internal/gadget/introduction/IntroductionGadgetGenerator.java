/*
 * Loads the introduction gadget's XML definition from the classpath and turns it into a system
 * gadget definition. The injected parser reads the file, then the injected factory builds the
 * definition under a fixed key, so both beans must be wired before generate is called.
 */
package com.valdador.pwfl.dashboard.internal.gadget.introduction;

import com.valdador.plugin.dashboard.gadget.xml.GadgetDefinitionParser;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinition;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinitionFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class IntroductionGadgetGenerator {

    @Autowired
    private GadgetDefinitionParser parser;
    @Autowired
    private SystemGadgetDefinitionFactory systemGadgetDefinitionFactory;

    public SystemGadgetDefinition generate() {
        GadgetXml xml;
        try {
            xml = parser.parse(null, new ClassPathResource("dashboard/gadget/introduction.xml"));
        } catch (Exception e) {
            // Every parse failure, checked or unchecked, surfaces as this one exception type, with
            // the file path in its message and the original cause kept.
            throw new PluginsException("Could not parse gadget definition from file [dashboard/gadget/introduction.xml]", e);
        }
        return systemGadgetDefinitionFactory.create("com.valdador.plugin-dashboard:introduction-gadget", xml);
    }
}
