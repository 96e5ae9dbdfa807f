/*
 * Starts the root web context from applicationContext.xml through StartTestContext and checks what
 * its start registered. The registry must hold the loop applications as well as 003_com's
 * application and data chooser. The plugin class-loader registry must resolve a known class and
 * reject an unknown one.
 */
package com.valdador.pwfl.workflow;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.reflection.PluginClassLoaderRegistry;
import com.valdador.pwfl.reflection.exception.NoClassLoaderFoundException;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;


import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The start's hook that registers the system's workflow components (here the loop applications and
 * 003_com's components) and sets the system class loader.
 */
class WorkflowComponentsRegistrationTest {

	@Test
	void theStartRegistersTheSystemComponents() {
		XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		try {
			WorkflowComponentRegistry registry = root.getBean(WorkflowComponentRegistry.class);
			assertNotNull(registry.getApplication("whileLoopStartAppId"));
			assertNotNull(registry.getApplication("whileLoopEndAppId"));
			// 003_com's components, under com.talrarex
			assertNotNull(registry.getApplication("pw_get_doss_data-app"));
			assertNotNull(registry.getDataChooser("datachooser-get-referencja"));
			PluginClassLoaderRegistry loaders = root.getBean(PluginClassLoaderRegistry.class);
			// A class from the loop application package resolves to a PlusClassLoader.
			assertInstanceOf(PlusClassLoader.class, loaders.findClassLoader("com.valdador.pwfl.activity.application.loop.StartLoop"));
			// An unknown class name raises NoClassLoaderFoundException rather than returning null.
			assertThrows(NoClassLoaderFoundException.class, () -> loaders.findClassLoader("com.valdador.pwfl.NoSuchClass"));
		} finally {
			// Closed in finally so the root context is released even when an assertion fails.
			root.close();
		}
	}
}
