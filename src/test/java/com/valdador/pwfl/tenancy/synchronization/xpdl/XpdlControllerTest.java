package com.valdador.pwfl.tenancy.synchronization.xpdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.StartTestContext;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The packages of every tenant through the dispatcher, on the tests' tenancy.properties: a file of
 * the repository folder loaded and refreshed, the versions listed, one unloaded; the tenants share
 * the one engine, so none is out of sync.
 */
class XpdlControllerTest {

    private static final String PACKAGE = "tenants" + Long.toString(System.nanoTime(), 36);
    private static XmlWebApplicationContext root;
    private static MockMvc mvc;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        mvc = StartTestContext.dispatcher(root);
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    private static String call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString();
    }

    private static String xpdl(String name) {
        return "<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + PACKAGE + "' Name='" + name + "'><WorkflowProcesses>"
                + "<WorkflowProcess Id='" + PACKAGE + "_proc' Name='p'><Activities><Activity Id='a' Name='a'><Implementation><No/>"
                + "</Implementation></Activity></Activities></WorkflowProcess></WorkflowProcesses></Package>";
    }

    @Test
    void aPackageIsLoadedRefreshedListedAndUnloadedInEveryTenant() throws Exception {
        Path file = XpdlPackageManager.XPDL_REPOSITORY.toPath().resolve(PACKAGE + ".xpdl");
        try {
            Files.writeString(file, xpdl("first"));
            call(post("/multitenancy/packages/load").param("name", file.getFileName().toString()));
            assertTrue(call(get("/multitenancy/packages/xpdls")).contains(PACKAGE + ".xpdl"));
            Files.writeString(file, xpdl("second"));
            call(post("/multitenancy/packages/refresh").param("id", PACKAGE));

            JsonNode packages = new ObjectMapper().readTree(call(get("/multitenancy/packages/get")));
            JsonNode node = null;
            for (JsonNode candidate : packages) {
                node = candidate.get("id").asText().equals(PACKAGE) ? candidate : node;
            }
            assertEquals("[1, 2]", node.findValues("version").toString());
            assertEquals("[]", call(get("/multitenancy/packages/outOfSync")));

            assertEquals("{\"success\":true,\"message\":null}", call(post("/multitenancy/packages/unload").param("id", PACKAGE).param("version", "1")));
            assertNull(XpdlPackageManager.getInstance().getPackage(PACKAGE, "1"));
            assertNotNull(XpdlPackageManager.getInstance().getPackage(PACKAGE, "2"));
            // a load (here of the same file) opens no closed version, and the stored ones no longer list it
            call(post("/multitenancy/packages/load").param("name", file.getFileName().toString()));
            assertNull(XpdlPackageManager.getInstance().getPackage(PACKAGE, "1"));
            for (JsonNode candidate : new ObjectMapper().readTree(call(get("/multitenancy/packages/get")))) {
                node = candidate.get("id").asText().equals(PACKAGE) ? candidate : node;
            }
            assertEquals("[2]", node.findValues("version").toString());
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
