/*
 * Tests the document finder against a real index table. Setup saves a class with one string index,
 * has the class DAO create the class's table and adds the index column with SQL. It then inserts
 * three files whose index values are FV/2, FV/1 and FV/3; only FV/3 gets an expiration date, one
 * day in the past. The class service and file finder are JDK proxies, while the finder, protection
 * service and DAOs are real beans. The static fields filled in start are read by the proxies and
 * the tests, so start must finish before any of them is used.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.archive.search.SimpleIndexFilter;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The archive's document finder over a document class whose index table the class DAO creates:
 * documents by id, file and index values, sorted and paged, the expired ones, and what the
 * protections let a user see.
 */
class DocumentFinderTest {

    private static AnnotationConfigApplicationContext context;
    private static DocumentFinder finder;
    private static DocumentClass documentClass;
    private static DocumentClassIndex number;
    /**
     * Id of the first file saved in start, the one holding FV/2.
     */
    private static Long firstFile;

    /** The document classes as the class service reads them (its implementation is not built yet). */
    @Configuration
    static class DocumentClasses {

        @Bean
        DocumentClassService documentClassService(SessionFactory sessionFactory) {
            // Supports only get, loading the class by id in the current session, and getAll,
            // returning the class saved in start; any other method throws.
            return proxy(DocumentClassService.class, (method, args) -> switch (method) {
                case "get" -> sessionFactory.getCurrentSession().get(DocumentClass.class, (Long) args[0]);
                case "getAll" -> List.of(sessionFactory.getCurrentSession().get(DocumentClass.class, documentClass.getId()));
                default -> throw new UnsupportedOperationException(method);
            });
        }

        /** The files of processes and activities are not asked for here. */
        @Bean
        FileFinder fileFinder() {
            // Any call fails the test, so the finder paths tested here must not reach this bean.
            return proxy(FileFinder.class, (method, args) -> {
                throw new UnsupportedOperationException(method);
            });
        }

