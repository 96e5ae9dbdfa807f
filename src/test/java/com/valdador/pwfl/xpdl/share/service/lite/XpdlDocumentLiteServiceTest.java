/*
 * Starts a test context scanned over the share package, then runs create, update, read, paged
 * listing and deletion through the service for one user. The user is new for each run, so the
 * counts see only these two documents.
 */
package com.valdador.pwfl.xpdl.share.service.lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.calendar.CalendarTestContext;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteCreateDto;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteDto;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteUpdateDto;
import com.valdador.pwfl.xpdl.share.exception.lite.XpdlDocumentLiteException;
import com.valdador.pwfl.xpdl.share.exception.lite.XpdlDocumentLiteNotFoundException;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class XpdlDocumentLiteServiceTest {

    private static AnnotationConfigApplicationContext context;
    private static XpdlDocumentLiteService service;

    @BeforeAll
    static void start() {
        // One context and service serve every test in the class; stop closes the context.
        context = CalendarTestContext.start("com.valdador.pwfl.xpdl.share");
        service = context.getBean(XpdlDocumentLiteService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void savesUpdatesListsAndDeletesTheDocumentsOfAUser() {
        // A random user id keeps documents from earlier runs out of the total and the list.
        String userId = "xpdl-" + UUID.randomUUID();
        Long id = service.createXpdlDocumentLite(new XpdlDocumentLiteCreateDto(userId, "{\"a\":1}", "first"));
        service.createXpdlDocumentLite(new XpdlDocumentLiteCreateDto(userId, "{}", "second"));

        // Both the JSON and the name are replaced, and the owner is left unchanged.
        service.updateXpdlDocumentLite(id, new XpdlDocumentLiteUpdateDto("{\"a\":2}", "renamed"));
        XpdlDocumentLiteDto document = service.getXpdlDocumentLite(id);
        assertEquals("{\"a\":2}", document.getProcessMapJson());
        assertEquals("renamed", document.getProcessName());
        assertEquals(userId, document.getUserId());

        // Page 0 of size 1, sorted by process name ascending: the total still counts both
        // documents, and "renamed" sorts before "second", so it comes first.
        CountedResult<XpdlDocumentLiteDto> page = service.getXpdlDocumentsLiteForUser(0, 1, "processName", SortDirection.ASC, userId);
        assertEquals(2, page.getTotal());
        assertEquals("renamed", page.getData().get(0).getProcessName());
        assertEquals(1, page.getData().size());

        // Deletes every document of the user, so a later run starts with none.
        service.getAllXpdlDocumentaLiteForUser(userId).forEach(each -> service.deleteXpdlDocumentLite(each.getId()));
        assertEquals(0, service.getAllXpdlDocumentaLiteForUser(userId).size());
        assertThrows(XpdlDocumentLiteNotFoundException.class, () -> service.getXpdlDocumentLite(id));
        // Deleting an id that is already gone throws as well, not only reading it.
        assertThrows(XpdlDocumentLiteException.class, () -> service.deleteXpdlDocumentLite(id));
    }
}
