/*
 * Tests the template service in a context built from the service, its DAO, the test context and
 * SpringContext. The first test adds two templates to a random process, then checks the sorted
 * listing, the count and the lookup by name. It then updates one template and expects the new name
 * to be taken while the process stays. The second test checks that a name or path already used in
 * the process is refused, that a blank name is refused, and that the same name and path are
 * accepted in another process.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.SpringContext;

import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The document templates of a process as the service found by the component scan keeps them: names
 * and paths unique within the process, and an update that takes only the name and the path.
 */
class DocumentTemplateServiceTest {

    private static AnnotationConfigApplicationContext context;
    private static DocumentTemplateService service;

    @BeforeAll
    static void start() {
        // This constructor registers the classes and refreshes in one step.
        context = new AnnotationConfigApplicationContext(ArchiveTestContext.class, SpringContext.class, DocumentTemplateServiceImpl.class,
                DocumentTemplateDaoImpl.class);
        service = context.getBean(DocumentTemplateService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Builds a template that has not been saved and has no id; tests set the id themselves when
     * they update.
     */
    private static DocumentTemplateTable template(String process, String name, String path) {
        DocumentTemplateTable template = new DocumentTemplateTable();
        template.setProcessId(process);
        template.setTemplateName(name);
        template.setTemplatePath(path);
        return template;
    }

    @Test
    void keepsTheTemplatesOfAProcessSortedAndFindsThemByName() {
        String process = "process-" + UUID.randomUUID();
        service.addDocumentTemplate(template(process, "b-offer", "/t/offer.docx"));
        // Templates are added in reverse name order so the ascending result shows a real sort; the
        // returned id is used for the lookup and the update.
        Long id = service.addDocumentTemplate(template(process, "a-invoice", "/t/invoice.docx"));

        // Page 0 with 10 rows, no sort column and ASC is expected to list names ascending:
        // a-invoice before b-offer.
        assertEquals("a-invoice,b-offer", service.getDocumentTemplatesForProcess(process, 0, 10, null, SortDirection.ASC).stream()
                .map(DocumentTemplateTable::getTemplateName).collect(Collectors.joining(",")));
        assertEquals(2, service.getDocumentTemplatesCountForProcess(process));
        assertEquals(id, service.getByNameAndProcess("a-invoice", process).getId());

        // The change carries another process; after the update the template is still found under
        // the original process, with only its name changed.
        DocumentTemplateTable change = template("other-process", "a-invoice-2", "/t/invoice2.docx");
        change.setId(id);
        service.updateDocumentTemplate(change);
        assertEquals(process, service.getByNameAndProcess("a-invoice-2", process).getProcessId());
    }

    @Test
    void refusesASecondTemplateWithTheSamePathOrNameInTheProcess() {
        String process = "process-" + UUID.randomUUID();
        service.addDocumentTemplate(template(process, "offer", "/t/offer.docx"));

        // Same path under a new name is refused, as is the same name under a new path, and a name
        // of only a space.
        assertThrows(IllegalArgumentException.class, () -> service.addDocumentTemplate(template(process, "offer-2", "/t/offer.docx")));
        assertThrows(IllegalArgumentException.class, () -> service.addDocumentTemplate(template(process, "offer", "/t/offer-2.docx")));
        assertThrows(IllegalArgumentException.class, () -> service.addDocumentTemplate(template(process, " ", "/t/x.docx")));
        // The same name and path are accepted under another process, so uniqueness holds only
        // within one process.
        service.addDocumentTemplate(template("other-" + process, "offer", "/t/offer.docx"));
    }
}
