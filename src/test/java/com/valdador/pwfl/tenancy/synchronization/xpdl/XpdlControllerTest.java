/*
 * Tests the multitenancy package endpoints through the full dispatcher of a web application
 * context, which is built once for the class and shared by both tests. Each run writes its own
 * XPDL files into the repository folder under a fresh package id and deletes them afterwards. The
 * first test drives one package through load, list, refresh, version listing, sync check, unload
 * of version 1 and a second load. The second test loads two versions of a package with data fields
 * and a role participant. It checks the index table's columns and recorded change, then gives a
 * user a position holding that role and confirms that the started process's activity is assigned
 * to that user.
 */
package com.valdador.pwfl.tenancy.synchronization.xpdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionDao;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.tenancy.TenancyContext;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.WorkflowTestContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The packages of every tenant through the dispatcher, on the tests' tenancy.properties: a file of
 * the repository folder loaded and refreshed, the versions listed, one unloaded; the tenants share
 * the one engine, so none is out of sync. A loaded package's participants become roles and its
 * processes get their index tables.
 */
class XpdlControllerTest {

    /**
     * nanoTime written in base 36 gives a short id of lowercase letters and digits that differs
     * per run, so repository files and loaded packages never clash with earlier runs.
     */
    private static final String PACKAGE = "tenants" + Long.toString(System.nanoTime(), 36);
    /**
     * Set once in start and closed in stop; both tests use the same context and dispatcher.
     */
    private static XmlWebApplicationContext root;
    private static MockMvc mvc;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        mvc = StartTestContext.dispatcher(root);
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    /**
     * Sends the request asking for JSON and returns only the body text; status codes are not
     * checked here, so failures show up in the asserts on the body or on the package manager.
     */
    private static String call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString();
    }

    /**
     * Only the Name varies between calls, so rewriting the file keeps the same package Id and a
     * refresh yields a new version of it.
     */
    private static String xpdl(String name) {
        return "<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + PACKAGE + "' Name='" + name + "'><WorkflowProcesses>"
                + "<WorkflowProcess Id='" + PACKAGE + "_proc' Name='p'><Activities><Activity Id='a' Name='a'><Implementation><No/>"
                + "</Implementation></Activity></Activities></WorkflowProcess></WorkflowProcesses></Package>";
    }

    @Test
    void aPackageIsLoadedRefreshedListedAndUnloadedInEveryTenant() throws Exception {
        // The load endpoint takes a bare file name, so the file is written directly into the
        // repository folder; the finally block removes it even when an assert fails.
        Path file = XpdlPackageManager.XPDL_REPOSITORY.toPath().resolve(PACKAGE + ".xpdl");
        try {
            Files.writeString(file, xpdl("first"));
            call(post("/multitenancy/packages/load").param("name", file.getFileName().toString()));
            assertTrue(call(get("/multitenancy/packages/xpdls")).contains(PACKAGE + ".xpdl"));
            Files.writeString(file, xpdl("second"));
            // The refresh is by package id after the file is rewritten with the name "second",
            // which gives the second version that the listing shows.
            call(post("/multitenancy/packages/refresh").param("id", PACKAGE));

            JsonNode packages = new ObjectMapper().readTree(call(get("/multitenancy/packages/get")));
            // Keeps the last candidate whose id matches. If none matches, node stays null and the
            // next line throws instead of failing an assert.
            JsonNode node = null;
            for (JsonNode candidate : packages) {
                node = candidate.get("id").asText().equals(PACKAGE) ? candidate : node;
            }
            // findValues gathers every "version" field under the node at any depth, here the
            // package's two versions in order.
            assertEquals("[1, 2]", node.findValues("version").toString());
            assertEquals("[]", call(get("/multitenancy/packages/outOfSync")));

            // The unload answer is compared as an exact string, so any change to field order or to
            // the null message breaks this assert.
            assertEquals("{\"success\":true,\"message\":null}", call(post("/multitenancy/packages/unload").param("id", PACKAGE).param("version", "1")));
            // the check of every tenant leaves the request's thread in the tenant that it had, none
            assertNull(TenancyContext.getRealTenant());
            assertNull(XpdlPackageManager.getInstance().getPackage(PACKAGE, "1"));
            assertNotNull(XpdlPackageManager.getInstance().getPackage(PACKAGE, "2"));
            // a load (here of the same file) opens no closed version, and the stored ones no longer list it
            call(post("/multitenancy/packages/load").param("name", file.getFileName().toString()));
            // Loading the same file again does not reopen the unloaded version 1.
            assertNull(XpdlPackageManager.getInstance().getPackage(PACKAGE, "1"));
            // node is reused from the earlier search and replaced only if the package is found
            // again; the new listing holds version 2 alone.
            for (JsonNode candidate : new ObjectMapper().readTree(call(get("/multitenancy/packages/get")))) {
                node = candidate.get("id").asText().equals(PACKAGE) ? candidate : node;
            }
            assertEquals("[2]", node.findValues("version").toString());
        } finally {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void aLoadedPackageHasItsRolesAndIndexTablesAndItsRolesActivitiesGoToTheRolesHolders() throws Exception {
        // The "r" suffix keeps this package apart from the first test's, since both share PACKAGE
        // and the one context.
        String process = PACKAGE + "r";
        Path file = XpdlPackageManager.XPDL_REPOSITORY.toPath().resolve(process + ".xpdl");
        JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
        try {
            // the second version adds a field: its column is added to the table, and the change recorded
            for (List<String> fields : List.of(List.of("nr_faktury"), List.of("nr_faktury", "kwota"))) {
                // Package id is process plus "_pkg" and process id is process. The fields come
                // from WorkflowTestContext.fields, and the single activity is performed by the
                // ROLE participant "kierownik".
                Files.writeString(file, "<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='r'><WorkflowProcesses>"
                        + "<WorkflowProcess Id='" + process + "' Name='r'><DataFields>" + WorkflowTestContext.fields(fields.toArray(new String[0]))
                        + "</DataFields><Participants><Participant Id='kierownik' Name='k'><ParticipantType Type='ROLE'/></Participant>"
                        + "</Participants><Activities><Activity Id='a' Name='a'><Implementation><No/></Implementation><Performer>kierownik"
                        + "</Performer></Activity></Activities></WorkflowProcess></WorkflowProcesses></Package>");
                call(post("/multitenancy/packages/load").param("name", file.getFileName().toString()));
                // Lists the index table's columns other than id and processid, in table order. The
                // first pass expects [nr_faktury] and the second expects [nr_faktury, kwota].
                assertEquals(fields, jdbc.queryForList("select column_name from information_schema.columns where table_name = ?"
                        + " and column_name not in ('id', 'processid') order by ordinal_position", String.class, XpdlTools.getTableName(process)));
            }
        } finally {
            Files.deleteIfExists(file);
        }
        // The history holds only the added column, written as "variableid changetype" through SQL
        // string concatenation, and nothing for the first version's columns.
        assertEquals(List.of("kwota ADD"), jdbc.queryForList("select variableid || ' ' || changetype from pm_idxhistory where processdefid = ?",
                String.class, process));
        // The user and the position are saved in one transaction, so both exist before the process
        // starts. The position links the user to the role looked up by package id, process id and
        // participant id, which the load created from the participant.
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            User holder = new User(process, "x");
            holder.setActive(true);
            root.getBean(UserDao.class).save(holder);
            Position position = new Position(process, process);
            position.setUser(holder);
            position.getRoles().add(ServiceFactory.getRoleService().getRole(process + "_pkg", process, "kierownik"));
            root.getBean(PositionDao.class).save(position);
        });
        // Starts the process with no variables and returns its id, which both finder calls below
        // use.
        String processId = WorkflowTestContext.startProcess(process, Map.of());
        ActivityFinder finder = root.getBean(ActivityFinder.class);
        Activity activity = finder.findOpenedActivities(processId).get(0);
        // The activity's assignments must name exactly one user, the position holder, who shares
        // the process id as user name.
        assertEquals(List.of(process), finder.getActivity(processId, activity.getActivityId(), "assignments").getAssignments().stream()
                .map(ActivityAssignment::getUserName).toList());
    }
}
