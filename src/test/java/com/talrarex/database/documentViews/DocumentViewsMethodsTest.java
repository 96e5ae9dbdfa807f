/*
 * Checks DocumentViewsMethods on a Spring context assembled by hand: which document view applies
 * to a task, and which files the views pick, either from an activity's files or from file ids.
 * start registers the archive beans and answers the class service and the activity finder with
 * dynamic proxies. It then saves, in one transaction, two document classes, each with its own
 * index table, and four files, with index rows and a version link as described there. The static
 * files list is shared by every test. Tests work on copies of it and compare files by index.
 */
package com.talrarex.database.documentViews;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.files.Files;
import com.valdador.pwfl.archive.ArchiveTestContext;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassDao;
import com.valdador.pwfl.archive.DocumentClassDaoImpl;
import com.valdador.pwfl.archive.DocumentClassProtectionDaoImpl;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentDataServiceImpl;
import com.valdador.pwfl.archive.DocumentFinderImpl;
import com.valdador.pwfl.archive.DocumentProtectionDaoImpl;
import com.valdador.pwfl.archive.DocumentProtectionServiceImpl;
import com.valdador.pwfl.archive.FileFinderImpl;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileDaoImpl;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.archive.WfFileVersionDaoImpl;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The document views: the view that fits a task best, and the documents that the views pick, from
 * the activity's files or from file ids (an older version's file passes through its newest
 * version's document).
 */
class DocumentViewsMethodsTest {

