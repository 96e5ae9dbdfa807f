/*
 * Tests the JSON activity endpoints, served through MockMvc, and the Struts action that lists a
 * user's views and the statuses of the user's tasks, against one Spring context started once for
 * the class. The start uploads one XPDL package of four processes that differ only in the
 * validators on their first activity, syncs the package's roles and saves two users whose logins
 * begin with the run's prefix. The stop deletes those users and then shuts the servlet and the
 * context down. Each test creates its own processes, so tests share only the package and the
 * users. Results are checked in the JSON and also straight through the activity service or the
 * database.
 */
package com.valdador.pwfl.web.controller.api.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.workflow.activities.ActivityStatusExtended;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.struts.action.ActionServlet;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 010_com's activity controller under the dispatcher's /api/activities, and its Struts page of the
 * user's views and of the statuses of the user's tasks, as the start joins them.
 */
class ActivityAndViewsActionsTest {

    /**
     * Prefix unique to this run: "avt" followed by the nanosecond clock in base 36. Package,
     * process and user ids built on it stay apart from those of earlier runs, and the stop's
     * pattern RUN + "%" matches both RUN and RUN + "other".
     */
    private static final String RUN = "avt" + Long.toString(System.nanoTime(), 36);

    /**
     * Set once in start and shared by every test; the Struts servlet and the MockMvc dispatcher
     * are both built on this context, so they see the same beans and database.
     */
    private static XmlWebApplicationContext root;
    private static MockMvc mvc;
    private static ActionServlet struts;

