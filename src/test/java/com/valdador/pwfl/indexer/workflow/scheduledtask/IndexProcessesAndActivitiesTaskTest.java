/*
 * Runs the full reindexing task twice through the scheduler and checks both the search server
 * feature gate and the state the task leaves in its own row. start() builds the root context and
 * makes sure an admin user exists. run() stores a fresh task row with seven parameters, starts it,
 * and polls the history until exactly one finished entry exists. The test turns the feature off
 * and expects a refusal, then turns it on and reads the stored row back with getWithParameters.
 * Task rows are kept until stop(), because the test still reads a row after its run has finished.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;

import java.util.ArrayList;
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
 * The full reindexing task, registered by the program's start and run from its configured row: it
 * refuses to run without the search server feature; with it, a pass resumed after the last
 * activity ends with the next run set to start from the beginning and, as asked, no more runs.
 * (The shared test database holds other runs' processes, whose packages this engine has not
 * opened, so the pass starts after them.)
 */
class IndexProcessesAndActivitiesTaskTest {

    private static XmlWebApplicationContext root;
    /**
     * Ids of every task row created by run(); stop() deletes them before the context is closed.
     */
    private static final List<Long> rows = new ArrayList<>();

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        transaction().executeWithoutResult(status -> {
            UserDao users = root.getBean(UserDao.class);
            if (users.findOneByProperty("userName", "admin") == null) {
                users.save(new User("admin", "admin"));
            }
            UserInfoCache.get().get("admin");
        });
    }

    @AfterAll
    static void stop() {
        rows.forEach(ScheduledTasksTableDAO::delete);
        root.close();
    }

    private static TransactionTemplate transaction() {
        return new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
    }

    private static Session session() {
        return root.getBean(SessionFactory.class).getCurrentSession();
    }

    private static ScheduledTaskHistory run() throws InterruptedException {
        ScheduledTasksTable task = new ScheduledTasksTable("reindex-" + UUID.randomUUID(), "", false, IndexProcessesAndActivitiesTask.class.getName(),
                "execute", new Date(), null, null, false, 1L, true, null);
        task.setPeriodUnit(PeriodUnit.HOURS);
        // Seven parameters given by name and value. The start id 9000000000000000000 still fits in
        // a long (maximum about 9.22 × 10^18) and places the pass after the activities already in
        // the shared database. deactivateAfterSuccess asks a finished pass to schedule no further
        // runs.
        String[][] parameters = { { "batchSize", "250" }, { "lastIndexedActivityId", "9000000000000000000" }, { "maxRetry", "0" }, { "waitForRetryTime", "0" },
                { "maxIndexingRunningTimeInHours", "96" }, { "deactivateAfterSuccess", "true" }, { "deleteIndexes", "false" } };
        for (int i = 0; i < parameters.length; i++) {
            // Only the last two entries, deactivateAfterSuccess and deleteIndexes, are typed
            // Boolean. With seven entries that is i = 5 and i = 6; every other entry is a Long.
            // Parameter i also gets order index i.
            String type = i == parameters.length - 1 || i == parameters.length - 2 ? Boolean.class.getName() : Long.class.getName();
            task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, type,
                    "{\"id\":\"" + parameters[i][0] + "\",\"value\":\"" + parameters[i][1] + "\"}", i));
        }
        ScheduledTasksTableDAO.save(task);
        // The id is recorded right after saving, so stop() removes the row even if the run below
        // fails.
        rows.add(task.getId());
        // The result is read afterwards from the history table. The loop makes 600 polls 100 ms
        // apart, about 60 seconds, three times the clean-up test's wait.
        assertTrue(ScheduledTasksManager.getInstance().getExecutor().executeTask(task.getId()));
        for (int i = 0; i < 600; i++) {
            List<ScheduledTaskHistory> history = transaction().execute(status -> session()
                    .createQuery("from ScheduledTaskHistory where task.id = :id and finishDate is not null", ScheduledTaskHistory.class)
                    .setParameter("id", task.getId()).list());
            if (!history.isEmpty()) {
                // A second finished entry would mean the row ran more than once for a single
                // executeTask call.
                assertEquals(1, history.size());
                return history.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the task did not run");
    }

    @Test
    void theSearchServerFeatureIsAskedAndAFinishedPassRunsNoMore() throws Exception {
        Experimental experimental = root.getBean(Experimental.class);
        // With the feature off, the run must fail with the flag error key.
        experimental.setFeatureValue(ExperimentalFeature.ELASTIC.getKey(), false);
        ScheduledTaskHistory refused = run();
        assertFalse(refused.isSuccess());
        assertEquals("index_processes_and_activities_task_flag_error", refused.getResult());

        // The same Experimental bean is switched back on. The second run uses a new row, so its
        // history holds only this run.
        experimental.setFeatureValue(ExperimentalFeature.ELASTIC.getKey(), true);
        ScheduledTaskHistory done = run();
        assertTrue(done.isSuccess(), done.getResult());
        // The row is read back by the history's task id, because run() does not return the task
        // object. The finished pass is expected to have rewritten both the run-once fields and the
        // parameter list.
        ScheduledTasksTable stored = ScheduledTasksTableDAO.getWithParameters(done.getTask().getId());
        assertTrue(stored.getRun_once());
        assertEquals(PlanMode.RUN_ONCE, stored.getPlanMode());
        // Checks the parameter's raw JSON text: it must name lastIndexedActivityId and carry the
        // quoted value "0", so the next run starts from the beginning.
        assertTrue(stored.getScheduled_tasks_parameters().stream().map(ScheduledTasksParametersTable::getParameter_value)
                .anyMatch(value -> value.contains("lastIndexedActivityId") && value.contains("\"0\"")));
    }
}
