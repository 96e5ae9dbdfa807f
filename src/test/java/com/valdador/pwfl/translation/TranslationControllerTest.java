/*
 * Registers two translators under the name "app", one per scope, each read from a properties file
 * written to a temporary folder, then queries them through the controller and the cached
 * translation service. Each test builds and closes its own context, so the cache and the registry
 * start empty each time.
 */
package com.valdador.pwfl.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The translation bundles as the dispatcher serves them: translators registered in the registry,
 * looked up by name and scope, and through the cached translation service.
 */
class TranslationControllerTest {

    /**
     * A fresh folder for each test, where the properties files are written.
     */
    @TempDir
    Path dir;

    private AnnotationConfigApplicationContext context;
    private MockMvc mvc;
    private TranslationService service;

    @BeforeEach
    void setUp() throws Exception {
        context = new AnnotationConfigApplicationContext();
        context.scan("com.valdador.pwfl.cache.guava");
        context.register(CachedTranslationService.class, TranslatorRegistryImpl.class, TranslationController.class);
        // Refreshed only after the scan and the registrations, so the cache beans and the three
        // classes start together.
        context.refresh();
        TranslatorRegistry registry = context.getBean(TranslatorRegistry.class);
        service = context.getBean(TranslationService.class);
        // The browser file holds greeting and farewell, the server file only greeting, so each
        // lookup shows which scope answered.
        registry.register("app", translator("app", "greeting=Hello\nfarewell=Bye {0}\n", TranslatorScope.BROWSER),
                TranslatorScope.BROWSER);
        registry.register("app", translator("server", "greeting=Hello from server\n", TranslatorScope.SERVER),
                TranslatorScope.SERVER);
        mvc = MockMvcBuilders.standaloneSetup(context.getBean(TranslationController.class)).build();
    }

    @AfterEach
    void tearDown() {
        context.close();
    }

    /**
     * Writes the messages to a file and points a UTF-8 properties translator at it by its path
     * without the extension; the returned translator, named "app" with the given scope, has that
     * translator as its parent.
     */
    private GuiTranslator translator(String file, String messages, TranslatorScope scope) throws Exception {
        Files.write(dir.resolve(file + ".properties"), messages.getBytes(StandardCharsets.UTF_8));
        PropertiesTranslator properties = new PropertiesTranslator();
        properties.setBasenames("file:" + dir.resolve(file));
        properties.setDefaultEncoding("UTF-8");
        GuiTranslator gui = new GuiTranslator("app", scope);
        gui.setParent(properties);
        return gui;
    }

    private JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
        request.accept(MediaType.APPLICATION_JSON);
        // Parses the body whatever its status, so a failed request shows up as a failed parse or
        // assertion.
        return new ObjectMapper().readTree(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    @Test
    void servesTheBundleOfTheScope() throws Exception {
        // The plain path takes the language from the request's locale, while the cached path at
        // 358 takes it from the lang parameter.
        assertEquals("Hello", json(get("/translation/bundle/app").param("scope", "BROWSER").locale(Locale.ENGLISH))
                .path("greeting").asText());
        assertEquals("Hello from server", json(get("/translation/bundle/cached/app").param("scope", "SERVER")
                .param("lang", "en")).path("greeting").asText());
        // An unknown name answers an empty JSON value rather than an error.
        assertEquals(0, json(get("/translation/bundle/unknown").locale(Locale.ENGLISH)).size());
    }

    @Test
    void findsTheTranslatorHoldingAKey() throws Exception {
        // Only the browser file has farewell, so "app" is found, with the message as stored, its
        // placeholder unfilled.
        JsonNode found = json(get("/translation/bundle/cached/containing").param("key", "farewell").param("lang", "en"));
        assertEquals("app", found.path("name").asText());
        assertEquals("Bye {0}", found.path("messages").path("farewell").asText());
        // When no translator holds the key, the name "empty" comes back.
        assertEquals("empty", json(get("/translation/bundle/cached/containing").param("key", "none").param("lang", "en"))
                .path("name").asText());
    }

    @Test
    void translatesWithArgumentsAndRefusesMissingKeys() {
        // The argument fills {0}: "Bye {0}" with Ann gives "Bye Ann".
        assertEquals("Bye Ann", service.translate("farewell", "app", TranslatorScope.BROWSER, Locale.ENGLISH, "Ann"));
        assertEquals("Hello from server", service.translate("greeting", TranslatorScope.SERVER, Locale.ENGLISH));
        // A key that no server translator holds throws rather than returning a default.
        assertThrows(NoTranslationException.class, () -> service.translate("none", TranslatorScope.SERVER, Locale.ENGLISH));
    }
}
