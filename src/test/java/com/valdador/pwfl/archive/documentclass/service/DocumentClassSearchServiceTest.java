/*
 * Tests the document search of a class in the full root context. One transaction stores a user, a
 * class with one STRING index, the class's index table and four files with version and index rows.
 * A delete right for the class goes to that user, and a mock request whose session names the user
 * is bound to the thread. The test searches by a semicolon list of values, by page, over all
 * versions and by range. stop() undoes the setup in reverse: request, right, user, tables and
 * rows, then the context.
 */
package com.valdador.pwfl.archive.documentclass.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassDao;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.documentclass.model.DocumentClassSearchModel;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchValueSearchModel;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The search in a document class's documents as the root context serves it, over files that the
 * test stores: index values, each file's newest version or all versions, the sort and the page.
 */
class DocumentClassSearchServiceTest {

    /**
     * A random name used for both the user and the class, so these rows can be found and deleted
     * again.
     */
    private static final String USER = "search-" + UUID.randomUUID();
    private static XmlWebApplicationContext root;
    private static DocumentClass documentClass;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        inTransaction(session -> {
            session.save(new User(USER, "x"));
            documentClass = new DocumentClass();
            documentClass.setName(USER);
            session.save(documentClass);
            DocumentClassIndex number = DocumentClassIndex.builder().name("number").type(IndexType.STRING).documentClass(documentClass).build();
            session.save(number);
            // Creates the class's own index table, whose name the next line builds from the class
            // id: id 42 gives pm_idx00042.
            root.getBean(DocumentClassDao.class).createDocClassTable(documentClass.getId());
            String table = "pm_idx000" + documentClass.getId();
            // Adds a varchar column named from the index id, so index id 7 gives idx0007, to hold
            // the number values.
            session.createSQLQuery("alter table " + table + " add column idx000" + number.getId() + " varchar(255)").executeUpdate();
            // FV/1 has two versions (its index row follows the newest), FV/2 and FV/3 one each
            String[] values = { "FV/1", "FV/1", "FV/2", "FV/3" };
            Long[] files = new Long[values.length];
            for (int i = 0; i < values.length; i++) {
                WfFile file = new WfFile();
                file.setFileName(values[i] + ".pdf");
                file.setDocumentClass(documentClass);
                // save returns the generated id, which the version and index rows below refer to.
                files[i] = (Long) session.save(file);
            }
            // Flush so the file rows are in the database before the native inserts use their ids.
            session.flush();
            for (int i = 0; i < values.length; i++) {
                // Trace: i=0 points to files[1] as version 1, i=1 points to itself as version 2,
                // and i=2 and i=3 point to themselves as version 1. Math.max(i, 1) makes the first
                // two files share files[1] as newest.
                session.createSQLQuery("insert into pm_file_versions (fileid, newest_fileid, version) values (:file, :newest, :version)")
                        .setParameter("file", files[i]).setParameter("newest", files[Math.max(i, 1)]).setParameter("version", i == 1 ? 2 : 1)
                        .executeUpdate();
                // Skipping i=0 leaves the older FV/1 version without an index row of its own.
                if (i > 0) {
                    session.createSQLQuery("insert into " + table + " (fileid, idx000" + number.getId() + ") values (:file, :value)")
                            .setParameter("file", files[i]).setParameter("value", values[i]).executeUpdate();
                }
            }
        });
        // Grants the delete right on this class to the user, so the results can carry delete
        // rights.
        Authorization.addRight("System.Archive.DocClasses." + documentClass.getId() + ".delete", USER, false);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession().setAttribute("username", USER);
        // Binds the mock request to the thread, so code that reads the session's username sees
        // USER.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @AfterAll
    static void stop() {
        RequestContextHolder.resetRequestAttributes();
        Authorization.deleteRight("System.Archive.DocClasses." + documentClass.getId() + ".delete", USER, false);
        inTransaction(session -> {
            session.createQuery("delete from User where userName = :user").setParameter("user", USER).executeUpdate();
            // Versions are deleted before files because their delete finds rows through pm_files;
            // the class row goes last, after its index definitions.
            for (String query : new String[] { "drop table pm_idx000" + documentClass.getId(),
                    "delete from pm_file_versions where fileid in (select id from pm_files where docclassid = :id)",
                    "delete from pm_files where docclassid = :id", "delete from pm_docclass_index where docclassid = :id",
                    "delete from pm_docclass where id = :id" }) {
                var sql = session.createSQLQuery(query);
                (query.contains(":id") ? sql.setParameter("id", documentClass.getId()) : sql).executeUpdate();
            }
        });
        root.close();
    }

