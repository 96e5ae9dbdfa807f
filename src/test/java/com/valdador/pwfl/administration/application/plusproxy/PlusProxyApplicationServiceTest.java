/*
 * Tests the plus-proxy application service against the database through the administration test
 * context. One test checks that only one configuration stays marked as default, and that the URL
 * is trimmed. It also checks that the API key reads back in plain form but is stored differently.
 * The other test checks that creation refuses a duplicate id, an id containing a space, and a
 * blank key.
 */
package com.valdador.pwfl.administration.application.plusproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class PlusProxyApplicationServiceTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        // One context serves every test in the class; the message helper is registered alongside
        // the DAO and the service implementation.
        context = AdministrationTestContext.start(PlusProxyApplicationDaoImpl.class, PlusProxyApplicationServiceImpl.class, MessageHelperBean.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void keepsOneDefaultAndTheKeyEncrypted() {
        PlusProxyApplicationService service = context.getBean(PlusProxyApplicationService.class);
        // Random ids keep rows from different runs apart in the shared database.
        String first = "pp-" + UUID.randomUUID();
        String second = "pp-" + UUID.randomUUID();
        service.create(new PlusProxyApplicationDto(first, "First", true, " http://localhost:1/ ", "key-1"));
        service.create(new PlusProxyApplicationDto(second, "Second", true, null, "key-2"));

        // Both configurations were created as default; the later create leaves only the second as
        // default, as the next line confirms for the first.
        assertEquals(second, service.findDefaultConfiguration().orElseThrow().id());
        assertFalse(service.findById(first).orElseThrow().defaultConfiguration());
        // The URL was given with a leading and a trailing space and reads back trimmed.
        assertEquals("http://localhost:1/", service.findById(first).orElseThrow().url());
        assertEquals("key-2", service.findById(second).orElseThrow().apiKey());
        // Reads the entity through the DAO inside a transaction so a session is open; the stored
        // key must differ from the plain key that the service returns.
        String stored = AdministrationTestContext.transaction(context).execute(status ->
                context.getBean(PlusProxyApplicationDao.class).get(second).getEncryptedApiKey());
        assertNotEquals("key-2", stored);

        // Updating the first configuration as default takes the default back from the second.
        service.update(first, new EditPlusProxyApplicationDto("First", true, null, "key-3"));
        assertEquals(first, service.findDefaultConfiguration().orElseThrow().id());
        assertEquals("key-3", service.findById(first).orElseThrow().apiKey());
        // Deletes both rows, so the random ids leave nothing behind.
        service.delete(first);
        service.delete(second);
        assertTrue(service.findById(first).isEmpty());
    }

    @Test
    void refusesATakenIdAnUnsafeIdAndAMissingKey() {
        PlusProxyApplicationService service = context.getBean(PlusProxyApplicationService.class);
        String id = "pp-" + UUID.randomUUID();
        service.create(new PlusProxyApplicationDto(id, "One", false, null, "key"));

        // Refused in turn: an id already taken, an id with a space, and a blank API key.
        assertThrows(PlusProxyApplicationException.class, () -> service.create(new PlusProxyApplicationDto(id, "Two", false, null, "key")));
        assertThrows(PlusProxyApplicationException.class, () -> service.create(new PlusProxyApplicationDto("pp 1", "Two", false, null, "key")));
        assertThrows(PlusProxyApplicationException.class, () -> service.create(new PlusProxyApplicationDto("pp-" + UUID.randomUUID(), "Two", false, null, "")));
        service.delete(id);
    }
}
