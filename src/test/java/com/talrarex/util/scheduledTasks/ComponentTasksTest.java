/*
 * Tests scheduled tasks end to end against the web application's root context: a component class
 * with a declared text parameter, and rows stored with JSON parameter values. Each test stores its
 * own task row under a random name and runs it either through the manager's executor, the info
 * service or the administration servlets. Each test then polls the history table until a finished
 * entry appears, and deletes the row afterwards. The static root context is built once in start,
 * before any helper runs, and is shared by every helper and test until stop closes it.
 */
package com.talrarex.util.scheduledTasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksParameterDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskHistoryInfo;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfoService;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskNotFoundException;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterException;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterFinder;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodFinder;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodParameter;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.Servlet;
import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A scheduled task component, registered in the program's root context, run from its configured
 * row with the row's stored parameters; the administration's servlets of web.xml that list, change,
 * run and delete the tasks and create a new one.
 */
class ComponentTasksTest {

    /** The test's component: it answers its text and the configured task's name. */
    @ScheduledTask
    public static class Echo {

        /**
         * The definition gives the component the parameter id text, which the stored JSON's "id"
         * field must name and which the method finder reports as componentParameterId.
         */
        @Define
        public void definition(ScheduledTaskDefinitionBuilder builder) {
            builder.id("echo-task").name("echo-task").parameter().id("text").type(Types.STRING).create();
        }

        /**
         * Builds the result as the text, an at sign and the configured task's name, and marks it
         * unsuccessful when the text starts with fail. For example, "hello" in task ct-1 gives
         * "hello@ct-1" with success true, while "fail" gives "fail@ct-1" with success false.
         */
        public ScheduledTaskResult execute(@Param String text, ProgressHolder progress, ScheduledTaskContext context) {
            progress.setProgress(1);
            return new ScheduledTaskResult(text + "@" + context.getScheduledTaskInfo().getName(), !text.startsWith("fail"));
        }
    }

    /** A plain class whose public method a task may run. */
    public static class Plain {

        /**
         * The body does nothing; the method finder matches it only by a String at position 0 and a
         * Long at position 1.
         */
        public void report(String text, Long number) {
        }
    }

    /**
     * Set once in start and read by every helper, so no helper may run before start or after stop.
     */
    private static XmlWebApplicationContext root;

