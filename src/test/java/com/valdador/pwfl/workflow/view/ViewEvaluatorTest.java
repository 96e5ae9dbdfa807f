/*
 * Starts the full web application context once, loads a one-activity package into the engine,
 * creates a process from it, and writes its closed activities and assignments straight into the
 * database. Two views are saved in one transaction through the Hibernate session, with a row for
 * every static form element and a share to admin. Tests run the evaluator, the sequential resolver
 * and the duplicate-deleting scheduled task as admin through asAdmin, and compare rows or database
 * state. stop removes the rows these tests made, except admin and the scheduled-task history, and
 * closes the context.
 */
package com.valdador.pwfl.workflow.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.indexer.workflow.scheduledtask.DeleteDuplicatedActivitiesTask;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.workflow.activity.sequential.SequentialActivityService;
import com.valdador.pwfl.workflow.activity.sequential.SequentialViewResolver;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialView;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.enhydra.shark.SharkEngineManager;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Saved views evaluated by the root context's view evaluator for the signed-in user, over a process
 * whose closed activities the test writes to the engine's tables: x, y, x, y, and z with two
 * contractors. Both views belong to another user and are shared with admin by name; the process
 * view marks the initiator's value by a distinction.
 */
class ViewEvaluatorTest {

    /**
     * Unique for each run (nanoTime in base 36). It prefixes the package, process definition,
     * users, activity ids and names, so rows left from other runs do not match and cleanup deletes
     * only this run's rows.
     */
    private static final String RUN = "ve" + Long.toString(System.nanoTime(), 36);
    private static XmlWebApplicationContext root;
    private static JdbcTemplate jdbc;
    private static String processId;
    private static long processView;
    private static long activityView;
    /**
     * Ids of scheduled tasks saved by run, deleted in stop.
     */
    private static final List<Long> taskRows = new ArrayList<>();

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        jdbc = new JdbcTemplate(root.getBean(DataSource.class));
        // The package and process ids are derived from RUN, so each run uploads a new package
        // instead of clashing with an earlier one.
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + RUN
                + "_pkg' Name='pkg'><WorkflowProcesses><WorkflowProcess Id='" + RUN + "' Name='proc'><Activities>"
                + "<Activity Id='first' Name='First'><Implementation><No/></Implementation></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        // Called after the upload and before createProcess uses the package.
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        transaction().executeWithoutResult(status -> {
            UserDao users = root.getBean(UserDao.class);
            // admin is shared across runs and is never deleted in stop, so it is created only when
            // missing. Saving it again would duplicate the user.
            if (users.findOneByProperty("userName", "admin") == null) {
                users.save(new User("admin", "admin"));
            }
            // The per-run initiator; it is the process creator and the value that both views and
            // the distinction filter on.
            users.save(new User(RUN + "init", "x"));
        });
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId(RUN + "_pkg");
        definition.setProcessDefId(RUN);
        definition.setCreator(RUN + "init");
        processId = ServiceFactory.getProcessService().createProcess(definition);
        String[] definitions = { "x", "y", "x", "y", "z" };
        // Activity i gets id RUN+i, name RUN plus its definition id, and activated and
        // laststatetime of 1000*(i+1), so ordering by activated gives the list order. Only the
        // fifth one, RUN+4, has the name RUN+"z" that the activity view filters on.
        for (int i = 0; i < definitions.length; i++) {
            jdbc.update("INSERT INTO activities (id, objectid, version, processid, activitydefinitionid, name, state, activated, laststatetime, process) "
                    + "VALUES (?, ?, 1, ?, ?, ?, 1000007, ?, ?, (SELECT objectid FROM processes WHERE id = ?))", RUN + i,
                    System.nanoTime(), processId, definitions[i], RUN + definitions[i], 1000L * (i + 1), 1000L * (i + 1), processId);
        }
        // Two contractors for activity RUN+4, with resource ids RUN+"a" and RUN+"b", which the
        // activity view must show as two rows.
        for (String contractor : List.of("a", "b")) {
            jdbc.update("INSERT INTO assignmentstable (activityid, processid, resourceid, activityprocessid, isaccepted) VALUES (?, ?, ?, ?, 0)",
                    RUN + 4, processId, RUN + contractor, processId);
        }
        // session() returns the session bound to the current transaction, so the view() calls and
        // the save below must run inside this template.
        transaction().executeWithoutResult(status -> {
            processView = view(new AdvanceSearchVariableTable(null, "procInitiator", RUN + "init", null, null, "1", "on", null));
            activityView = view(new AdvanceSearchVariableTable(null, "procInitiator", RUN + "init", null, null, "1", "on", null),
                    new AdvanceSearchVariableTable(null, "taskName", RUN + "z", null, null, "3", null, null),
                    new AdvanceSearchVariableTable(null, "taskUser", null, null, null, "2", "on", null));
            // The distinction is tied to the process view by id and to the procInitiator column.
            // Its JSON value holds the initiator's name, and the first test reads back its color.
            session().save(new VariableDistinguishTable(String.valueOf(processView), null, "procInitiator", null, "red", null, null,
                    "[{\"fieldType\":\"TEXT_FIELD\",\"value\":\"" + RUN + "init\"}]", null));
        });
    }

    /**
     * Saves a private view owned by RUN+"owner", a user that is never created, so admin reaches it
     * only through the protection row saved next. Returns the generated id, which is already set
     * once save(view) returns, because the protection and variable rows use it.
     */
    private static long view(AdvanceSearchVariableTable... variables) {
        UserSearchViewTable view = UserSearchViewTable.builder().viewName(RUN).userName(RUN + "owner")
                .accessLevel(ViewAccessLevel.PRIVATE).source("advanceSearch").build();
        session().save(view);
        session().save(new UserSearchViewProtectionTable(view.getId(), "admin", "false"));
        // a saved view holds every static element of the form; the given ones take their place
        for (String element : ViewStaticForm.getElements().keySet()) {
            // Matching is by element name; an element not given gets a row with only its name.
            AdvanceSearchVariableTable variable = Arrays.stream(variables).filter(given -> given.getName().equals(element)).findFirst()
                    .orElse(new AdvanceSearchVariableTable(null, element, null, null, null, null, null, null));
            // The view id is stored as a string here, and as a string again in the DELETE
            // statements in stop.
            session().save(variable.toBuilder().viewid(String.valueOf(view.getId())).build());
        }
        return view.getId();
    }

    @AfterAll
    static void stop() {
        // Cleanup goes in order: tasks, distinctions, view variables, views, assignments,
        // activities, the process and the initiator. History rows and admin are left in place.
        taskRows.forEach(ScheduledTasksTableDAO::delete);
        jdbc.update("DELETE FROM pm_variable_distinguish WHERE viewid = ?", String.valueOf(processView));
        jdbc.update("DELETE FROM pm_advancesearchvariables WHERE viewid IN (?, ?)", String.valueOf(processView), String.valueOf(activityView));
        jdbc.update("DELETE FROM pm_usersearchviews WHERE id IN (?, ?)", processView, activityView);
        jdbc.update("DELETE FROM assignmentstable WHERE processid = ?", processId);
        jdbc.update("DELETE FROM activities WHERE processid = ?", processId);
        jdbc.update("DELETE FROM processes WHERE id = ?", processId);
        jdbc.update("DELETE FROM usertable WHERE userid = ?", RUN + "init");
        root.close();
    }

    private static TransactionTemplate transaction() {
        // A new template for each call, over the container's transaction manager.
        return new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
    }

    private static Session session() {
        return root.getBean(SessionFactory.class).getCurrentSession();
    }

    /**
     * Runs the work with admin as the current user. The finally clears it even when the work
     * throws, so a later test that expects no user context, such as the refusal test, does not
     * inherit admin.
     */
    private static <T> T asAdmin(Supplier<T> work) {
        UserContext.activate("admin");
        try {
            return work.get();
        } finally {
            UserContext.deactivate();
        }
    }

    /**
     * start is the row offset and limit the page size; both count rows after the split by
     * contractor, as the paging test shows.
     */
    private static ViewResult evaluate(long viewId, int start, int limit) {
        return asAdmin(() -> root.getBean(ViewEvaluator.class).evaluate(viewId, start, limit, null));
    }

    @Test
    void aSharedViewGivesItsActiveColumnsAndTheProcessesItFindsWithTheirDistinctions() {
        ViewResult result = evaluate(processView, 0, 10);
        assertEquals(List.of("procInitiator"), result.getColumns().stream().map(ViewResultColumn::getId).collect(Collectors.toList()));
        // Only the one process with this run's initiator matches, so the total is 1.
        assertEquals(1, result.getTotal());
        assertEquals(processId, result.getData().get(0).getProcessId());
        assertEquals(RUN + "init", result.getData().get(0).getValues().get("procInitiator"));
        assertEquals("red", ((VariableDistinguishTable) result.getData().get(0).getParameters().get("procInitiator")).getColor());
    }

    @Test
    void anActivityWithTwoContractorsGivesARowForEachAndThePageCountsThoseRows() {
        List<ViewResultRow> rows = evaluate(activityView, 0, 10).getData();
        // Activity RUN+4 yields one row per contractor, a then b, and both rows keep the same
        // activity id.
        assertEquals(List.of(RUN + "a", RUN + "b"), rows.stream().map(row -> row.getValues().get("taskUser")).collect(Collectors.toList()));
        assertEquals(List.of(RUN + 4, RUN + 4), rows.stream().map(ViewResultRow::getActivityId).collect(Collectors.toList()));
        // Offset 1 with size 1 returns only b. The page therefore skips the first contractor row,
        // not the first activity.
        List<ViewResultRow> second = evaluate(activityView, 1, 1).getData();
        assertEquals(List.of(RUN + "b"), second.stream().map(row -> row.getValues().get("taskUser")).collect(Collectors.toList()));
    }

    @Test
    void theSequentialResolverGivesTheViewsActivitiesThatOfferNoOpening() {
        List<SequentialActivity> activities = asAdmin(() -> root.getBean(SequentialViewResolver.class)
                .resolve(new SequentialView(activityView, null, new AdvanceVariableForm[0]), 0, 10));
        // The two entries are the two contractor rows of RUN+4, the only activity the view
        // matches.
        assertEquals(2, activities.size());
        assertEquals(RUN + 4, activities.get(0).getActivityId());
        assertTrue(activities.get(0).getAccepted());
    }

    @Test
    void theSequentialOpeningStaysBehindTheLicence() {
        SequentialActivityService service = root.getBean(SequentialActivityService.class);
        // The feature is off in this context, so next gives an empty Optional for any arguments.
        assertFalse(service.hasFeature());
        assertEquals(Optional.empty(), service.next(RUN, processId, RUN + 4, "admin"));
    }

    @Test
    void noUserContextNoViewAndNoShareAreRefused() {
        ViewEvaluator evaluator = root.getBean(ViewEvaluator.class);
        // Refused when there is no user context at all.
        assertThrows(ViewEvaluatorException.class, () -> evaluator.evaluate(processView, 0, 10, null));
        // Refused when no view has id -1, even for admin.
        assertThrows(ViewEvaluatorException.class, () -> asAdmin(() -> evaluator.evaluate(-1L, 0, 10, null)));
        // The initiator exists but the view is shared only with admin, so it is refused.
        UserContext.activate(RUN + "init");
        try {
            assertThrows(ViewEvaluatorException.class, () -> evaluator.evaluate(processView, 0, 10, null));
        } finally {
            UserContext.deactivate();
        }
    }

    @Test
    void theTaskDeletesTheLaterRunsOfTheSequenceAndRefusesAnActivityView() throws Exception {
        // The task runs only on process views; the activity view ends in a failed history row
        // whose result is the message key.
        ScheduledTaskHistory refused = run(activityView);
        assertFalse(refused.isSuccess());
        assertEquals("Zadanie_wspiera_tylko_widoki_procesowe", refused.getResult());
        // With the default sequence x, y and FIRST to leave, the list x, y, x, y, z keeps its
        // first x, y. The second x, y (RUN+2, RUN+3) no longer appears in the queried state, which
        // leaves x, y, z.
        ScheduledTaskHistory done = run(processView);
        assertTrue(done.isSuccess(), done.getResult());
        assertEquals(List.of("x", "y", "z"), jdbc.queryForList("SELECT activitydefinitionid FROM activities WHERE processid = ? AND state = 1000007 "
                + "ORDER BY activated", String.class, processId));
    }

    @Test
    void theTaskKeepsARunThatAnOverlappingLaterMatchWouldShare() throws Exception {
        // x, y, x, y, x holds the sequence x, y, x once: a second match would share its last x
        String initiator = RUN + "ovl";
        // This test uses its own initiator, process and view, so its five activities do not mix
        // with the RUN process; finally removes them whatever the outcome.
        transaction().executeWithoutResult(status -> root.getBean(UserDao.class).save(new User(initiator, "x")));
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId(RUN + "_pkg");
        definition.setProcessDefId(RUN);
        definition.setCreator(initiator);
        String overlapping = ServiceFactory.getProcessService().createProcess(definition);
        // Made inside a transaction for the same reason as in start; no distinction is saved for
        // this view.
        long view = transaction().execute(status -> view(new AdvanceSearchVariableTable(null, "procInitiator", initiator, null, null, "1", "on", null)));
        try {
            String[] definitions = { "x", "y", "x", "y", "x" };
            for (int i = 0; i < definitions.length; i++) {
                jdbc.update("INSERT INTO activities (id, objectid, version, processid, activitydefinitionid, name, state, activated, laststatetime, process) "
                        + "VALUES (?, ?, 1, ?, ?, ?, 1000007, ?, ?, (SELECT objectid FROM processes WHERE id = ?))", RUN + "ovl" + i,
                        System.nanoTime(), overlapping, definitions[i], RUN + definitions[i], 1000L * (i + 1), 1000L * (i + 1), overlapping);
            }
            // The sequence is x, y, x, so in x, y, x, y, x the only match is at positions 0 to 2.
            // With FIRST, that match stays and nothing is deleted, so all five are asserted to
            // remain.
            ScheduledTaskHistory done = run(view, "[\"x\",\"y\",\"x\"]");
            assertTrue(done.isSuccess(), done.getResult());
            assertEquals(List.of(definitions), jdbc.queryForList("SELECT activitydefinitionid FROM activities WHERE processid = ? AND state = 1000007 "
                    + "ORDER BY activated", String.class, overlapping));
        } finally {
            jdbc.update("DELETE FROM pm_advancesearchvariables WHERE viewid = ?", String.valueOf(view));
            jdbc.update("DELETE FROM pm_usersearchviews WHERE id = ?", view);
            jdbc.update("DELETE FROM assignmentstable WHERE processid = ?", overlapping);
            jdbc.update("DELETE FROM activities WHERE processid = ?", overlapping);
            jdbc.update("DELETE FROM processes WHERE id = ?", overlapping);
            jdbc.update("DELETE FROM usertable WHERE userid = ?", initiator);
        }
    }

    private static ScheduledTaskHistory run(long viewId) throws InterruptedException {
        // The default sequence is x, y.
        return run(viewId, "[\"x\",\"y\"]");
    }

    /**
     * Saves an hourly task that calls execute on the duplicate-deleting task class with three
     * parameters, records its id for cleanup, and starts it through the executor. The task then
     * runs apart from the test, so the method polls for a history row with a finish date every 100
     * ms, 600 times, about a minute in all, before failing.
     */
    private static ScheduledTaskHistory run(long viewId, String activitySequence) throws InterruptedException {
        ScheduledTasksTable task = new ScheduledTasksTable(RUN + "-" + System.nanoTime(), "", false, DeleteDuplicatedActivitiesTask.class.getName(),
                "execute", new Date(), null, null, false, 1L, true, null);
        task.setPeriodUnit(PeriodUnit.HOURS);
        // Each parameter is a type name, an id and a JSON value. viewId is sent as a quoted number
        // even though its type is Long.
        String[][] parameters = { { Long.class.getName(), "viewId", "\"" + viewId + "\"" }, { String[].class.getName(), "activitySequence", activitySequence },
                { String.class.getName(), "sequencesToLeave", "\"FIRST\"" } };
        for (int i = 0; i < parameters.length; i++) {
            // The parameter is stored as a JSON object with id and value, and i gives its
            // position.
            task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, parameters[i][0],
                    "{\"id\":\"" + parameters[i][1] + "\",\"value\":" + parameters[i][2] + "}", i));
        }
        ScheduledTasksTableDAO.save(task);
        taskRows.add(task.getId());
        assertTrue(ScheduledTasksManager.getInstance().getExecutor().executeTask(task.getId()));
        for (int i = 0; i < 600; i++) {
            // Each poll opens its own transaction, because session() needs one.
            List<ScheduledTaskHistory> history = transaction().execute(status -> session()
                    .createQuery("from ScheduledTaskHistory where task.id = :id and finishDate is not null", ScheduledTaskHistory.class)
                    .setParameter("id", task.getId()).list());
            if (!history.isEmpty()) {
                return history.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the task did not run");
    }
}