        /**
         * Wraps an interface in a JDK proxy that hands every method, by name only, to the given
         * function; overloads with the same name get the same answer.
         */
        private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> calls) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> switch (method.getName()) {
                // hashCode, equals and toString are answered here, so Spring can hash, compare and
                // print the bean without reaching the function.
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                case "toString" -> type.getSimpleName();
                default -> calls.apply(method.getName(), args);
            }));
        }
    }

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(ArchiveTestContext.class, SpringContext.class, DocumentClasses.class, DocumentFinderImpl.class,
                DocumentClassDaoImpl.class, DocumentProtectionServiceImpl.class, DocumentProtectionDaoImpl.class,
                DocumentClassProtectionDaoImpl.class);
        finder = context.getBean(DocumentFinder.class);
        new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            Session session = context.getBean(SessionFactory.class).getCurrentSession();
            documentClass = new DocumentClass();
            documentClass.setName("invoices-" + UUID.randomUUID());
            session.save(documentClass);
            number = DocumentClassIndex.builder().name("number").type(IndexType.STRING).documentClass(documentClass).build();
            session.save(number);
            // The index is also added to the class's own list, so the class object saved in this
            // session carries its index.
            documentClass.getIndexes().add(number);
            context.getBean(DocumentClassDao.class).createDocClassTable(documentClass.getId());
            // The SQL below relies on the table being named pm_idx000 followed by the class id,
            // with index columns named idx000 followed by the index id; class 7 with index 12
            // gives table pm_idx0007 and column idx00012.
            String table = "pm_idx000" + documentClass.getId();
            session.createSQLQuery("alter table " + table + " add column idx000" + number.getId() + " varchar(255)").executeUpdate();
            // The values are inserted out of order, so the sorted results below differ from
            // insertion order.
            for (String value : new String[] { "FV/2", "FV/1", "FV/3" }) {
                WfFile file = new WfFile();
                file.setFileName(value + ".pdf");
                file.setDocumentClass(documentClass);
                session.save(file);
                // Set only on the first pass, so it holds the file of FV/2.
                firstFile = firstFile == null ? file.getId() : firstFile;
                session.createSQLQuery("insert into " + table + " (fileid, idx000" + number.getId() + ", expiretion_date) values (:file, :value, "
                        + (value.equals("FV/3") ? "current_timestamp - interval '1 day'" : "null") + ")")
                        .setParameter("file", file.getId()).setParameter("value", value).executeUpdate();
            }
        });
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * A new template on each call; it runs the work in a transaction and returns its result.
     */
    private static <T> T inTransaction(java.util.function.Supplier<T> work) {
        return new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(status -> work.get());
    }

    /**
     * Joins each document's "number" index value with commas, for example "FV/2,FV/1".
     */
    private static String numbers(List<WfDocument> documents) {
        return documents.stream().map(document -> (String) document.getIndexValue("number")).collect(Collectors.joining(","));
    }

    @Test
    void findsDocumentsByIndexValuesSortedAndPaged() {
        // ILIKE "fv/%" matches all three values regardless of case. Sorting descending gives FV/3,
        // FV/2, FV/1, and the paging arguments 1 and 2 then yield FV/2 and FV/1.
        var all = finder.findByIndexes(documentClass.getId(), List.of(new SimpleIndexFilter(number.getId(), "fv/%", FilterOperator.ILIKE)),
                List.of(new Sorter(String.valueOf(number.getId()), SortDirection.DESC)), 1, 2);

        // The total counts every match, 3, not just the two on the page.
        assertEquals(3, all.getTotal());
        assertEquals("FV/2,FV/1", numbers(all.getData()));
        // The map overload matches the exact value and takes null for sorting and paging,
        // returning the single FV/1 document.
        WfDocument byValue = finder.findByIndexes(documentClass.getId(), Map.of(number.getId(), "FV/1"), null, null, null).getData().get(0);
        assertEquals("FV/1.pdf", byValue.getFile().getFileName());
        // firstFile is the FV/2 file, read inside a transaction.
        assertEquals("FV/2", inTransaction(() -> finder.findByFileId(firstFile, documentClass.getId()).getIndexValue("number")));
        assertEquals(byValue.getId(), finder.getDocument(byValue.getId(), documentClass.getId()).getId());
        // An id with no document yields null rather than an exception.
        assertNull(finder.getDocument(-1L, documentClass.getId()));
    }

    @Test
    void findsTheDocumentsWhoseExpirationDateHasCome() {
        // FV/3 alone has a past expiration date; documents with a null date are not returned.
        assertEquals("FV/3", numbers(finder.findExpiredDocuments()));
    }

    /** Compared values let the matching documents through; a protection that cannot be evaluated lets none. */
    @Test
    void aUserSeesWhatHisProtectionsLetThrough() {
        DocumentProtectionService protections = context.getBean(DocumentProtectionService.class);
        String user = "user-" + UUID.randomUUID();
        // A new random user has no protections, so all 3 documents are visible.
        assertEquals(3, finder.findByIndexesForUser(user, documentClass.getId(), List.of(), null, null, null).getTotal());

        // A COMPARE_VALUES condition is an SQL predicate over the index column; here it lets FV/1
        // and FV/3 through.
        protections.createDocumentProtection(DocumentProtection.builder().documentClass(documentClass).userId(user).isGroup(false)
                .conditionType(DocumentFinderImpl.COMPARE_VALUES).condition("idx000" + number.getId() + " in ('FV/1', 'FV/3')").build());
        assertEquals("FV/1,FV/3", numbers(finder.findByIndexesForUser(user, documentClass.getId(), Map.of(), null, null, null).getData()));

        // This second protection has no condition. Once it is added, the user sees nothing at all,
        // although the first protection alone let two documents through.
        protections.createDocumentProtection(DocumentProtection.builder().documentClass(documentClass).userId(user).isGroup(false)
                .conditionType("USERPROCESS").build());
        assertTrue(finder.findByIndexesForUser(user, documentClass.getId(), List.of(), null, null, null).getData().isEmpty());
    }
}
