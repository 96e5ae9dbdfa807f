/*
 * Builds the three system gadget generators, the gadget definition parser and the system
 * definition factory in a small annotation context. It generates each definition and checks the
 * key, width, border, URL and properties read from the bundled files. getProperties() is called
 * afresh on each line at the end, so those checks show whether a change made through one call's
 * map reaches the next.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.dashboard.gadget.xml.GadgetDefinitionParser;
import com.valdador.pwfl.dashboard.internal.gadget.introduction.IntroductionGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.lastActivity.LastActivityGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.MostUsedGadgetGenerator;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SystemGadgetGeneratorsTest {

    /** Each system gadget is defined from its bundled file; its properties are copies of the declared defaults. */
    @Test
    void theSystemGadgetsAreDefinedFromTheirBundledFiles() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(GadgetDefinitionParser.class,
                SystemGadgetDefinitionFactory.class, IntroductionGadgetGenerator.class, LastActivityGadgetGenerator.class,
                MostUsedGadgetGenerator.class)) {
            SystemGadgetDefinition introduction = context.getBean(IntroductionGadgetGenerator.class).generate();
            SystemGadgetDefinition lastActivity = context.getBean(LastActivityGadgetGenerator.class).generate();
            SystemGadgetDefinition mostUsed = context.getBean(MostUsedGadgetGenerator.class).generate();

            assertEquals("com.valdador.plugin-dashboard:introduction-gadget", introduction.getKey());
            // The introduction gadget belongs to no plugin, so getPlugin() is null. Its width of
            // 12 and hidden border come from its file.
            assertEquals(12, introduction.getDefaultWidth());
            assertTrue(introduction.isBorderHidden());
            assertNull(introduction.getPlugin());
            assertEquals("com.valdador.dashboard:last-activity", lastActivity.getKey());
            assertEquals("/dashboard/gadget/lastActivity", lastActivity.getUrl());
            assertEquals("com.valdador.dashboard:most-used-gadget", mostUsed.getKey());
            // LINKS is set on the property from one getProperties() call, and the value is read
            // through a second call. The read-back value is still VIEW, so the change does not
            // carry over, and the property still reports itself editable.
            mostUsed.getProperties().get("type").setRawValue("LINKS");
            assertEquals("VIEW", mostUsed.getProperties().get("type").getRawValue());
            assertTrue(mostUsed.getProperties().get("type").isEditable());
        }
    }
}