    /**
     * Runs the work in one transaction with the current session, committing when it returns.
     */
    private static void inTransaction(java.util.function.Consumer<Session> work) {
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class))
                .executeWithoutResult(status -> work.accept(root.getBean(SessionFactory.class).getCurrentSession()));
    }

    /**
     * The id serves as both constructor arguments; shown sets whether the criterion's column is
     * shown.
     */
    private static DocumentSearchVariableSearchModel criterion(String id, String value, boolean shown) {
        DocumentSearchValueSearchModel model = new DocumentSearchValueSearchModel();
        model.setValue(value);
        model.setType("STRING");
        model.getExtraValueSearchModel().setShowColumn(shown);
        return new DocumentSearchVariableSearchModel(id, id, model);
    }

    /**
     * Each document becomes its first index value and version, so the newest FV/1 reads "FV/1 v2".
     */
    private static String found(CountedResult<ExtendedDocumentData> result) {
        return result.getData().stream().map(document -> document.getAlIndecies().get(0).getValue() + " v" + document.getFileVersions().getVersion())
                .collect(Collectors.joining(","));
    }

    @Test
    void findsTheNewestVersionsByIndexValuesSortedAndPaged() {
        DocumentClassSearchService service = root.getBean(DocumentClassSearchService.class);
        // A semicolon separates alternative values: FV/1 or FV/2.
        List<DocumentSearchVariableSearchModel> indexes = List.of(criterion("number", "FV/1;FV/2", true));
        DocumentClassSearchModel newest = new DocumentClassSearchModel(indexes, criterion("date", null, false),
                criterion("owner", null, false), List.of());

        CountedResult<ExtendedDocumentData> result = service.search(documentClass.getId(), newest, 0L, 10L, 1L, 1L);
        // Two matches: FV/2 and the newest FV/1; FV/3 does not match and the older FV/1 version is
        // not counted.
        assertEquals(2, result.getTotal());
        assertEquals("FV/2 v1,FV/1 v2", found(result));
        // Delete rights follow the right granted in start(); modify rights are expected as well.
        assertTrue(result.getData().get(0).isDeleteRights() && result.getData().get(0).isModifyRights());
        // A space after the semicolon gives the same result.
        assertEquals("FV/2 v1,FV/1 v2", found(service.search(documentClass.getId(), new DocumentClassSearchModel(List.of(criterion("number", "FV/1; FV/2", true)),
                criterion("date", null, false), criterion("owner", null, false), List.of()), 0L, 10L, 1L, 1L)));

        // With the last argument 0, the expected order is FV/1 then FV/2, so offset 1 and size 1
        // leave FV/2; with 1 the order above was FV/2 first. The total still counts both matches,
        // not just the page.
        CountedResult<ExtendedDocumentData> page = service.search(documentClass.getId(), newest, 1L, 1L, 1L, 0L);
        assertEquals("FV/2 v1", found(page));
        assertEquals(2, page.getTotal());

        // The showAllVersions criterion brings back both FV/1 versions.
        DocumentClassSearchModel allVersions = new DocumentClassSearchModel(indexes, criterion("date", null, false),
                criterion("owner", null, false), List.of(criterion("showAllVersions", null, true)));
        assertEquals("FV/1 v1,FV/1 v2,FV/2 v1", found(service.search(documentClass.getId(), allVersions, 0L, 10L, 1L, 0L)));

        // A range from FV/2 to FV/9 takes FV/2 and FV/3 and leaves out FV/1, which sorts before
        // FV/2.
        DocumentSearchVariableSearchModel range = criterion("number", null, true);
        range.value().setRangeActive(true);
        range.value().setFrom("FV/2");
        range.value().setTo("FV/9");
        DocumentClassSearchModel between = new DocumentClassSearchModel(List.of(range), criterion("date", null, false),
                criterion("owner", null, false), List.of());
        assertEquals("FV/2 v1,FV/3 v1", found(service.search(documentClass.getId(), between, 0L, 10L, 1L, 0L)));
    }
}
