/*
 * Produces the most-used gadget definition by parsing dashboard/gadget/mostUsed.xml from the
 * classpath and passing the parsed XML to the factory with a fixed key. The path in the resource
 * and the path in the error message must be changed together.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed;

import com.valdador.plugin.dashboard.gadget.xml.GadgetDefinitionParser;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinition;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetDefinitionFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class MostUsedGadgetGenerator {

	@Autowired
	private GadgetDefinitionParser parser;
	@Autowired
	private SystemGadgetDefinitionFactory systemGadgetDefinitionFactory;

	public SystemGadgetDefinition generate() {
		GadgetXml xml;
		try {
			xml = parser.parse(null, new ClassPathResource("dashboard/gadget/mostUsed.xml"));
		} catch (Exception e) {
			throw new PluginsException("Could not parse gadget definition from file [dashboard/gadget/mostUsed.xml]", e);
		}
		// This key identifies the gadget's definition to the factory, and each generator passes
		// its own key.
		return systemGadgetDefinitionFactory.create("com.valdador.dashboard:most-used-gadget", xml);
	}
}
