package com.valdador.pwfl.workflow;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.reflection.PluginClassLoaderRegistry;
import com.valdador.pwfl.reflection.exception.NoClassLoaderFoundException;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The start's hook that registers the system's workflow components (here the loop applications) and
 * sets the system class loader.
 */
class WorkflowComponentsRegistrationTest {

	@Test
	void theStartRegistersTheSystemComponents() {
		XmlWebApplicationContext root = new XmlWebApplicationContext() {
			@Override
			public Resource[] getResources(String locationPattern) throws IOException {
				return Arrays.stream(super.getResources(locationPattern))
						.filter(resource -> !resource.toString().contains("test-classes")).toArray(Resource[]::new);
			}
		};
		root.setServletContext(new MockServletContext("file:src/main/webapp"));
		root.setConfigLocation("/WEB-INF/applicationContext.xml");
		root.refresh();
		try {
			WorkflowComponentRegistry registry = root.getBean(WorkflowComponentRegistry.class);
			assertNotNull(registry.getApplication("whileLoopStartAppId"));
			assertNotNull(registry.getApplication("whileLoopEndAppId"));
			PluginClassLoaderRegistry loaders = root.getBean(PluginClassLoaderRegistry.class);
			assertInstanceOf(PlusClassLoader.class, loaders.findClassLoader("com.valdador.pwfl.activity.application.loop.StartLoop"));
			assertThrows(NoClassLoaderFoundException.class, () -> loaders.findClassLoader("com.valdador.pwfl.NoSuchClass"));
		} finally {
			root.close();
		}
	}
}