    @BeforeAll
    static void start() throws Exception {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        struts = StartTestContext.struts(root);
        mvc = StartTestContext.dispatcher(root);
        // Four processes go into one package: RUN with no validator, RUN + "v" naming a validator
        // id that the accept test expects to refuse with errors, and RUN + "s" and RUN + "p"
        // naming validator classes by their full names, the last with parameters typed "string" or
        // "variable". The JSON quotes are written as &quot; because the value sits inside a
        // single-quoted XML attribute.
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + RUN + "_pkg' Name='pkg'>"
                + "<WorkflowProcesses>" + process(RUN, "") + process(RUN + "v", "<ExtendedAttribute Name='VALIDATORS' "
                + "Value='[{&quot;id&quot;:&quot;noSuchValidator&quot;,&quot;action&quot;:&quot;accept&quot;}]'/>")
                + process(RUN + "s", "<ExtendedAttribute Name='VALIDATORS' Value='[{&quot;id&quot;:&quot;"
                + "com.valdador.pwfl.util.extension.faktury.validators.RegisterInvoiceValidator_Scan&quot;,&quot;action&quot;:&quot;accept&quot;}]'/>")
                + process(RUN + "p", "<ExtendedAttribute Name='VALIDATORS' Value='[{&quot;id&quot;:&quot;"
                + "com.talrarex.util.extension.P0050.faktury.SprawdzaniePol&quot;,&quot;action&quot;:&quot;accept&quot;,&quot;parameters&quot;:{"
                + "&quot;warunek&quot;:{&quot;type&quot;:&quot;string&quot;,&quot;value&quot;:&quot;-&quot;},&quot;pole&quot;:{&quot;type&quot;:"
                + "&quot;variable&quot;,&quot;value&quot;:&quot;sposob_utworzenia_procesu&quot;},&quot;pole2&quot;:{&quot;type&quot;:"
                + "&quot;string&quot;,&quot;value&quot;:&quot;owner&quot;}}}]'/>")
                + "</WorkflowProcesses></Package>");
        // Runs right after the upload and before roles are synced or processes created, both of
        // which use the uploaded package.
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        // Role sync and both user saves run in one transaction, so they commit together before any
        // test starts.
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            ServiceFactory.getRoleService().syncRolesWithPackage(RUN + "_pkg");
            // RUN is the user that each process's ASSIGNMENT attribute names; RUN + "other" exists
            // only to show that a user the activity is not assigned to cannot accept it.
            for (String name : new String[] { RUN, RUN + "other" }) {
                User user = new User(name, "secret");
                user.setActive(true);
                // the engine knows the user by his row of usertable
                user.setFirstName("Anna");
                // The first and last names set here come back, joined by a space, as the
                // displayValue of the USERNAME-typed owner variable in the context test.
                user.setLastName("Nowak");
                root.getBean(UserDao.class).save(user);
            }
        });
    }

    /** A process whose first activity goes to the run's user, with a number and a user's login among its variables. */
    private static String process(String id, String attributes) {
        // The id doubles as the process definition id that createProcess passes. Variables: amount
        // as INTEGER, owner as STRING marked USERNAME, and sposob_utworzenia_procesu as STRING,
        // which two validators read. Activity check is assigned to RUN and carries the extra
        // attributes; a single transition leads on to pay.
        return "<WorkflowProcess Id='" + id + "' Name='Invoice'><DataFields>"
                + "<DataField Id='amount' Name='amount'><DataType><BasicType Type='INTEGER'/></DataType></DataField>"
                + "<DataField Id='owner' Name='owner'><DataType><BasicType Type='STRING'/></DataType><ExtendedAttributes>"
                + "<ExtendedAttribute Name='EXTYPE' Value='USERNAME'/></ExtendedAttributes></DataField>"
                + "<DataField Id='sposob_utworzenia_procesu' Name='s'><DataType><BasicType Type='STRING'/></DataType></DataField></DataFields>"
                + "<Participants><Participant Id='nikt' Name='nikt'><ParticipantType Type='ROLE'/></Participant></Participants>"
                + "<Activities><Activity Id='check' Name='Check'><Implementation><No/></Implementation><Performer>nikt</Performer>"
                + "<ExtendedAttributes><ExtendedAttribute Name='ASSIGNMENT' Value='" + RUN + "'/>" + attributes + "</ExtendedAttributes></Activity>"
                + "<Activity Id='pay' Name='Pay'><Implementation><No/></Implementation></Activity></Activities>"
                + "<Transitions><Transition Id='t1' From='check' To='pay'/></Transitions></WorkflowProcess>";
    }

    @AfterAll
    static void stop() {
        // Users are removed with an HQL bulk delete inside a transaction, before the context
        // closes, because the session factory is one of its beans. Nothing else created by the
        // tests is deleted here.
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> root.getBean(org.hibernate.SessionFactory.class)
                .getCurrentSession().createQuery("delete from User where userName like :run").setParameter("run", RUN + "%").executeUpdate());
        struts.destroy();
        root.close();
    }

    private static String createProcess(String processDefId) {
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId(RUN + "_pkg");
        definition.setProcessDefId(processDefId);
        definition.setCreator(RUN);
        // The amount of 5 is what the context test reads back; the owner RUN is what its
        // displayValue resolves from.
        definition.setVariables(Map.of("amount", 5L, "owner", RUN));
        return ServiceFactory.getProcessService().createProcess(definition);
    }

    private static MockHttpSession session(String user) {
        MockHttpSession session = new MockHttpSession();
        // Tests identify the acting user only through this session attribute.
        session.setAttribute("username", user);
        return session;
    }

    private static JsonNode json(MockHttpServletRequestBuilder request, String user) throws Exception {
        // Any status is accepted; exceptions thrown by the controller still propagate out of
        // perform, which the assertThrows in the accept test depends on. UTF-8 decoding keeps the
        // non-ASCII characters of the validator messages intact.
        String body = mvc.perform(request.session(session(user)).accept(MediaType.APPLICATION_JSON)).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
        // An empty body gives null instead of a parse error.
        return body.isEmpty() ? null : new ObjectMapper().readTree(body);
    }

    private static JsonNode postJson(String url, String body, String user) throws Exception {
        return json(post(url).contentType(MediaType.APPLICATION_JSON).content(body), user);
    }

    private static MockHttpServletRequest struts(String url, String user) throws Exception {
        // The returned request is read for the attributes the action set, such as forwardedUrl.
        return StartTestContext.struts(struts, url, user, null);
    }

    /** The first activity of a new process, opened by the run's user, with its newest status of that type (and an older one). */
    private static String openedActivityWithStatus(int statusType) throws Exception {
        String processId = createProcess(RUN);
        String activityId = root.getBean(ActivityFinder.class).findOpenedActivities(processId).get(0).getActivityId();
        // Opened as RUN so that the activity counts among RUN's tasks on the statuses page.
        ServiceFactory.getActivityService().openActivity(RUN, processId, activityId);
        JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
        jdbc.update("insert into pm_activity_status (process_id, activity_id, status_type, status_is_newest) values (?, ?, 3, false)",
                processId, activityId);
        jdbc.update("insert into pm_activity_status (process_id, activity_id, status_type, status_is_newest) values (?, ?, ?, true)",
                processId, activityId, statusType);
        return activityId;
    }

    @Test
    void theUsersViewsAndTheStatusesOfTheUsersTasksAreShown() throws Exception {
        // Without a logged-in user, the action forwards to the disconnect page.
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/ShowUserViews.do", null).getAttribute("forwardedUrl"));
        MockHttpServletRequest kinds = struts("/ShowUserViews.do", RUN);
        assertEquals("/WEB-INF/jsp/admin/userViews.jsp", kinds.getAttribute("forwardedUrl"));
        // RUN has no right to see all views, so the action sets the flag to the string "false".
        assertEquals("false", kinds.getAttribute("ViewAll"));

        String processing = openedActivityWithStatus(1);
        String other = openedActivityWithStatus(2);
        // ParamEncoder builds displaytag's encoded sort parameter for the table "statusesTable";
        // here it sorts by activityName, and type=completed selects the typed page.
        MockHttpServletRequest all = struts("/ShowUserViews.do?type=completed&" + new ParamEncoder("statusesTable").encodeParameterName("s")
                + "=activityName", RUN);
        assertEquals("/WEB-INF/jsp/admin/typedUserViews.jsp", all.getAttribute("forwardedUrl"));
        // Two activities, each with two status rows, give a count of 2, since only the newest rows
        // are listed.
        assertEquals(2, all.getAttribute("totalCount"));
        List<ActivityStatusExtended> statuses = (List<ActivityStatusExtended>) all.getAttribute("statuses");
        assertEquals(Set.of(processing, other), statuses.stream().map(ActivityStatusExtended::getActivityId).collect(Collectors.toSet()));
        // Both activities are "Check" of the same process definition, so the first row has that
        // name whatever the order.
        assertEquals("Check", statuses.get(0).getActivityName());
        // Filtering by status_type=1 keeps only the activity whose newest status has type 1.
        MockHttpServletRequest typed = struts("/ShowUserViews.do?type=completed&status_type=1", RUN);
        assertEquals(1, typed.getAttribute("totalCount"));
        assertEquals(List.of(processing), ((List<ActivityStatusExtended>) typed.getAttribute("statuses")).stream()
                .map(ActivityStatusExtended::getActivityId).collect(Collectors.toList()));
    }

    @Test
    void aNumberSentEmptyIsSavedAsZero() throws Exception {
        String processId = createProcess(RUN);
        String activityId = json(get("/activities/opened").param("processId", processId), RUN).get(0).get("activityId").asText();
        postJson("/activities/save", "{\"processId\":\"" + processId + "\",\"activityId\":\"" + activityId + "\",\"contextMap\":{\"amount\":null}}", RUN);
        // A JSON null for the INTEGER variable is stored as the Long 0, not as null.
        assertEquals(0L, ServiceFactory.getActivityService().getActivityContext(processId, activityId).get("amount"));
    }

    @Test
    void theUsersActivityIsListedItsContextReadAndSavedAndItIsAcceptedUnlessAValidatorRefuses() throws Exception {
        String processId = createProcess(RUN);
        // The first page of up to 50 of RUN's activities; it may include activities of processes
        // from other tests.
        JsonNode mine = json(get("/activities/my").param("start", "0").param("limit", "50"), RUN);
        JsonNode activity = null;
        // Keeps the last entry of this test's process; activity stays null if the page lacks it,
        // and the asserts below then fail.
        for (JsonNode each : mine.get("data")) {
            activity = processId.equals(each.get("processId").asText()) ? each : activity;
        }
        // Holds while RUN has at most 50 activities, so the page holds them all.
        assertEquals(mine.get("data").size(), mine.get("total").asInt());
        assertEquals("Check", activity.get("name").asText());
        assertEquals("Invoice", activity.get("processName").asText());
        String activityId = activity.get("activityId").asText();
        assertEquals(activityId, json(get("/activities/" + processId + "/" + activityId), RUN).get("activityId").asText());

        // With extended=true, each variable comes back as an object with its value and a
        // displayValue.
        JsonNode context = json(get("/activities/context").param("processId", processId).param("activityId", activityId)
                .param("extended", "true"), RUN);
        assertEquals("Anna Nowak", context.get("owner").get("displayValue").asText());
        assertEquals(5, context.get("amount").get("value").asInt());

        // The amount travels as the string "7" and is read back as the Long 7, so saving converts
        // it to the variable's type; values is reused by both accept calls below.
        String values = "\"processId\":\"" + processId + "\",\"activityId\":\"" + activityId + "\",\"contextMap\":{\"amount\":\"7\"}";
        postJson("/activities/save", "{" + values + "}", RUN);
        assertEquals(7L, ServiceFactory.getActivityService().getActivityContext(processId, activityId).get("amount"));

        // Opening moves the activity into RUNNING, the state from which accept completes it.
        json(get("/activities/open").param("processId", processId).param("activityId", activityId), RUN);
        assertEquals(ActivityState.RUNNING, ServiceFactory.getActivityService().getActivity(processId, activityId).getState());
        // only a user that the activity is assigned to accepts it
        assertThrows(Exception.class, () -> postJson("/activities/accept", "{" + values + ",\"actionName\":\"accept\"}", RUN + "other"));
        JsonNode accepted = postJson("/activities/accept", "{" + values + ",\"actionName\":\"accept\"}", RUN);
        assertTrue(accepted.get("accepted").asBoolean());
        // After the accept, the process's single opened activity is pay.
        assertEquals(ActivityState.COMPLETED, ServiceFactory.getActivityService().getActivity(processId, activityId).getState());
        assertEquals(1, json(get("/activities/opened").param("processId", processId), RUN).size());

        String validatedId = createProcess(RUN + "v");
        String validatedActivityId = json(get("/activities/opened").param("processId", validatedId), RUN).get(0).get("activityId").asText();
        // The empty contextMap leaves the variables as they are; the refusal comes from the
        // unknown validator id alone.
        JsonNode refused = postJson("/activities/accept", "{\"processId\":\"" + validatedId + "\",\"activityId\":\"" + validatedActivityId
                + "\",\"contextMap\":{},\"actionName\":\"accept\"}", RUN);
        assertFalse(refused.get("accepted").asBoolean());
        assertFalse(refused.get("errors").isEmpty());
        // A refused accept leaves the activity open.
        assertTrue(ServiceFactory.getActivityService().getActivity(validatedId, validatedActivityId).isOpen());

        // 004_com's validator, named by its class, refuses a process that was not started by hand and passes one that was
        String scannedId = createProcess(RUN + "s");
        String scannedActivityId = json(get("/activities/opened").param("processId", scannedId), RUN).get(0).get("activityId").asText();
        String scanned = "{\"processId\":\"" + scannedId + "\",\"activityId\":\"" + scannedActivityId + "\",\"actionName\":\"accept\","
                + "\"contextMap\":{\"sposob_utworzenia_procesu\":\"";
        JsonNode automatic = postJson("/activities/accept", scanned + "automatyczny\"}}", RUN);
        // Errors are compared as the JSON array text, so the message must match character for
        // character, accents included.
        assertEquals("[\"Przycisk niedostępny dla procesów z automatycznie podłączonym dokumentem.\"]", automatic.get("errors").toString());
        assertTrue(ServiceFactory.getActivityService().getActivity(scannedId, scannedActivityId).isOpen());
        // The same activity, refused just above, is accepted once the variable carries the other
        // value.
        assertTrue(postJson("/activities/accept", scanned + "ręczny\"}}", RUN).get("accepted").asBoolean());

        // 006_com's validator checks the fields that its declared parameters name, by a variable or by a text
        String checkedId = createProcess(RUN + "p");
        String checkedActivityId = json(get("/activities/opened").param("processId", checkedId), RUN).get(0).get("activityId").asText();
        String checked = "{\"processId\":\"" + checkedId + "\",\"activityId\":\"" + checkedActivityId + "\",\"actionName\":\"accept\","
                + "\"contextMap\":{\"sposob_utworzenia_procesu\":\"";
        // A blank of one space in sposob_utworzenia_procesu together with an empty owner yields
        // one general message and two field messages, in that order.
        assertEquals("[\"Sprawdź formularz\",\"To pole jest wymagane\",\"To pole jest wymagane\"]", postJson("/activities/accept",
                checked + " \",\"owner\":\"\"}}", RUN).get("errors").toString());
        // Both fields filled in lets the accept through.
        assertTrue(postJson("/activities/accept", checked + "ręczny\",\"owner\":\"" + RUN + "\"}}", RUN).get("accepted").asBoolean());
    }
}