    private static AnnotationConfigApplicationContext context;
    private static DocumentClass invoices;
    private static DocumentClass other;
    /**
     * Filled once in start with the four files in creation order; tests copy it and never change
     * it.
     */
    private static List<WfFile> files = new ArrayList<>();

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext();
        context.register(ArchiveTestContext.class, SpringContext.class, DocumentFinderImpl.class, DocumentClassDaoImpl.class,
                DocumentProtectionServiceImpl.class, DocumentProtectionDaoImpl.class, DocumentClassProtectionDaoImpl.class, FileFinderImpl.class,
                WfFileDaoImpl.class, WfFileVersionDaoImpl.class, DocumentDataServiceImpl.class);
        // The class service and the engine's activity finder are not built yet; the transaction-aware finder is the plain one here.
        context.registerBean(DocumentClassService.class, () -> proxy(DocumentClassService.class, args -> context.getBean(SessionFactory.class)
                .getCurrentSession().get(DocumentClass.class, (Long) args[0])));
        // Every call to the activity finder other than hashCode, equals and toString returns null.
        context.registerBean(ActivityFinder.class, () -> proxy(ActivityFinder.class, args -> null));
        context.refresh();
        // The alias is added after refresh, so looking up "transactionAwareDocumentFinder" returns
        // the bean named "documentFinder".
        context.registerAlias("documentFinder", "transactionAwareDocumentFinder");
        // getCurrentSession needs a transaction bound to the thread, so the whole fixture is saved
        // inside TransactionTemplate.
        new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            Session session = context.getBean(SessionFactory.class).getCurrentSession();
            invoices = documentClass(session, "invoices");
            other = documentClass(session, "other");
            // file 0: the older version of file 1, which alone has the document; file 2: a document; file 3: another class's document
            for (DocumentClass documentClass : new DocumentClass[] { invoices, invoices, invoices, other }) {
                WfFile file = new WfFile();
                file.setFileName("scan-" + files.size() + ".pdf");
                file.setSystemFileName(UUID.randomUUID().toString());
                file.setDocumentClass(documentClass);
                session.save(file);
                files.add(file);
            }
            // Index rows go only to files 1 to 3, each into its class's table named "pm_idx000"
            // plus the class id; for class id 7 that is pm_idx0007. File 0 gets no row.
            for (int i = 1; i < 4; i++) {
                session.createSQLQuery("insert into pm_idx000" + files.get(i).getDocumentClass().getId() + " (fileid) values (:file)")
                        .setParameter("file", files.get(i).getId()).executeUpdate();
            }
            // This version row ties file 0 to its newest file 1, which is how file 0 reaches a
            // document.
            WfFileVersion version = new WfFileVersion();
            version.setFile(files.get(0));
            version.setNewestFile(files.get(1));
            session.save(version);
        });
    }

    private static DocumentClass documentClass(Session session, String name) {
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName(name + "-" + UUID.randomUUID());
        session.save(documentClass);
        // The class table is created only after save, because its name comes from the id that save
        // assigns.
        context.getBean(DocumentClassDao.class).createDocClassTable(documentClass.getId());
        return documentClass;
    }

    /**
     * Object's hashCode, equals and toString work by identity and type name. Any other method
     * passes its argument array to call, and that array is null for methods without arguments.
     */
    private static <T> T proxy(Class<T> type, java.util.function.Function<Object[], Object> call) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> switch (method.getName()) {
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            case "toString" -> type.getSimpleName();
            default -> call.apply(args);
        }));
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Only the class id, the order, the amount and the display location vary. A null class id lets
     * a view take files of any class.
     */
    private static DocumentViewsTable view(Long docClassId, boolean descending, int amount, DocumentViewDisplayLocation showOn) {
        return new DocumentViewsTable("view", null, null, null, null, docClassId, descending, amount, null, showOn, false, false);
    }

    @Test
    void picksTheFilesOfTheViewsClassFromFileIds() {
        String[] ids = files.stream().map(file -> String.valueOf(file.getId())).toArray(String[]::new);

        // Descending and capped at 2, the invoice files 0, 1 and 2 give 2 then 1. Ascending with
        // room for 5 gives all three, with file 0 counted through its newest version's index row.
        // File 3, of the other class, never appears.
        List<Files> picked = DocumentViewsMethods.getDocumentIdsForDocumentView(List.of(view(invoices.getId(), true, 2, null)), ids);

        assertEquals(List.of(files.get(2).getId(), files.get(1).getId()), picked.stream().map(Files::getId).collect(Collectors.toList()));
        assertEquals(List.of(files.get(0).getId(), files.get(1).getId(), files.get(2).getId()),
                DocumentViewsMethods.getDocumentIdsForDocumentView(List.of(view(invoices.getId(), false, 5, null)), ids).stream()
                        .map(Files::getId).collect(Collectors.toList()));
    }

    @Test
    void aViewShowsOnItsFragmentOnlyAndTakesNoFileTwice() {
        List<WfFile> activityFiles = new ArrayList<>(files);
        var formView = view(invoices.getId(), false, 1, DocumentViewDisplayLocation.SHOW_FORM);
        var allView = view(null, false, 10, DocumentViewDisplayLocation.SHOW_ALL);

        // formView takes the first invoice file, file 0. allView, with no class and room for 10,
        // adds the others without taking file 0 again, so each file appears once.
        assertEquals(List.of(files.get(0), files.get(1), files.get(2), files.get(3)),
                DocumentViewsMethods.getDocumentsForDocumentView(List.of(formView, allView), activityFiles, ActionUIFragment.FORM).stream()
                        .map(WfFileWithDocumentViewInfo::getWfFile).collect(Collectors.toList()));
        // SHOW_FORM keeps formView to the FORM fragment: one file there and none on HISTORY.
        assertEquals(1, DocumentViewsMethods.getDocumentsForDocumentView(List.of(formView), activityFiles, ActionUIFragment.FORM).size());
        assertEquals(0, DocumentViewsMethods.getDocumentsForDocumentView(List.of(formView), activityFiles, ActionUIFragment.HISTORY).size());
    }

    @Test
    void aDescendingViewLeavesTheOrderOfTheNextViewAndOfTheCaller() {
        List<WfFile> activityFiles = new ArrayList<>(files);
        var lastInvoice = view(invoices.getId(), true, 1, DocumentViewDisplayLocation.SHOW_ALL);
        var firstOfAll = view(null, false, 1, DocumentViewDisplayLocation.SHOW_ALL);

        // lastInvoice takes file 2 from a descending order. firstOfAll still sees the ascending
        // order and takes file 0, so one view's sort does not carry over to the next.
        assertEquals(List.of(files.get(2), files.get(0)),
                DocumentViewsMethods.getDocumentsForDocumentView(List.of(lastInvoice, firstOfAll), activityFiles, ActionUIFragment.FORM).stream()
                        .map(WfFileWithDocumentViewInfo::getWfFile).collect(Collectors.toList()));
        // The caller's list keeps its original order after the call.
        assertEquals(files, activityFiles);
    }

    @Test
    void theViewOfATaskFallsBackToTheViewOfItsProcess() {
        String process = "process-" + UUID.randomUUID();
        String user = "user-" + UUID.randomUUID();
        // Two views for the same process and user: one for task1 and one with a null task, which
        // applies to the process as a whole.
        long forTask = DocumentViewsMethods.addDocumentView("task", null, process, "task1", user, null, false, 1, null, null, false, false);
        long forProcess = DocumentViewsMethods.addDocumentView("process", null, process, null, user, null, false, 1, null, null, false, false);

        assertEquals(List.of(forTask), ids(DocumentViewsMethods.getDocumentViewForCurrentTask(process, "task1", user)));
        // task2 has no view of its own, so the view of the whole process is returned.
        assertEquals(List.of(forProcess), ids(DocumentViewsMethods.getDocumentViewForCurrentTask(process, "task2", user)));
    }

    private static List<Long> ids(List<DocumentViewsTable> views) {
        return views.stream().map(DocumentViewsTable::getId).collect(Collectors.toList());
    }
}
