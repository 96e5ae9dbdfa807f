/*
 * Tests the index service of a document class in a context made of the archive test configuration,
 * the service implementation, its DAO and the translation DAO. Setup saves one class with two
 * indexes, stored out of their order, and a Polish name for one of them, all in a single
 * transaction. The test reads the plain list through the service bean. It reads the paged,
 * translated list by calling the unwrapped implementation inside an explicit transaction.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.test.util.AopTestUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The indexes of a document class as the index service lists them: in their order, and a page of
 * them with names and descriptions translated into the asked locale where a translation exists.
 */
class DocumentClassIndexServiceTest {

    private static AnnotationConfigApplicationContext context;
    private static DocumentClassIndexFinder service;
    private static TransactionTemplate transaction;
    private static DocumentClass documentClass;
    /**
     * A random suffix makes the Polish value unique in the shared database, so the last assertion
     * can pick out exactly this translation among all Polish ones.
     */
    private static final String NUMBER_IN_POLISH = "numer-" + UUID.randomUUID();

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(ArchiveTestContext.class, SpringContext.class,
                DocumentClassIndexServiceImpl.class, DocumentClassIndexDaoImpl.class, DocumentClassIndexTranslationDaoImpl.class);
        service = context.getBean(DocumentClassIndexFinder.class);
        // Gives Hibernate a current session both for the setup saves and for the direct call on
        // the implementation.
        transaction = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
        documentClass = new DocumentClass();
        documentClass.setName("contracts-" + UUID.randomUUID());
        transaction.executeWithoutResult(status -> {
            Session session = context.getBean(SessionFactory.class).getCurrentSession();
            session.save(documentClass);
            // "number" gets order 2 and "date" order 1, so an ordered list puts date first
            // although number is saved first.
            DocumentClassIndex number = DocumentClassIndex.builder().name("number").description("Number")
                    .type(IndexType.STRING).orderId(2L).documentClass(documentClass).build();
            DocumentClassIndex date = DocumentClassIndex.builder().name("date").description("Date")
                    .type(IndexType.DATE).orderId(1L).documentClass(documentClass).build();
            session.save(number);
            session.save(date);
            // Only the name of "number" is translated; its description and the whole "date" index
            // have no Polish translation.
            session.save(DocumentClassIndexTranslation.builder().locale("pl").value(NUMBER_IN_POLISH)
                    .translatedFieldType(TranslatedFieldType.NAME).translatedEntity(number).build());
        });
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void listsTheIndexesInOrderWithTheirTranslations() {
        // The list follows orderId, giving date then number.
        assertEquals(List.of("date", "number"), service.findByDocumentClass(documentClass.getId()).stream()
                .map(DocumentClassIndex::getName).collect(Collectors.toList()));

        // AopTestUtils.getTargetObject strips the Spring proxy, and the call below runs on that
        // raw object inside the template's transaction.
        DocumentClassIndexServiceImpl target = AopTestUtils.getTargetObject(service);
        // Page start 0 with size 10, sorted by orderId ascending, covers both indexes in one page.
        CountedResult<DocumentClassIndex> polish = transaction.execute(status -> target.findByDocumentClass(
                documentClass.getId(), new Locale("pl"), 0, 10, "orderId", SortDirection.ASC));
        assertEquals(2, polish.getTotal());
        // The untranslated "date" keeps its own name, while "number" takes the Polish value.
        assertEquals(List.of("date", NUMBER_IN_POLISH), polish.getData().stream().map(DocumentClassIndex::getTranslatedName)
                .collect(Collectors.toList()));
        // With no Polish description stored, the translated description of "number" falls back to
        // its own "Number".
        assertEquals("Number", polish.getData().get(1).getTranslatedDescription());
        assertEquals(1, service.findDocumentClassIndexTranslationsForLocale(new Locale("pl")).stream()
                .filter(t -> t.getValue().equals(NUMBER_IN_POLISH)).count());
    }
}
