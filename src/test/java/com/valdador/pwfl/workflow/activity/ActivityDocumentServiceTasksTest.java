/*
 * Seeds, under ids unique to one run, a process, an activity performed by one user, an assignment
 * of that activity to a second user, and a document row tying a negative file id to the process.
 * It then asks the service whether the file lies in each user's tasks, and deletes the rows again
 * in a finally block. The root web application context is started once for the class, and every
 * test shares it.
 */
package com.valdador.pwfl.workflow.activity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.StartTestContext;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Whether a file lies in the tasks of a user, as the document class conditions ask it through the
 * root context's service: attached to a process in which the user performs an activity or is
 * assigned one.
 */
class ActivityDocumentServiceTasksTest {

    /**
     * Shared by every test of the class: it supplies the transaction manager, the Hibernate
     * SessionFactory and the service under test.
     */
    private static XmlWebApplicationContext root;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
    }

    @AfterAll
    static void stop() {
        // Runs once after all tests and releases the beans that start() created.
        root.close();
    }

    @Test
    void aFileIsInTheTasksOfThePerformerAndTheAssigneeOfItsProcess() {
        // The random suffix keeps every string id of this run apart from rows left by other runs,
        // so the lookups below can only match the rows seeded here.
        String run = UUID.randomUUID().toString();
        // The remainder lies strictly between minus and plus one billion, so Math.abs cannot
        // overflow, and the id falls in 8,000,000,000 to 8,999,999,999. For example, a remainder
        // of -123 gives 8,000,000,123. The activity takes the next number up.
        long objectId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000L) + 8_000_000_000L;
        // Negating the object id gives a file id below zero, which cannot clash with the positive
        // object ids seeded here.
        long fileId = -objectId;
        // The inserts commit in their own transaction before the service is called, so the service
        // reads them as ordinary committed rows.
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            var session = root.getBean(SessionFactory.class).getCurrentSession();
            session.createNativeQuery("INSERT INTO processes (id, objectid, version) VALUES (:id, :oid, 1)")
                    .setParameter("id", "p-" + run).setParameter("oid", objectId).executeUpdate();
            // The activity points to its process twice: by the string id in processid and by the
            // numeric object id in process. Its resourceid makes the performer the user who
            // performs it.
            session.createNativeQuery("INSERT INTO activities (id, objectid, version, processid, activitydefinitionid, resourceid, process) "
                    + "VALUES (:id, :oid, 1, :process, 'a', :performer, :processOid)").setParameter("id", "a-" + run)
                    .setParameter("oid", objectId + 1).setParameter("process", "p-" + run).setParameter("performer", "performer-" + run)
                    .setParameter("processOid", objectId).executeUpdate();
            session.createNativeQuery("INSERT INTO assignmentstable (activityid, processid, resourceid) VALUES (:activity, :process, :user)")
                    .setParameter("activity", "a-" + run).setParameter("process", "p-" + run).setParameter("user", "assignee-" + run).executeUpdate();
            // The document row refers to the process by its numeric object id, not by its string
            // id.
            session.createNativeQuery("INSERT INTO pm_activity_document (fileid, process) VALUES (:file, :process)")
                    .setParameter("file", fileId).setParameter("process", objectId).executeUpdate();
        });
        ActivityDocumentService service = root.getBean(ActivityDocumentService.class);
        try {
            // The performer is matched through the activity's resourceid, while the assignee in
            // the next line is matched only through the assignment row.
            assertTrue(service.existsFileIdForUserTasks(fileId, "performer-" + run));
            assertTrue(service.existsFileIdForUserTasks(fileId, "assignee-" + run));
            assertFalse(service.existsFileIdForUserTasks(fileId, "other-" + run));
            // No substitution is seeded for the unrelated user, so the variant that also follows
            // substitutions must answer false too.
            assertFalse(service.existsFileIdForUserTasksWithSubstitutions(fileId, "other-" + run));
            // The next lower id has no document row, so even the performer gets false.
            assertFalse(service.existsFileIdForUserTasks(fileId - 1, "performer-" + run));
        } finally {
            // Deletes in the reverse order of the inserts. It runs even when an assertion fails,
            // so the seeded rows never outlive the test.
            new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
                var session = root.getBean(SessionFactory.class).getCurrentSession();
                session.createNativeQuery("DELETE FROM pm_activity_document WHERE fileid = :file").setParameter("file", fileId).executeUpdate();
                session.createNativeQuery("DELETE FROM assignmentstable WHERE activityid = :id").setParameter("id", "a-" + run).executeUpdate();
                session.createNativeQuery("DELETE FROM activities WHERE id = :id").setParameter("id", "a-" + run).executeUpdate();
                session.createNativeQuery("DELETE FROM processes WHERE id = :id").setParameter("id", "p-" + run).executeUpdate();
            });
        }
    }
}
