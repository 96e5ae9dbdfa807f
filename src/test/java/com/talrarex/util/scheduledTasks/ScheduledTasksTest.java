/*
 * Tests the static entry points that plan and start stored tasks, and the planning of a periodic
 * row, against a context holding the user cache, the Tomcat service, the periodic resolver and the
 * task helper. Probe is the class each task names. It puts every argument it receives into a
 * static queue, so a test can wait on the run itself as well as on the history table. stop shuts
 * the task manager down before it closes the context.
 */
package com.talrarex.util.scheduledTasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.scheduledtask.service.PeriodicTaskResolver;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.config.tomcat.TomcatService;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ScheduledTasksTest {

    /** The class that the test's task names: each run hands its argument on. */
    public static class Probe {
        /**
         * Static and shared by every test, so each test gives its task a random argument to tell
         * its own runs apart.
         */
        static final BlockingQueue<String> RUNS = new LinkedBlockingQueue<>();

        /**
         * Returns the upper-cased text, which becomes the history result, and throws for a text
         * starting with fail, so that run is recorded as a failure.
         */
        public String run(String text) {
            RUNS.add(text);
            if (text.startsWith("fail")) {
                throw new IllegalStateException(text);
            }
            return text.toUpperCase();
        }
    }

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = AdministrationTestContext.start(UserInfoCache.class, TomcatService.class, PeriodicTaskResolver.class, ScheduledTaskHelper.class);
        // the tasks run as admin; the test's user service reads in a transaction only
        AdministrationTestContext.transaction(context).executeWithoutResult(status -> {
            UserDao users = context.getBean(UserDao.class);
            if (users.findOneByProperty("userName", "admin") == null) {
                users.save(new User("admin", "admin"));
            }
            UserInfoCache.get().get("admin");
        });
    }

    @AfterAll
    static void stop() {
        // The manager is shut down before the context closes, so its work stops first.
        ScheduledTasksManager.getInstance().shutdown();
        context.close();
    }

    /**
     * The first run lies one second in the past, so the task is already due when it is planned. It
     * has an hourly periodic plan and one raw string argument stored at position 1, without the
     * JSON used for component tasks.
     */
    private static ScheduledTasksTable task(String argument, String className) {
        ScheduledTasksTable task = new ScheduledTasksTable("st-" + UUID.randomUUID(), "", false, className, "run",
                new Date(System.currentTimeMillis() - 1000), null, null, false, 1L, true, null);
        task.setPeriodUnit(PeriodUnit.HOURS);
        task.setPlanMode(PlanMode.PERIODIC);
        task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, String.class.getName(), argument, 1));
        ScheduledTasksTableDAO.save(task);
        return task;
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, until at least the given number of
     * finished entries exist. The entries come ordered by id, so index 0 is the earliest run.
     */
    private static List<ScheduledTaskHistory> history(ScheduledTasksTable task, int runs) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<ScheduledTaskHistory> history = AdministrationTestContext.transaction(context).execute(status ->
                    context.getBean(SessionFactory.class).getCurrentSession()
                            .createQuery("from ScheduledTaskHistory where task.id = :id and finishDate is not null order by id", ScheduledTaskHistory.class)
                            .setParameter("id", task.getId()).list());
            if (history.size() >= runs) {
                return history;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the task did not run " + runs + " times");
    }

    @Test
    void aDueTaskRunsFromThePlanAndOnDemandWithItsParametersAndKeepsItsHistory() throws Exception {
        String argument = "hello-" + UUID.randomUUID();
        ScheduledTasksTable task = task(argument, Probe.class.getName());

        // Planning the due task runs it at once. The queue yields the argument within 20 seconds,
        // and the wait for the first history entry ends that run before the on-demand run starts.
        ScheduledTasks.createScheduledTaskTimer(task.getId());
        assertEquals(argument, Probe.RUNS.poll(20, TimeUnit.SECONDS));
        history(task, 1);
        ScheduledTasks.executeScheduledTaskMethod(task.getId());
        assertEquals(argument, Probe.RUNS.poll(20, TimeUnit.SECONDS));

        List<ScheduledTaskHistory> history = history(task, 2);
        assertTrue(history.get(0).isSuccess());
        assertEquals(argument.toUpperCase(), history.get(0).getResult());
        ScheduledTasksTable stored = ScheduledTasksTableDAO.get(task.getId());
        // After both runs the row is no longer marked as processing and has a last run time.
        assertFalse(stored.getIs_processing());
        assertNotNull(stored.getLast_run());
        ScheduledTasksTableDAO.delete(task.getId());
    }

    @Test
    void aDailyTaskWhoseHourLiesOutsideItsWorkingHoursIsPlannedForTheNextDay() {
        ScheduledTasksTable row = task("x", Probe.class.getName());
        // With a first run at hour h, the working window is h + 1 to h + 2, wrapped at 24. For
        // example, h = 23 gives 0 to 1, so the first run's hour lies outside the window.
        int hour = new DateTime(row.getFirst_run()).getHourOfDay();
        row.setIs_active(true);
        row.setPeriodUnit(PeriodUnit.DAYS);
        row.setStartingHour((hour + 1) % 24);
        row.setEndingHour((hour + 2) % 24);
        ScheduledTasksTableDAO.update(row);
        PeriodicTask periodic = new PeriodicTask(row);
        // The preemptive timeout stops the test after 10 seconds if rescheduling never returns. A
        // true answer means a new time was planned.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertTrue(periodic.reschedule(false)));
        // The planned time is the first run moved forward by exactly one day.
        assertEquals(new DateTime(row.getFirst_run()).plusDays(1).getMillis(), periodic.getTime());
        ScheduledTasksTableDAO.delete(row.getId());
    }

    @Test
    void aFailingOrMissingTaskIsRecordedAsAFailure() throws Exception {
        ScheduledTasksTable failing = task("fail-" + UUID.randomUUID(), Probe.class.getName());
        // The class name does not exist, so the run cannot even find its method.
        ScheduledTasksTable missing = task("x", "com.example.NoSuchTask");

        ScheduledTasks.executeScheduledTaskMethod(failing.getId());
        ScheduledTasks.executeScheduledTaskMethod(missing.getId());

        ScheduledTaskHistory failed = history(failing, 1).get(0);
        assertFalse(failed.isSuccess());
        // The thrown exception's class name appears in the failed entry's result, and the missing
        // class is reported as not available.
        assertTrue(failed.getResult().contains("IllegalStateException"), failed.getResult());
        assertTrue(history(missing, 1).get(0).getResult().contains("not available"));
        ScheduledTasksTableDAO.delete(failing.getId());
        ScheduledTasksTableDAO.delete(missing.getId());
    }
}