    @BeforeAll
    static void start() {
        // Loads the root context from the application's Spring XML, the same context the servlets
        // later read through its servlet context.
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        // Inside one transaction, adds the admin user if it is missing and then loads admin into
        // the user info cache.
        transaction().executeWithoutResult(status -> {
            UserDao users = root.getBean(UserDao.class);
            // The lookup comes before the save, so a database that already holds admin from an
            // earlier run gets no second row.
            if (users.findOneByProperty("userName", "admin") == null) {
                users.save(new User("admin", "admin"));
            }
            UserInfoCache.get().get("admin");
        });
        // Registers only Echo, discovered from its class name, so it is the single component this
        // source adds to the registry.
        root.getBean(WorkflowComponentRegistry.class).registerComponents(new SimpleComponentDiscovery(List.of(Echo.class.getName())),
                new BeanInstanceFactory(root), new ComponentSource("test", "test"));
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    /**
     * Each call builds a new template over the context's transaction manager. The Hibernate
     * queries below use getCurrentSession, which needs a transaction around it.
     */
    private static TransactionTemplate transaction() {
        return new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
    }

    /**
     * Stores a one-day periodic Echo task with one parameter at position 0; the value is placed
     * unescaped inside the JSON, so it must contain no quote or backslash. The random name keeps
     * tests apart, and the period of 1 in days is why the info service and the servlet report
     * 86,400,000 ms.
     */
    private static ScheduledTasksTable task(String type, String value) {
        ScheduledTasksTable task = new ScheduledTasksTable("ct-" + UUID.randomUUID(), "", false, Echo.class.getName(), "execute",
                new Date(), null, null, false, 1L, true, null);
        task.setPeriodUnit(PeriodUnit.DAYS);
        task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, type, "{\"id\":\"text\",\"value\":\"" + value + "\"}", 0));
        ScheduledTasksTableDAO.save(task);
        return task;
    }

    /**
     * Asks the executor to start the task and fails at once if it refuses. It then polls for a
     * finished history entry up to 200 times at 100 ms, about 20 seconds. The task row is deleted
     * only once an entry is found, so a run that never finishes leaves its row behind.
     */
    private static ScheduledTaskHistory run(ScheduledTasksTable task) throws InterruptedException {
        assertTrue(ScheduledTasksManager.getInstance().getExecutor().executeTask(task.getId()));
        for (int i = 0; i < 200; i++) {
            // The query keeps only rows whose finish date is set, so an entry from a run that is
            // still in progress does not end the wait.
            List<ScheduledTaskHistory> history = transaction().execute(status -> root.getBean(SessionFactory.class).getCurrentSession()
                    .createQuery("from ScheduledTaskHistory where task.id = :id and finishDate is not null", ScheduledTaskHistory.class)
                    .setParameter("id", task.getId()).list());
            if (!history.isEmpty()) {
                ScheduledTasksTableDAO.delete(task.getId());
                return history.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the task did not run");
    }

    @Test
    void theComponentRunsWithItsStoredParameterAndItsRunsContext() throws Exception {
        // The stored "hello" reaches the parameter and the context supplies the row's own name, so
        // the result is "hello@" followed by that name.
        ScheduledTasksTable task = task(String.class.getName(), "hello");
        ScheduledTaskHistory history = run(task);
        assertTrue(history.isSuccess(), history.getResult());
        assertEquals("hello@" + task.getName(), history.getResult());
    }

    @Test
    void anUnsuccessfulResultOrAStoredTypeThatIsNotTheParametersFailsTheRun() throws Exception {
        // A "fail" text gives a result that is stored but unsuccessful.
        ScheduledTaskHistory failed = run(task(String.class.getName(), "fail"));
        assertFalse(failed.isSuccess());
        assertTrue(failed.getResult().startsWith("fail@"), failed.getResult());

        // A parameter stored as a Long while the component declares a string makes the run fail
        // with a message naming the mismatch.
        ScheduledTaskHistory mistyped = run(task(Long.class.getName(), "1"));
        assertFalse(mistyped.isSuccess());
        assertTrue(mistyped.getResult().contains("Not passing types"), mistyped.getResult());
    }

    @Test
    void theInfoServiceGivesATasksSettingsRunsAndParametersAndStoresAChangedValue() throws Exception {
        ScheduledTaskInfoService info = root.getBean(ScheduledTaskInfoService.class);
        ScheduledTasksTable task = task(String.class.getName(), "hello");
        task.setPeriodUnit(PeriodUnit.DAYS);
        ScheduledTasksTableDAO.update(task);
        assertEquals(task.getName(), info.getInfo(task.getId()).getName());
        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        assertEquals(86_400_000L, info.getInfo(task.getId()).getPeriodMiliseconds());
        // Rewrites only the value inside the stored JSON and keeps its id. A parameter id the task
        // does not have, such as none, raises the parameter exception.
        info.updateTaskParameterValue(task.getId(), "text", "again");
        assertEquals("{\"id\":\"text\",\"value\":\"again\"}", ScheduledTasksParameterDAO.getByTaskId(task.getId()).get(0).getParameter_value());
        assertThrows(ScheduledTaskParameterException.class, () -> info.updateTaskParameterValue(task.getId(), "none", "x"));

        info.executeTaskManually(task.getId());
        List<ScheduledTaskHistoryInfo> runs = List.of();
        // Keeps polling while there is no entry or the newest one has no finish date, up to 200
        // times at 100 ms. The result therefore shows the value as it stood when the run was
        // started.
        for (int i = 0; i < 200 && (runs.isEmpty() || runs.get(0).getFinishDate() == null); i++) {
            Thread.sleep(100);
            runs = info.getHistoryEntriesInfo(task.getId(), Pagination.create(null, 0, 10));
        }
        assertEquals("again@" + task.getName(), runs.get(0).getResult());

        ScheduledTasksTableDAO.delete(task.getId());
        // Once the row is deleted, getInfo throws while findInfo answers an empty result, so
        // callers can choose between an error and a check.
        assertThrows(ScheduledTaskNotFoundException.class, () -> info.getInfo(task.getId()));
        assertTrue(info.findInfo(task.getId()).isEmpty());
    }

    @Test
    void theMethodFinderGivesAComponentOrAPlainMethodWhoseParametersMatchAndTheParameterFinderTheStoredOnes() throws Exception {
        ScheduledTaskMethodFinder methods = root.getBean(ScheduledTaskMethodFinder.class);
        // For the component class, the lookup succeeds with the method name any and no parameters.
        // The parameter id it reports comes from the component's definition.
        ScheduledTaskMethodDto echo = methods.findScheduledTaskMethod(Echo.class.getName(), "any", List.of()).orElseThrow();
        assertEquals("text", echo.getParameters().get(0).getComponentParameterId());
        assertTrue(methods.findScheduledTaskMethods().stream().anyMatch(method -> method.getClassName().equals(Echo.class.getName())));
        ScheduledTasksTable task = task(String.class.getName(), "x");
        try {
            // The parameter finder pairs the stored rows with the method's parameter by its
            // component id and returns the row at position 0. The finally block deletes the task
            // even when this lookup fails.
            assertEquals(0, root.getBean(ScheduledTaskParameterFinder.class).findInEntity(ScheduledTasksParameterDAO.getByTaskId(task.getId()))
                    .by(echo.getParameters().get(0)).orElseThrow().getParameter_position());
        } finally {
            ScheduledTasksTableDAO.delete(task.getId());
        }

        String plain = Plain.class.getName();
        // A plain method is found only when each stated position carries the declared type, here a
        // String at 0 and a Long at 1.
        ScheduledTaskMethodDto report = methods.findScheduledTaskMethod(plain, "report",
                List.of(new ScheduledTaskMethodParameter(0, String.class.getName()), new ScheduledTaskMethodParameter(1, Long.class.getName()))).orElseThrow();
        assertEquals(List.of(String.class.getName(), Long.class.getName()), report.getParameters().stream().map(ScheduledTaskMethodDto.Parameter::getType).toList());
        // The same type at the wrong position, a type name that does not load, an unlisted method
        // or an unknown class each give an empty result, never an exception.
        assertTrue(methods.findScheduledTaskMethod(plain, "report", List.of(new ScheduledTaskMethodParameter(1, String.class.getName()))).isEmpty());
        assertTrue(methods.findScheduledTaskMethod(plain, "report", List.of(new ScheduledTaskMethodParameter(0, "no.Such"))).isEmpty());
        assertTrue(methods.findScheduledTaskMethod(plain, "toString", List.of()).isEmpty());
        assertTrue(methods.findScheduledTaskMethod("no.Such", "report", List.of()).isEmpty());
    }

    /** The servlet that web.xml maps under this name answers the request: its status and its JSON. */
    private static JsonNode call(String servletName, String method, String... parameters) throws Exception {
        // Takes the servlet that web.xml maps under the name and initialises it with the root
        // context's servlet context, so it reads the same beans as the test.
        Servlet instance = StartTestContext.servlet(servletName);
        instance.init(new MockServletConfig(root.getServletContext(), servletName));
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/" + servletName);
        // Parameters come as name and value pairs, so an odd count makes parameters[p + 1] throw.
        for (int p = 0; p < parameters.length; p += 2) {
            request.addParameter(parameters[p], parameters[p + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        instance.service(request, response);
        String body = response.getContentAsString();
        // Any status other than 200 comes back as a bare number node, for example 400, so callers
        // can read it with asInt. Only a 200 answer is parsed as JSON.
        return response.getStatus() != 200 ? new ObjectMapper().getNodeFactory().numberNode(response.getStatus()) : new ObjectMapper().readTree(body);
    }

    @Test
    void theTasksServletListsChangesRunsAndDeletesATaskAndRefusesARequestWithoutItsId() throws Exception {
        ScheduledTasksTable task = task(String.class.getName(), "hello");
        String id = task.getId().toString();
        JsonNode listed = null;
        // Lists the tasks of the empty category and keeps the last row whose id equals the new
        // task's id. If no row matches, listed stays null and the next line throws.
        for (JsonNode row : call("ScheduledTasksServlet", "GET", "category", "").get("tasks")) {
            listed = row.get("id").asLong() == task.getId() ? row : listed;
        }
        assertEquals(86_400_000L, listed.get("period").asLong());
        assertEquals("hello", listed.get("params").get(0).get("value").asText());
        assertEquals("text", listed.get("params").get(0).get("componentParameterId").asText());
        assertTrue(call("ScheduledTasksServlet", "GET", "category", "all").get("tasks").findValues("id").contains(listed.get("id")));

        // 7,200,000 ms is 2 × 3,600,000, so the servlet stores the period as 2 HOURS, as the
        // assertions below check.
        assertTrue(call("ScheduledTasksServlet", "POST", "id", id, "action", "update", "property", "period", "value", "7200000").get("success").asBoolean());
        // param0 addresses the parameter at index 0, and componentParameterId sets the id written
        // into its stored JSON.
        assertTrue(call("ScheduledTasksServlet", "POST", "id", id, "action", "update", "property", "param0", "value", "again",
                "componentParameterId", "text").get("success").asBoolean());
        // each update reads the task anew: a change made meanwhile elsewhere stays
        new JdbcTemplate(root.getBean(DataSource.class)).update("update scheduledtaskstable set description = 'elsewhere' where id = ?", task.getId());
        // Renaming must keep the description written by JDBC, since each update reads the row
        // anew.
        assertTrue(call("ScheduledTasksServlet", "POST", "id", id, "action", "update", "property", "name", "value", task.getName() + "b").get("success").asBoolean());
        ScheduledTasksTable changed = ScheduledTasksTableDAO.getWithParameters(task.getId());
        assertEquals(List.of(task.getName() + "b", "elsewhere"), List.of(changed.getName(), changed.getDescription()));
        assertEquals(List.of(2L, PeriodUnit.HOURS), List.of(changed.getPeriodValue(), changed.getPeriodUnit()));
        assertEquals("{\"id\":\"text\",\"value\":\"again\"}", changed.getScheduled_tasks_parameters().get(0).getParameter_value());
        // A period of 1,500 ms is refused and answered with success false rather than an error
        // status.
        assertFalse(call("ScheduledTasksServlet", "POST", "id", id, "action", "update", "property", "period", "value", "1500").get("success").asBoolean());

        assertTrue(call("ScheduledTasksServlet", "POST", "id", id, "action", "execute").get("success").asBoolean());
        List<ScheduledTaskHistory> history = List.of();
        for (int i = 0; i < 200 && history.isEmpty(); i++) {
            Thread.sleep(100);
            history = transaction().execute(status -> root.getBean(SessionFactory.class).getCurrentSession()
                    .createQuery("from ScheduledTaskHistory where task.id = :id and finishDate is not null", ScheduledTaskHistory.class)
                    .setParameter("id", task.getId()).list());
        }
        // The run uses both the changed parameter and the new name, so the result is "again@"
        // followed by the name with a b appended.
        assertEquals("again@" + task.getName() + "b", history.get(0).getResult());
        // The run has already finished by this point, so cancel has nothing to stop and answers
        // false.
        assertFalse(call("ScheduledTasksServlet", "POST", "id", id, "action", "cancel").get("success").asBoolean());

        assertTrue(call("ScheduledTasksServlet", "POST", "id", id, "action", "remove").get("success").asBoolean());
        assertEquals(null, ScheduledTasksTableDAO.get(task.getId()));
        // A remove without an id and an unknown category are both answered with status 400, not
        // with a JSON failure.
        assertEquals(400, call("ScheduledTasksServlet", "POST", "action", "remove").asInt());
        assertEquals(400, call("ScheduledTasksServlet", "GET", "category", "none").asInt());
    }

    @Test
    void theNewTaskServletGivesTheMethodsThatATaskMayRunAndStoresANewComponentTaskInItsCategory() throws Exception {
        // Without a classname the servlet lists every runnable method; with one it lists only that
        // class's methods, and an unknown class gives 400.
        JsonNode all = call("NewScheduledTaskServlet", "GET").get("methods");
        JsonNode echo = call("NewScheduledTaskServlet", "GET", "classname", Echo.class.getName()).get("methods").get(0);
        assertTrue(all.toString().contains(Echo.class.getName()));
        assertEquals("text", echo.get("parameters").get(0).get("componentParameterId").asText());
        assertEquals(400, call("NewScheduledTaskServlet", "GET", "classname", "ct.NoSuchTask").asInt());

        String name = "ct-" + UUID.randomUUID();
        // The parameter arrives as a JSON array of rows. The servlet stores only the component id
        // and the value, as {"id":"text","value":"hi"}.
        String params = "[{\"parameter_type\":\"java.lang.String\",\"parameter_value\":\"hi\",\"parameter_position\":0,\"componentParameterId\":\"text\"}]";
        assertTrue(call("NewScheduledTaskServlet", "POST", "name", name, "classname", Echo.class.getName(), "categoryName", name, "params", params,
                "firstRun", "2030-01-01 10:00:00", "periodValue", "2", "periodUnit", "day", "savehistory", "on").get("success").asBoolean());
        // The fetch joins load the category and the parameters inside the transaction, so the
        // assertions can read them after it ends.
        ScheduledTasksTable task = transaction().execute(status -> root.getBean(SessionFactory.class).getCurrentSession()
                .createQuery("from ScheduledTasksTable t left join fetch t.category left join fetch t.scheduled_tasks_parameters where t.name = :name", ScheduledTasksTable.class)
                .setParameter("name", name).uniqueResult());
        try {
            // A day unit with a value of 2 is stored as DAYS with value 2 and a periodic plan. The
            // row is stored inactive and runs the component's execute method.
            assertEquals(List.of("execute", name, 2L, PeriodUnit.DAYS, PlanMode.PERIODIC, false),
                    List.of(task.getMethod_name(), task.getCategory().getName(), task.getPeriodValue(), task.getPeriodUnit(), task.getPlanMode(), task.getIs_active()));
            assertEquals("{\"id\":\"text\",\"value\":\"hi\"}", task.getScheduled_tasks_parameters().get(0).getParameter_value());
            // A first run that cannot be read as a date makes the request fail, though the same
            // name and class were accepted a moment earlier.
            assertFalse(call("NewScheduledTaskServlet", "POST", "name", name, "classname", Echo.class.getName(), "params", params,
                    "firstRun", "tomorrow", "periodValue", "2", "periodUnit", "day").get("success").asBoolean());
        } finally {
            // The category was created under the task's random name, so it is removed by that name
            // after the task row is deleted.
            ScheduledTasksTableDAO.delete(task.getId());
            transaction().execute(status -> root.getBean(SessionFactory.class).getCurrentSession()
                    .createQuery("delete from ScheduledTaskCategory where name = :name").setParameter("name", name).executeUpdate());
        }
    }
}
