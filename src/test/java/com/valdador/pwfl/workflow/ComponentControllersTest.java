/*
 * Builds one Spring context per test class in register and shares it through static fields. It
 * registers StringFunctions and the scanned loop applications, then calls FunctionController and
 * ApplicationController through MockMvc. register must run before the tests and close after them.
 * Context is also reused by ActionsTest.
 */
package com.valdador.pwfl.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.component.AnnotatedComponentDiscovery;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.core.function.FunctionController;
import com.valdador.pwfl.core.function.FunctionFactory;
import com.valdador.pwfl.core.function.FunctionListener;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.function.FunctionRegistryImpl;
import com.valdador.pwfl.core.function.impl.StringFunctions;
import com.valdador.pwfl.translation.EmptyTranslator;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.application.ApplicationController;
import com.valdador.pwfl.workflow.application.BuilderApplicationDefinitionStyle;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.component.WorkflowComponentFactory;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistryImpl;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The dispatcher's lists of what is registered: the functions, one entry an override, and the
 * applications, also grouped by their categories.
 */
class ComponentControllersTest {

    /**
     * The real factories, registries and controllers are imported; only the translator registry
     * and the function listener are supplied as beans here.
     */
    @Configuration
    @Import({ SpringContext.class, FunctionFactory.class, FunctionRegistryImpl.class, WorkflowComponentFactory.class,
            WorkflowComponentRegistryImpl.class, BuilderApplicationDefinitionStyle.class, FunctionController.class,
            ApplicationController.class })
    static class Context {

        @Bean
        public TranslatorRegistry translatorRegistry() {
            // A JDK dynamic proxy: forClass answers EmptyTranslator.INSTANCE for any class, and
            // hashCode and equals go by identity. Every other method returns null, which Proxy
            // turns into a NullPointerException for a primitive return type.
            return (TranslatorRegistry) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { TranslatorRegistry.class }, (proxy, method, args) -> switch (method.getName()) {
                        case "forClass" -> EmptyTranslator.INSTANCE;
                        case "hashCode" -> System.identityHashCode(proxy);
                        // True only when the argument is this very proxy instance.
                        case "equals" -> proxy == args[0];
                        default -> null;
                    });
        }

        @Bean
        public FunctionListener functionListener() {
            // A listener that reacts to nothing, so registering functions has no side effects in
            // the test.
            return FunctionListener.NO_OP;
        }
    }

    private static AnnotationConfigApplicationContext context;
    private static MockMvc mvc;

    @BeforeAll
    static void register() {
        context = new AnnotationConfigApplicationContext(Context.class);
        // Translators must be set before any registration below.
        Translators.setupTranslatorRegistry(context.getBean(TranslatorRegistry.class));
        context.getBean(FunctionRegistry.class).registerFunctions(
                new SimpleComponentDiscovery(List.of(StringFunctions.class.getName())), new BeanInstanceFactory(context));
        AnnotatedComponentDiscovery discovery = new AnnotatedComponentDiscovery(context, Application.class);
        discovery.setBasePackage("com.valdador.pwfl.activity.application");
        // Every discovered application is registered under the single ComponentSource
        // "plusworkflow".
        context.getBean(WorkflowComponentRegistry.class).registerComponents(discovery, new BeanInstanceFactory(context),
                new ComponentSource("plusworkflow", "PlusWorkflow"));
        mvc = MockMvcBuilders.standaloneSetup(context.getBean(FunctionController.class),
                context.getBean(ApplicationController.class)).build();
    }

    @AfterAll
    static void close() {
        // Closing the context after all tests releases the beans shared by them.
        context.close();
    }

    private static JsonNode json(String path) throws Exception {
        return new ObjectMapper().readTree(mvc.perform(get(path).accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString());
    }

    @Test
    void theFunctionsAreListedOnceAnOverride() throws Exception {
        JsonNode functions = json("/functions");
        int overrides = 0;
        // Each override is listed as a separate entry. If the registry reports two overrides of
        // matchesRegexp, the list must hold two entries with that name.
        for (JsonNode function : functions) {
            if ("matchesRegexp".equals(function.path("name").asText())) {
                overrides++;
            }
        }
        assertEquals(context.getBean(FunctionRegistry.class).getFunction("matchesRegexp").getOverrides().size(), overrides);
        // Keeps the test from passing when both counts are zero.
        assertTrue(overrides > 0);
    }

    @Test
    void theApplicationsAreListedAndGroupedByCategory() throws Exception {
        JsonNode applications = json("/workflow/applications");
        // findValuesAsText collects every "id" field at any depth of the JSON tree.
        assertTrue(applications.findValuesAsText("id").contains("whileLoopStartAppId"));
        JsonNode grouped = json("/workflow/applications/grouppedByCategories");
        List<String> categorized = grouped.findValuesAsText("id");
        assertTrue(grouped.size() > 0);
        // Every application id in the flat list must also appear inside some category group.
        assertTrue(categorized.containsAll(applications.findValuesAsText("id")));
    }
}
