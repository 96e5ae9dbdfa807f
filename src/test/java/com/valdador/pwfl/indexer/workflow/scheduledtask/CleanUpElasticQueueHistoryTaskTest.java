/*
 * Runs the clean-up task end to end through the scheduler. start() builds the root context, makes
 * sure an admin user exists and turns the search server feature on. run(days) stores a task row
 * with one preserved-history-days parameter, starts it, and polls the history table until that row
 * has a finished entry. The test stores one queue entry indexed ten days ago and then calls run(0)
 * before run(7), so the refused run leaves the entry in place and only the later run can remove
 * it.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The indexer's clean-up task, registered by the program's start and run from its configured row:
 * it refuses a number of days below one, and drops the queue's entries indexed before that many
 * days.
 */
class CleanUpElasticQueueHistoryTaskTest {

    /**
     * Root web context shared by every method: built once in start() and closed in stop().
     */
    private static XmlWebApplicationContext root;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        // The admin user is created only when none exists, because the shared test database may
        // already hold one from an earlier run.
        transaction().executeWithoutResult(status -> {
            UserDao users = root.getBean(UserDao.class);
            if (users.findOneByProperty("userName", "admin") == null) {
                users.save(new User("admin", "admin"));
            }
            // Loads the admin user into UserInfoCache inside the same transaction, once it is sure
            // to exist.
            UserInfoCache.get().get("admin");
        });
        // The search server feature stays on for every run in this class.
        root.getBean(Experimental.class).setFeatureValue(ExperimentalFeature.ELASTIC.getKey(), true);
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    /**
     * Each call builds a new template over the context's transaction manager, and each execute
     * opens and commits its own transaction. session() depends on this, because
     * getCurrentSession() is only used inside these templates.
     */
    private static TransactionTemplate transaction() {
        return new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
    }

    private static Session session() {
        return root.getBean(SessionFactory.class).getCurrentSession();
    }

    /**
     * Returns the first finished history entry of a freshly stored task row, waiting about 20
     * seconds at most.
     */
    private static ScheduledTaskHistory run(int days) throws InterruptedException {
        // The random suffix keeps the names of rows from repeated runs apart.
        ScheduledTasksTable task = new ScheduledTasksTable("cleanup-" + UUID.randomUUID(), "", false, CleanUpElasticQueueHistoryTask.class.getName(),
                "execute", new Date(), null, null, false, 1L, true, null);
        // The single parameter is a Long whose JSON value carries the day count as a string: days
        // = 7 gives {"id":"preserved-history-days","value":"7"}.
        task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, Long.class.getName(),
                "{\"id\":\"preserved-history-days\",\"value\":\"" + days + "\"}", 0));
        ScheduledTasksTableDAO.save(task);
        // The result is read afterwards from the history table rather than from this call, which
        // only has to return true.
        assertTrue(ScheduledTasksManager.getInstance().getExecutor().executeTask(task.getId()));
        // Up to 200 polls 100 ms apart, about 20 seconds in all, before failing with an
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            List<ScheduledTaskHistory> history = transaction().execute(status -> session()
                    .createQuery("from ScheduledTaskHistory where task.id = :id and finishDate is not null", ScheduledTaskHistory.class)
                    .setParameter("id", task.getId()).list());
            if (!history.isEmpty()) {
                // The task row is deleted as soon as a finished entry is found; only the history
                // object read above is returned.
                ScheduledTasksTableDAO.delete(task.getId());
                return history.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the task did not run");
    }

    @Test
    void oldIndexedEntriesAreDroppedAndNoDaysAreRefused() throws Exception {
        String processId = "p-" + UUID.randomUUID();
        transaction().executeWithoutResult(status -> {
            ElasticIndexingRequest request = new ElasticIndexingRequest();
            request.setProcessId(processId);
            // Ten days back, computed in long: 10 × 24 × 3600 × 1000 = 864,000,000 ms. That is
            // older than the 7-day limit used below, so the second run has to remove this entry.
            request.setIndexedAt(new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
            session().save(request);
        });

        // Zero days is below the minimum of one, so this run must fail with the invalid-days
        // result key.
        ScheduledTaskHistory refused = run(0);
        assertFalse(refused.isSuccess());
        assertEquals("clean-up-elastic-queue-history-task-invalid-days", refused.getResult());
        ScheduledTaskHistory done = run(7);
        // The run's result text becomes the failure message if the run did not succeed.
        assertTrue(done.isSuccess(), done.getResult());
        // Counting by the random process id keeps entries written by other tests out of the zero
        // expected here.
        Long left = transaction().execute(status -> session()
                .createQuery("select count(*) from ElasticIndexingRequest where processId = :id", Long.class).setParameter("id", processId).uniqueResult());
        assertEquals(0, left.longValue());
    }
}
