/*
 * Tests the view, rights, process and personnel-file controllers through a MockMvc dispatcher on
 * the root context, started once for all tests. Requests are GETs, and their answers are read as
 * JSON, PDF text or a status code. The logged user is the session's "username" attribute. Views,
 * links and users created here share a run prefix, so stop can delete them by name pattern. Rights
 * granted through Authorization are removed in finally blocks, while the uploaded process packages
 * are left in the engine.
 */
package com.valdador.pwfl.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.view.ViewAccessLevel;

import java.util.Arrays;

import javax.sql.DataSource;

import org.enhydra.shark.SharkEngineManager;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The view, rights and process controllers through the dispatcher: the logged user's private views
 * are listed by name and exported to PDF as the query filters them; partial rights name the links they
 * reach; a process definition's activities are listed, and a process's history only with
 * the right to view it;
 * the personnel files' client addition answers.
 */
class ApiControllersTest {

    /**
     * nanoTime written in base 36 gives a short prefix unique to the run; every created name
     * begins with it so the like queries in stop match only this run's rows.
     */
    private static final String RUN = "h8v" + Long.toString(System.nanoTime(), 36);

    private static XmlWebApplicationContext root;
    private static MockMvc mvc;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        mvc = StartTestContext.dispatcher(root);
    }

    @AfterAll
    static void stop() {
        // The three deletes run in one transaction; their row counts are summed only to give the
        // lambda a result, which is discarded.
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> root.getBean(SessionFactory.class)
                .getCurrentSession().createQuery("delete from UserSearchViewTable where viewName like :run").setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from Link where name like :run").setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from User where userName like :run").setParameter("run", RUN + "%").executeUpdate());
        root.close();
    }

    /**
     * Each save commits in its own transaction before any request reads the row, and it returns
     * the identifier Hibernate assigned.
     */
    private static Object save(Object entity) {
        return new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> root.getBean(SessionFactory.class).getCurrentSession()
                .save(entity));
    }

    /**
     * Requests a JSON answer and parses the whole response body as a tree.
     */
    private static JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
        return new ObjectMapper().readTree(mvc.perform(request.accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString());
    }

    /**
     * Stores a private view named with the run prefix and a description built from the short name,
     * for example "b description".
     */
    private static void view(String name, String owner) {
        save(UserSearchViewTable.builder().viewName(RUN + "-" + name).viewDescr(name + " description").userName(owner)
                        .accessLevel(ViewAccessLevel.PRIVATE).source("advanceSearch").build());
    }

    @Test
    void privateViewsAreListedAndExportedFilteredAndSorted() throws Exception {
        // Creating "b" before "a" makes the name order in the answer meaningful; "c" belongs to
        // bob and must not appear in anna's list.
        view("b", RUN + "anna");
        view("a", RUN + "anna");
        view("c", RUN + "bob");
        save(new User(RUN + "anna", "x"));
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("username", RUN + "anna");

        JsonNode views = json(get("/view/private").session(session));
        // Only anna's two views come back, ordered a then b.
        assertEquals(Arrays.asList(RUN + "-a", RUN + "-b"), views.findValuesAsText("translatedName"));
        assertEquals("PRIVATE", views.get(0).get("accessLevel").asText());

        // The query "b DESCRIPTION" keeps view b, described as "b description", and drops a; the
        // check reads the text of the PDF's first page.
        byte[] pdf = mvc.perform(get("/view/private/export/pdf").param("query", "b DESCRIPTION").session(session)).andReturn().getResponse().getContentAsByteArray();
        String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
        assertTrue(text.contains(RUN + "-b"), text);
        assertFalse(text.contains(RUN + "-a"), text);
    }

    @Test
    void partialRightsNameTheirLinksAndADocumentClassRightIsChecked() throws Exception {
        String user = RUN + "rights";
        save(new User(user, "x"));
        Link link = new Link();
        link.setName(RUN + "link");
        save(link);
        Authorization.addRight("system.archive.links." + link.getId(), user, false);
        String process = RUN + "loaded";
        // A minimal package with one process definition and no activities, synchronized so the
        // engine knows the definition before any right is read.
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process
                + "_pkg' Name='pkg'><WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='Wniosek'/></WorkflowProcesses></Package>");
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        Authorization.addRight("system.workflow.processes.create." + process, user, false);
        try {
            // The partial-rights answer lists the links section first, naming the link, and then
            // the processes section, naming the definition as package, ".process." and process id.
            JsonNode partial = json(get("/rights/partial").param("resourceName", user).param("isGroup", "false"));
            assertEquals("links", partial.get(0).get("section").asText(), partial.toString());
            assertEquals(RUN + "link", partial.get(0).get("details").get(0).asText());
            assertEquals("processes", partial.get(1).get("section").asText(), "a loaded definition with no process yet");
            assertEquals(process + "_pkg.process." + process, partial.get(1).get("details").get(0).asText());

            MockHttpSession session = new MockHttpSession();
            session.setAttribute("username", user);
            // The user holds only the link right granted above, and the modify check for that
            // link's document class answers the bare body "false".
            assertEquals("false", mvc.perform(get("/rights/documentclass/" + link.getId() + "/modify").session(session).accept(MediaType.APPLICATION_JSON))
                    .andReturn().getResponse().getContentAsString());
        } finally {
            Authorization.deleteRight("system.archive.links." + link.getId(), user, false);
            Authorization.deleteRight("system.workflow.processes.create." + process, user, false);
        }
    }

    @Test
    void theActivitiesOfADefinitionAreListedAndAHistoryOnlyWithTheViewRight() throws Exception {
        String process = RUN + "proc";
        // This package's process has one activity, "first", named "Pierwsza", with no
        // implementation.
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process
                + "_pkg' Name='pkg'><WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='proc'><Activities>"
                + "<Activity Id='first' Name='Pierwsza'><Implementation><No/></Implementation></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);

        JsonNode activities = json(get("/processes/definition/" + process + "/activities"));
        assertEquals("first", activities.get(0).get("activityDefinitionId").asText(), activities.toString());
        assertEquals("Pierwsza", activities.get(0).get("activityName").asText());
        // A definition id that was never uploaded gives status 400.
        assertEquals(400, mvc.perform(get("/processes/definition/" + RUN + "none/activities")).andReturn().getResponse().getStatus());

        // Without a session user, the history of a process that was never created gives status
        // 403.
        assertEquals(403, mvc.perform(get("/processes/" + process + "_1/history")).andReturn().getResponse().getStatus());

        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId(process + "_pkg");
        definition.setProcessDefId(process);
        definition.setCreator("admin");
        // A process instance is created as admin, so an opened activity exists to accept.
        String processId = ServiceFactory.getProcessService().createProcess(definition);
        String user = RUN + "viewer";
        save(new User(user, "x"));
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("username", user);
        // The view right is granted on the process definition id for the session user who requests
        // the history.
        Authorization.addRight("system.workflow.processes.view." + process, user, false);
        try {
            // The first opened activity is found through the sharkActivityFinder bean and accepted
            // by admin, so the history has an entry whose performer is admin.
            String activityId = root.getBean("sharkActivityFinder", ActivityFinder.class).findOpenedActivities(processId).get(0).getActivityId();
            ServiceFactory.getActivityService().acceptActivity(new AcceptationDefinition(processId, activityId, "admin", "accept"));
            JsonNode history = json(get("/processes/" + processId + "/history").session(session));
            assertEquals("Pierwsza", history.get(0).get("activityName").asText(), history.toString());
            assertEquals("admin", history.get(0).get("activityPerformer").asText(), history.toString());
        } finally {
            Authorization.deleteRight("system.workflow.processes.view." + process, user, false);
        }
    }

    @Test
    void aPersonnelFilesClientIsAddedThroughTheDispatcher() throws Exception {
        // the given INSERT calls SQL Server's ISNULL, which schema/039_wapro.sql gives PostgreSQL; its data source is Jetty's JNDI one
        DataSource dataSource = root.getBean(DataSource.class);
        SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/PlusWorkflowResource", dataSource);
        // Adding a client whose id is the run prefix answers with the bare body "true".
        assertEquals("true", mvc.perform(get("/custom/dokumentyKadrowe/addNewClient").param("id_klienta", RUN).accept(MediaType.APPLICATION_JSON))
                .andReturn().getResponse().getContentAsString());
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // The delete must remove exactly one row, which shows the insert happened once and also
        // cleans it up.
        assertEquals(1, jdbc.update("delete from p0066_klienci where id_klienta = ?", RUN));
    }
}
