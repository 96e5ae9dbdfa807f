/*
 * Integration tests that load the web application's Spring context once, then drive its MVC
 * dispatcher through MockMvc and its Struts servlet through StartTestContext, checking forwarded
 * JSPs, request and session attributes, response bodies and the rows left in the database. Each
 * name, key or id a test creates starts with RUN, so stop() can remove them with LIKE deletes
 * after all tests have run. Tests seed data with save, sql, view, documentClass and document, and
 * call actions with json, postJson or struts. The context and both servlets are static and shared,
 * so start() must run before any test and stop() after the last one.
 */
package com.valdador.pwfl.web.controller.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.ActionTable;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.CalendarShareTable;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.DomainTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.LinkIndexTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.util.GroupInfo;
import com.talrarex.util.DocClassProtection;
import com.talrarex.util.Authorization;
import com.talrarex.database.authorization.Right;
import com.talrarex.util.NotificationInfo;
import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.valdador.pwfl.administration.archive.DocumentClassProtectionService;
import com.valdador.pwfl.administration.archive.DocumentClassRightType;
import com.valdador.pwfl.administration.archive.UpsertDocumentClassRightDto;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.talrarex.struts.action.ShowIndexesForLinkSearchAction.DocClassCheckbox;
import com.talrarex.struts.form.AddDocClassesForm;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.StartTestContext;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionServlet;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.utilities.MiscUtilities;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 010_com's system parameter, login and administration jobs as the start joins them: the
 * dispatcher's /system/parameters and /authentication controllers, and the Struts pages of the
 * parameters' configuration, a combo box's values, the user's views, the engine's groups, the
 * domains, the withdrawal of calendar and view shares, the operation panel, a document class's and a
 * process definition's editing pages and the barcode printing.
 */
class SystemParametersAndLoginTest {

    /**
     * Prefix for everything this run creates: "spl" plus the nanosecond clock in base 36. For
     * example, a clock value of 46656 gives "spl1000". Prefixed rows from this run do not clash
     * with earlier runs on the same database over unique keys, and the cleanup's LIKE RUN%
     * patterns match only rows a run created.
     */
    private static final String RUN = "spl" + Long.toString(System.nanoTime(), 36);

    /**
     * Shared by all tests and set once in start(). The root context supplies the beans that tests
     * and cleanup look up directly, such as SessionFactory, DataSource and the services.
     */
    private static XmlWebApplicationContext root;
    private static MockMvc mvc;
    private static ActionServlet struts;

    /**
     * The order matters: the Struts servlet and the MockMvc dispatcher are both built from the
     * root context, so it must be loaded first.
     */
    @BeforeAll
    static void start() throws Exception {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        struts = StartTestContext.struts(root);
        mvc = StartTestContext.dispatcher(root);
    }

    /**
     * Removes this run's rows in one transaction, then shuts down the servlet and context. The
     * counts are summed only because the transaction callback must return a value.
     */
    @AfterAll
    static void stop() {
        // The order of the deletes follows the references between tables. Substitutions go before
        // users. Search variables go before their views, and the cast is needed because viewid
        // holds the view's id as a string. Link connections and indexes go before links. Each
        // unit's higher unit is set to null before units are deleted, so units that point at one
        // another can be removed. Templates are matched with = rather than LIKE because their
        // processId is exactly RUN.
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> root.getBean(SessionFactory.class)
                .getCurrentSession().createQuery("delete from Substitution where substituted.id in (select id from User where userName like :run)")
                .setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from User where userName like :run").setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from AdvanceSearchVariableTable where viewid in "
                        + "(select cast(id as string) from UserSearchViewTable where viewName like :run)").setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from UserSearchViewTable where viewName like :run")
                        .setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from CalendarShareTable where ownerId like :run")
                        .setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from OperationPanelTable where userName like :run")
                        .setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from Domain where domainName like :run")
                        .setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from Category where key like :run")
                        .setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from LinkConnection where link.id in "
                        + "(select id from Link where name like :run)").setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from LinkIndex where link.id in "
                        + "(select id from Link where name like :run)").setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from Link where name like :run")
                        .setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from NotificationProcActTable where processDefId like :run")
                        .setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from NotificationDefTable where name like :run")
                        .setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from Right where resourceId like :run")
                        .setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("update OrganizationalUnit set higherOrganizationalUnit = null where symbol like :run")
                        .setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from OrganizationalUnit where symbol like :run")
                        .setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from ActionTable where actionName like :run")
                        .setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from DocumentTemplateTable where processId = :run")
                        .setParameter("run", RUN).executeUpdate());
        // The servlet is destroyed before the context it was built from is closed.
        struts.destroy();
        root.close();
    }

    /**
     * Sends the request asking for JSON and parses the body as a tree. A body that is not JSON
     * makes readTree throw, which fails the test.
     */
    private static JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
        return new ObjectMapper().readTree(mvc.perform(request.accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString());
    }

    /**
     * Posts a raw JSON string as the request body. Tests build these bodies by hand, so a quote
     * inside a value would break them.
     */
    private static JsonNode postJson(String url, String body) throws Exception {
        return json(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * Runs a Struts action as the given user with a fresh session. Tests read the outcome from the
     * returned request's attributes, such as forwardedUrl and response, and pass a null user to
     * reach the path they expect to forward to disconnect.jsp.
     */
    private static MockHttpServletRequest struts(String url, String user) throws Exception {
        return struts(url, user, null);
    }

    /**
     * This overload passes a caller's session, so several calls can share session state such as an
     * earlier search.
     */
    private static MockHttpServletRequest struts(String url, String user, MockHttpSession session) throws Exception {
        return StartTestContext.struts(struts, url, user, session);
    }

    /**
     * Covers the full life of a combo box parameter. Creating the same body twice is refused, and
     * so is creating it with an empty category. The page shows the values, an update changes the
     * stored value, the configuration page lists it, and deleting twice fails the second time.
     */
    @Test
    void aParameterIsCreatedShownChangedAndDeleted() throws Exception {
        String key = RUN + "combo";
        // The body gives the parameter the type COMBOBOX, a current value of a, and allowed values
        // a and b.
        String created = "{\"categoryName\":\"" + RUN + "cat\",\"parameterKey\":\"" + key
                + "\",\"parameterType\":\"COMBOBOX\",\"value\":\"a\",\"comboValues\":[{\"value\":\"a\"},{\"value\":\"b\"}]}";
        assertTrue(postJson("/system/parameters/create", created).get("success").asBoolean());
        assertFalse(postJson("/system/parameters/create", created).get("success").asBoolean(), "the key is taken");
        assertFalse(postJson("/system/parameters/create", created.replace(RUN + "cat", "")).get("success").asBoolean(), "no category");

        // Without a key parameter, and with no user, the combo box action fails with an exception
        // instead of forwarding.
        assertThrows(Exception.class, () -> struts("/EditComboBoxParameter.do", null), "no key");
        // This request is built by hand and served directly, so it carries the key parameter and
        // no user in its session. The forward is read from the response rather than from a request
        // attribute.
        MockHttpServletRequest values = new MockHttpServletRequest(root.getServletContext(), "GET", "/EditComboBoxParameter.do");
        values.setServletPath("/EditComboBoxParameter.do");
        values.setParameter("key", key);
        MockHttpServletResponse response = new MockHttpServletResponse();
        struts.service(values, response);
        assertEquals("/WEB-INF/jsp/system/editComboBoxParameter.jsp", response.getForwardedUrl());
        // The values attribute is a JSON string. findValuesAsText collects every "value" field in
        // document order, giving [a, b] for the two entries created above.
        assertEquals(Arrays.asList("a", "b"), new ObjectMapper().readTree((String) values.getAttribute("values")).findValuesAsText("value"));

        // The update endpoint takes an array of key and value pairs. Here it changes the value
        // from a to b, which the service then reads back.
        JsonNode changed = postJson("/system/parameters/update/multiple", "[{\"parameterKey\":\"" + key + "\",\"value\":\"b\"}]");
        assertTrue(changed.get("success").asBoolean());
        assertEquals("b", root.getBean(SystemParameterService.class).getParameter(key).getValueString());

        MockHttpServletRequest page = struts("/SystemParametersConfiguration.do", RUN + "admin");
        assertEquals("/WEB-INF/jsp/system/systemParameters.jsp", page.getAttribute("forwardedUrl"));
        // The categories attribute holds JavaScript-escaped JSON for the page, so it is unescaped
        // before it is parsed.
        JsonNode categories = new ObjectMapper().readTree(StringEscapeUtils.unescapeJavaScript((String) page.getAttribute("categories")));
        JsonNode category = null;
        // Finds the category created by this run among all categories. If none matched, category
        // would stay null and the assertion below would fail with a NullPointerException.
        for (JsonNode each : categories) {
            if ((RUN + "cat").equals(each.get("categoryName").asText())) {
                category = each;
            }
        }
        assertEquals("b", category.get("systemParameters").get(0).get("value").asText());
        // Without a user, the configuration page forwards to disconnect.jsp instead of listing
        // anything.
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/SystemParametersConfiguration.do", null).getAttribute("forwardedUrl"));

        // Deletion takes the key as a form parameter, not a JSON body. The second delete of the
        // same key reports success false.
        assertTrue(json(post("/system/parameters/delete").param("parameterKey", key)).get("success").asBoolean());
        assertNull(root.getBean(SystemParameterService.class).getParameter(key));
        assertFalse(json(post("/system/parameters/delete").param("parameterKey", key)).get("success").asBoolean(), "gone");
    }

    /**
     * Lists the parameters of a single category through the GET endpoint. The category holds only
     * the parameter created here.
     */
    @Test
    void theParametersOfACategoryAreListed() throws Exception {
        String key = RUN + "listed";
        assertTrue(postJson("/system/parameters/create", "{\"categoryName\":\"" + RUN + "list\",\"parameterKey\":\"" + key
                + "\",\"parameterType\":\"STRING\",\"value\":\"v\"}").get("success").asBoolean());
        JsonNode listed = json(get("/system/parameters/category").param("category", RUN + "list"));
        // The parameter is deleted before the listing is checked, so a failed assertion does not
        // leave it in the database.
        assertTrue(json(post("/system/parameters/delete").param("parameterKey", key)).get("success").asBoolean());
        // Both fields are compared as one list, so a single failure message shows the key and the
        // value together.
        assertEquals(List.of(key, "v"), List.of(listed.get(0).get("parameterKey").asText(), listed.get(0).get("value").asText()));
    }

    @Test
    void aParameterWithoutATypeIsRefusedWithAMessage() throws Exception {
        // The body has a category and a key but no parameterType. The request must be refused, and
        // no parameter may be stored under that key.
        JsonNode refused = postJson("/system/parameters/create", "{\"categoryName\":\"" + RUN + "cat\",\"parameterKey\":\"" + RUN + "untyped\"}");
        assertFalse(refused.get("success").asBoolean());
        assertNull(root.getBean(SystemParameterService.class).getParameter(RUN + "untyped"));
    }

    @Test
    void aStoredUserSignsInWithItsPasswordOnly() throws Exception {
        // The domain list is expected to start with a fixed built-in domain before any test
        // domains.
        assertEquals("PlusWorkflow", json(get("/authentication/domains")).get(0).get("name").asText());
        // The password is stored in the form produced by MiscUtilities.passwordDigest. The login
        // is expected to accept the plain text "secret" against it.
        User user = new User(RUN + "user", MiscUtilities.passwordDigest("secret"));
        user.setActive(true);
        // The user is saved and committed in its own transaction before MockMvc runs, so the login
        // request can read it.
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> root.getBean(SessionFactory.class)
                .getCurrentSession().save(user));

        // A wrong password must be answered with HTTP 401.
        MvcResult refused = mvc.perform(post("/authentication/login").param("userName", RUN + "user").param("password", "wrong")).andReturn();
        assertEquals(401, refused.getResponse().getStatus());

        MockHttpSession session = new MockHttpSession();
        // A successful login returns the user name as the response body.
        MvcResult login = mvc.perform(post("/authentication/login").param("userName", RUN + "user").param("password", "secret").session(session))
                .andReturn();
        assertEquals(RUN + "user", login.getResponse().getContentAsString());
        // The login replaces the session. The session passed in ends up invalidated, and the
        // request's new session carries the username attribute.
        assertTrue(session.isInvalid());
        assertEquals(RUN + "user", login.getRequest().getSession(false).getAttribute("username"));
    }

    /**
     * Runs one SQL statement through JdbcTemplate. Tests use it to write straight into the group
     * and user tables.
     */
    private static void sql(String sql, Object... values) {
        new JdbcTemplate(root.getBean(DataSource.class)).update(sql, values);
    }

    /**
     * Persists an entity in its own committed transaction and returns the generated id. Callers
     * also read getId() from the entity afterwards, so the id is set on it as well.
     */
    private static Object save(Object entity) {
        return new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> root.getBean(SessionFactory.class)
                .getCurrentSession().save(entity));
    }

    /**
     * Creates a private search view for the owner, tagged with source RUN. It gets two search
     * variables: an empty procDefId and the given processType. All three rows are saved in one
     * transaction, and each variable's viewid is the saved view's id as a string.
     */
    private static void view(String name, String owner, String processType) {
        UserSearchViewTable view = UserSearchViewTable.builder().viewName(RUN + name).viewDescr(name).userName(owner)
                .accessLevel(ViewAccessLevel.PRIVATE).source(RUN).build();
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> {
            Session session = root.getBean(SessionFactory.class).getCurrentSession();
            String id = session.save(view).toString();
            session.save(AdvanceSearchVariableTable.builder().viewid(id).name("procDefId").value("").build());
            return session.save(AdvanceSearchVariableTable.builder().viewid(id).name("processType").value(processType).build());
        });
    }

    /**
     * Only views whose process type the user may see are listed, and the group page shows the
     * engine's groups.
     */
    @Test
    void theUserSeesTheViewsOfTheProcessesItMayViewAndTheEnginesGroups() throws Exception {
        String owner = RUN + "viewer";
        // The view with an empty process type is expected in the list. The other names a process
        // type of this run, and this test grants the owner no right to it, so it is expected to be
        // left out.
        view("open", owner, "");
        view("closed", owner, "pkg_" + RUN);
        MockHttpServletRequest request = new MockHttpServletRequest(root.getServletContext(), "GET", "/GetUserViewsList.do");
        request.setServletPath("/GetUserViewsList.do");
        // The source filter restricts the list to views tagged with this run's RUN, so views from
        // other runs do not change the count of one.
        request.setParameter("source", RUN);
        // The user is placed in the session directly, under the username attribute, instead of
        // going through the struts helper.
        request.getSession().setAttribute("username", owner);
        MockHttpServletResponse response = new MockHttpServletResponse();
        struts.service(request, response);
        assertEquals("/WEB-INF/jsp/admin/userViewList.jsp", response.getForwardedUrl());
        List<?> views = (List<?>) request.getAttribute("alUserViews");
        assertEquals(1, views.size());
        assertEquals(RUN + "open", ((UserSearchViewTable) views.get(0)).getViewName());
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/GetUserViewsList.do", null).getAttribute("forwardedUrl"));

        // a group of the installation: a row of grouptable
        sql("INSERT INTO grouptable (objectid, groupid, description) VALUES (nextval('grouptable_seq'), ?, 'Accounting')", RUN + "group");
        // The group page is expected to include the row inserted above, which is recognised by its
        // description.
        MockHttpServletRequest groups = struts("/GroupAdmin.do", owner);
        assertEquals("/WEB-INF/jsp/admin/groups.jsp", groups.getAttribute("forwardedUrl"));
        assertTrue(((List<?>) groups.getAttribute("groupsInfo")).stream()
                .anyMatch(group -> "Accounting".equals(((GroupInfo) group).getM_sGroupDescription())));
    }

    /**
     * Shows that domains are listed and that withdrawing one share of a calendar or view leaves
     * the other shares in place.
     */
    @Test
    void theDomainsAreListedAndWithdrawnSharesLeaveTheOthers() throws Exception {
        Domain domain = new Domain();
        domain.setDomainName(RUN + "dom");
        save(domain);
        assertTrue(((List<?>) struts("/Domains.do", null).getAttribute("alDomains")).stream()
                .anyMatch(each -> (RUN + "dom").equals(((DomainTable) each).getDomainName())));

        String owner = RUN + "owner";
        // Two calendar shares from the same owner: bob's is withdrawn below and eve's must stay.
        Long withdrawn = (Long) save(new CalendarShareTable(owner, RUN + "bob", "false"));
        save(new CalendarShareTable(owner, RUN + "eve", "false"));
        // The owner withdraws bob's share and gets back a page listing only eve's share.
        MockHttpServletRequest calendars = struts("/DeleteUserCalendarShare.do?userCalendarShareId=" + withdrawn, owner);
        assertEquals("/WEB-INF/jsp/admin/calendarShares.jsp", calendars.getAttribute("forwardedUrl"));
        List<?> left = (List<?>) calendars.getAttribute("alSharedUser");
        assertEquals(1, left.size());
        assertEquals(RUN + "eve", ((CalendarShareTable) left.get(0)).getShareUserId());
        Long kept = ((CalendarShareTable) left.get(0)).getId();
        // A different user trying to withdraw the owner's remaining share is sent to
        // disconnect.jsp. The share must still exist afterwards.
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp",
                struts("/DeleteUserCalendarShare.do?userCalendarShareId=" + kept, RUN + "other").getAttribute("forwardedUrl"), "another user's share");
        assertNotNull(new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status ->
                root.getBean(SessionFactory.class).getCurrentSession().get(CalendarShareTable.class, kept)));
        // With no share id and no user, the action also forwards to disconnect.jsp.
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/DeleteUserCalendarShare.do", null).getAttribute("forwardedUrl"));

        // A public view with exactly one share. Withdrawing that share leaves the share list empty
        // and is expected to turn the view back to PRIVATE.
        UserSearchViewTable view = UserSearchViewTable.builder().viewName(RUN + "shared").viewDescr("shared").userName(owner)
                .accessLevel(ViewAccessLevel.PUBLIC).source(RUN).build();
        Long viewId = (Long) save(view);
        Long share = (Long) save(new UserSearchViewProtectionTable(viewId, RUN + "bob", "false"));
        MockHttpServletRequest views = struts("/DeleteUserViewsShare.do?viewId=" + viewId + "&userViewsShareId=" + share, owner);
        assertEquals("/WEB-INF/jsp/admin/viewShares.jsp", views.getAttribute("forwardedUrl"));
        assertTrue(((List<?>) views.getAttribute("alSharedUser")).isEmpty());
        assertEquals(ViewAccessLevel.PRIVATE, new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status ->
                root.getBean(SessionFactory.class).getCurrentSession().get(UserSearchViewTable.class, viewId).getAccessLevel()));
    }

    /**
     * An operation panel is saved, renamed and given an element. Only its owner may change that
     * element.
     */
    @Test
    void theOperationPanelIsSavedWithItsElements() throws Exception {
        String owner = RUN + "panel";
        // Saving a panel forwards to the user view list page rather than to a panel page.
        assertEquals("/WEB-INF/jsp/admin/userViewList.jsp",
                struts("/SaveOperationPanel.do?panelName=Mine&panelDescription=desk", owner).getAttribute("forwardedUrl"));
        // A second save by the same owner is expected to leave the owner's first panel carrying
        // the new name.
        struts("/SaveOperationPanel.do?panelName=Renamed&panelDescription=desk", owner);
        OperationPanelTable panel = OperationPanelMethods.getFirstOperationPanelForUser(owner);
        assertEquals("Renamed", panel.getName());
        // A save without a user goes to disconnect.jsp.
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/SaveOperationPanel.do?panelName=X", null).getAttribute("forwardedUrl"));

        // In typeParameter, the text after the bar is shown as the element's view name. Here
        // "link|/somewhere" shows "/somewhere".
        MockHttpServletRequest added = struts("/SaveOperationPanelParameters.do?panelId=" + panel.getId()
                + "&name=Tasks&typeParameter=link|/somewhere&isCounted=on&position=1", owner);
        assertEquals("/WEB-INF/jsp/admin/operationPanelTable.jsp", added.getAttribute("forwardedUrl"));
        List<?> elements = (List<?>) added.getAttribute("alOperationPanelParams");
        assertEquals("/somewhere", ((OperationPanelView) elements.get(0)).getElementViewName());
        Long elementId = OperationPanelMethods.getAllOperationPanelParameters(panel.getId()).get(0).getId();
        // With source=ChangePanelParameter and a parameterId, the element is changed in place. The
        // list still holds one element, now named Mail.
        MockHttpServletRequest changed = struts("/SaveOperationPanelParameters.do?source=ChangePanelParameter&parameterId=" + elementId
                + "&panelId=" + panel.getId() + "&name=Mail&typeParameter=link|/mail&position=1", owner);
        elements = (List<?>) changed.getAttribute("alOperationPanelParams");
        assertEquals(1, elements.size());
        assertEquals("Mail", ((OperationPanelView) elements.get(0)).getName());
        String other = RUN + "other";
        // The second user gets a panel of their own. Their attempt to change the first owner's
        // element is refused with disconnect.jsp, and the element keeps the name Mail.
        struts("/SaveOperationPanel.do?panelName=Theirs&panelDescription=desk", other);
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/SaveOperationPanelParameters.do?source=ChangePanelParameter&parameterId=" + elementId
                + "&panelId=" + panel.getId() + "&name=Taken&typeParameter=link|/x&position=1", other).getAttribute("forwardedUrl"), "another user's element");
        assertEquals("Mail", OperationPanelMethods.getOperationPanelParameters(elementId).getName());
    }

    /**
     * Builds an archive document class in three layers. A device points at a fresh temporary
     * directory with size 1000 and free space 1000. A directory on that device has size 100 and
     * threshold 90. The class expires after 30 of type "dayCnt". All three take RUN plus the given
     * name. The device is saved directly, while the directory and class are created through the
     * archive services. Callers rely on the returned class and its directory having ids.
     */
    private static DocumentClass documentClass(String name) throws IOException {
        Device device = new Device();
        device.setDeviceName(RUN + name);
        // The trailing slash is added because the path is used as the prefix of the stored files'
        // paths.
        device.setDevicePath(Files.createTempDirectory("archive") + "/");
        device.setDeviceSize(1000L);
        device.setDeviceFreeSpace(1000L);
        save(device);
        Directory directory = new Directory();
        directory.setDirectoryName(RUN + name);
        directory.setDirectorySize(100L);
        directory.setDirectoryThreshold(90L);
        directory.setDevice(device);
        ServiceFactory.getArchiveStorageService().createDirectory(directory);
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName(RUN + name);
        documentClass.setDirectory(directory);
        documentClass.setExpirationType("dayCnt");
        documentClass.setExpiration("30");
        ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
        return documentClass;
    }

    /**
     * The document class edit page, the activity list of an uploaded process definition, and
     * barcode printing without a printer.
     */
    @Test
    void aDocumentClassAndTheActivitiesOfADefinitionAreShownForEditing() throws Exception {
        DocumentClass documentClass = documentClass("class");
        Directory directory = documentClass.getDirectory();
        MockHttpServletRequest edit = struts("/EditDocClass.do?docClassId=" + documentClass.getId(), RUN + "admin");
        assertEquals("/WEB-INF/jsp/archive/changeDocClass.jsp", edit.getAttribute("forwardedUrl"));
        AddDocClassesForm form = (AddDocClassesForm) edit.getAttribute("addDocClassesForm");
        assertEquals(RUN + "class", form.getDocclassName());
        assertEquals("30", form.getDocclassExpiretion());
        // The form's directory field holds the directory's id as a string, not its name.
        assertEquals(directory.getId().toString(), form.getDirectoryName());

        String process = RUN + "proc";
        // Uploads a minimal XPDL package with one process and two activities, check and pay, that
        // have no implementation.
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process
                + "_pkg' Name='pkg'><WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='proc'><Activities>"
                + "<Activity Id='check' Name='Check'><Implementation><No/></Implementation></Activity>"
                + "<Activity Id='pay' Name='Pay'><Implementation><No/></Implementation></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        // Synchronizing makes the engine load the uploaded package, so the notification page can
        // find the definition's activities.
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        List<?> activities = (List<?>) struts("/NewNotificationActivity.do?processDefId=" + process, RUN + "admin").getAttribute("activities");
        // Each activity is a String array with the activity id first, listed here in definition
        // order.
        assertEquals(Arrays.asList("check", "pay"), activities.stream().map(activity -> ((String[]) activity)[0]).collect(Collectors.toList()));
        // An unknown definition still forwards to the activity page, but with no activities
        // attribute at all rather than an empty one.
        MockHttpServletRequest unknown = struts("/NewProcessEmailNotification.do?processDefId=" + RUN + "none", RUN + "admin");
        assertEquals("/WEB-INF/jsp/notifications/newNotificationActivity.jsp", unknown.getAttribute("forwardedUrl"));
        assertNull(unknown.getAttribute("activities"));

        // With no printer available, the barcode action forwards nowhere.
        assertNull(struts("/PrintBarcode.do?param=4711", RUN + "admin").getAttribute("forwardedUrl"), "no printer: nothing is shown");
    }

    /**
     * Changing a link's index updates the stored type. An unknown index changes nothing, and the
     * link search page is shown.
     */
    @Test
    void aLinksIndexIsChangedAndAnUnknownOneLeavesTheList() throws Exception {
        Link link = new Link();
        link.setName(RUN + "link");
        save(link);
        LinkIndex index = new LinkIndex();
        index.setName("amount");
        index.setType(IndexType.STRING);
        index.setOrder(0L);
        index.setLink(link);
        save(index);
        // The form type "float" is shown on the page as "float" but stored as IndexType.DOUBLE, as
        // the next assertions check.
        MockHttpServletRequest changed = struts("/ChangeLinkIndex.do?indexId=" + index.getId() + "&linkId=" + link.getId()
                + "&indexName=total&indexDescription=Total&indexType=float", RUN + "admin");
        assertEquals("/WEB-INF/jsp/archive/linkIndecies.jsp", changed.getAttribute("forwardedUrl"));
        LinkIndexTable shown = (LinkIndexTable) ((List<?>) changed.getAttribute("alIndecies")).get(0);
        assertEquals("total", shown.getIndexName());
        assertEquals("float", shown.getIndexType());
        assertEquals(IndexType.DOUBLE, new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status ->
                root.getBean(SessionFactory.class).getCurrentSession().get(LinkIndex.class, index.getId()).getType()));

        // An index id of 0 matches no index. The page still lists the link's single index, but
        // reports neither an audit nor a success.
        MockHttpServletRequest unknown = struts("/ChangeLinkIndex.do?indexId=0&linkId=" + link.getId() + "&indexName=x&indexType=string", RUN + "admin");
        assertNull(unknown.getAttribute("auditSuccess"));
        assertNull(unknown.getAttribute("messageType"), "no success is told");
        assertEquals(1, ((List<?>) unknown.getAttribute("alIndecies")).size());

        LinkConnection connection = new LinkConnection();
        connection.setLink(link);
        connection.setLinkIndex(index);
        // Connecting the link to a document class lets the link search page list that class as a
        // checkbox.
        connection.setDocumentClass(documentClass("linked"));
        save(connection);
        MockHttpServletRequest search = struts("/ShowIndexesForLinkSearch.do?linkId=" + link.getId(), RUN + "admin");
        assertEquals("/WEB-INF/jsp/archive/linkSearch.jsp", search.getAttribute("forwardedUrl"));
        assertEquals(RUN + "link", search.getAttribute("linkName"));
        assertEquals("total", ((LinkIndexTable) ((List<?>) search.getAttribute("indexFilters")).get(0)).getIndexName());
        List<?> classes = (List<?>) search.getSession().getAttribute("alDocClasses");
        assertEquals(RUN + "linked", ((DocClassCheckbox) classes.get(0)).getDocumentClass().getName());
        // The checkbox is disabled because the admin user has no right to the new class. The page
        // also sets preventSearch.
        assertTrue(((DocClassCheckbox) classes.get(0)).isDisabled(), "the user has no right to the class");
        assertEquals(true, search.getAttribute("preventSearch"));
        // Without a user, the search action redirects to the root path instead of forwarding to a
        // page.
        assertEquals("/", ((MockHttpServletResponse) struts("/ShowIndexesForLinkSearch.do?linkId=" + link.getId(), null).getAttribute("response"))
                .getRedirectedUrl(), "without a session");
    }

    /**
     * A link uses one index of the class and the other is free. The linked index may be renamed
     * but not retyped, while the free one may be retyped.
     */
    @Test
    void aDocumentClassIndexIsChangedInPlaceOrRecreatedUnlessALinkUsesIt() throws Exception {
        DocumentClass documentClass = documentClass("indexed");
        DocumentClassIndex linked = DocumentClassIndex.builder().name("amount").type(IndexType.STRING).build();
        ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(), linked);
        DocumentClassIndex free = DocumentClassIndex.builder().name("note").type(IndexType.STRING).build();
        ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(), free);
        Link link = new Link();
        link.setName(RUN + "usesindex");
        save(link);
        LinkConnection connection = new LinkConnection();
        connection.setLink(link);
        connection.setDocumentClassIndex(linked);
        save(connection);
        // Shared form tail. Each call appends the index type after indexType=.
        String form = "&docclassId=" + documentClass.getId() + "&indexDescription=D&indexType=";

        // The index to change is passed in a parameter named linkId, even though it carries the
        // class index's id. A rename that keeps the type is accepted for the linked index.
        MockHttpServletRequest renamed = struts("/ChangeIndex.do?linkId=" + linked.getId() + "&indexName=total" + form + "string", RUN + "admin");
        assertEquals("/WEB-INF/jsp/archive/indecies.jsp", renamed.getAttribute("forwardedUrl"));
        assertEquals("total", ((IndexTable) ((List<?>) renamed.getAttribute("alIndecies")).get(0)).getIndexName());

        // Changing the linked index's type is refused with an error message, and its listed type
        // stays "string".
        MockHttpServletRequest refused = struts("/ChangeIndex.do?linkId=" + linked.getId() + "&indexName=total" + form + "float", RUN + "admin");
        assertEquals("error", refused.getAttribute("messageType"));
        assertEquals("string", ((IndexTable) ((List<?>) refused.getAttribute("alIndecies")).get(0)).getIndexType());

        // The free index can change type. The list keeps the order total, note, and the second
        // entry now has type "float".
        MockHttpServletRequest retyped = struts("/ChangeIndex.do?linkId=" + free.getId() + "&indexName=note" + form + "float", RUN + "admin");
        assertEquals("success", retyped.getAttribute("messageType"));
        List<?> indexes = (List<?>) retyped.getAttribute("alIndecies");
        assertEquals(Arrays.asList("total", "note"), indexes.stream().map(index -> ((IndexTable) index).getIndexName()).collect(Collectors.toList()));
        assertEquals("float", ((IndexTable) indexes.get(1)).getIndexType());
        // an unknown index changes nothing and lists the class's indexes
        MockHttpServletRequest unknown = struts("/ChangeIndex.do?linkId=-1&indexName=x" + form + "string", RUN + "admin");
        // An id of -1 leaves both indexes listed and reports no message.
        assertEquals(2, ((List<?>) unknown.getAttribute("alIndecies")).size());
        assertNull(unknown.getAttribute("messageType"), "no success is told");
    }

    /**
     * Deleting one action of a document class leaves the class's other action listed. Deleting one
     * process template leaves the other.
     */
    @Test
    void aDocumentClassActionAndAProcessTemplateAreDeletedAndTheOthersListed() throws Exception {
        // A negative id taken from the clock matches no real class, so the class's action list
        // holds only the two actions saved here.
        long docClassId = -System.nanoTime();
        Long deleted = (Long) save(new ActionTable(docClassId, RUN + "gone", "NEW_DOCUMENT_IN_ARCHIVE", "CREATE_NEW_PROCESS", "p", ""));
        save(new ActionTable(docClassId, RUN + "kept", "NEW_DOCUMENT_IN_ARCHIVE", "CREATE_NEW_PROCESS", "p", ""));
        MockHttpServletRequest actions = struts("/DeleteAction.do?docclassId=" + docClassId + "&actionId=" + deleted, RUN + "admin");
        assertEquals("/WEB-INF/jsp/archive/actions.jsp", actions.getAttribute("forwardedUrl"));
        assertEquals(Arrays.asList(RUN + "kept"), ((List<?>) actions.getAttribute("alActions")).stream()
                .map(action -> ((ActionTable) action).getActionName()).collect(Collectors.toList()));
        // Without a user or a class id, the delete goes to disconnect.jsp.
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/DeleteAction.do?actionId=" + deleted, null).getAttribute("forwardedUrl"));

        // Both templates belong to process RUN, which the cleanup removes with processId = RUN.
        DocumentTemplateTable gone = new DocumentTemplateTable();
        gone.setTemplateName("gone");
        gone.setProcessId(RUN);
        DocumentTemplateTable kept = new DocumentTemplateTable();
        kept.setTemplateName("kept");
        kept.setProcessId(RUN);
        save(gone);
        save(kept);
        MockHttpServletRequest templates = struts("/DeleteDocumentTemplate.do?processId=" + RUN + "&docTemplateId=" + gone.getId(), RUN + "admin");
        assertEquals("/WEB-INF/jsp/archive/documentTemplates.jsp", templates.getAttribute("forwardedUrl"));
        assertEquals(Arrays.asList("kept"), ((List<?>) templates.getAttribute("alDocumentTemplates")).stream()
                .map(template -> ((DocumentTemplateTable) template).getTemplateName()).collect(Collectors.toList()));
    }

    /**
     * A right granted through the protection service appears on the class's protection page with
     * its flags drawn as icons.
     */
    @Test
    void theRightsToADocumentClassAreListedForItsPage() throws Exception {
        DocumentClass documentClass = documentClass("rights");
        // The right is given to a stored user by name, and the cleanup finds it again through
        // resourceId LIKE RUN%.
        save(new User(RUN + "clerk", "x"));
        UpsertDocumentClassRightDto right = new UpsertDocumentClassRightDto();
        right.setResourceName(RUN + "clerk");
        right.setRightLevel(DocumentClassRightType.MODIFY);
        right.setCanPrint(true);
        right.setConditions(new ArrayList<>());
        right.setDocumentDetachType(DocumentDetachProtectionTypes.DEFAULT);
        right.setLogicalConnection("OR");
        // A MODIFY right with printing allowed and no conditions, combined with OR.
        root.getBean(DocumentClassProtectionService.class).addDocumentClassRight(documentClass.getId(), right);
        MockHttpServletRequest page = struts("/DocClassProtection.do?docclassId=" + documentClass.getId(), RUN + "admin");
        assertEquals("/WEB-INF/jsp/archive/docClassProtection.jsp", page.getAttribute("forwardedUrl"));
        List<?> rights = (List<?>) page.getAttribute("alDocClassProtection");
        assertEquals(1, rights.size());
        DocClassProtection shown = (DocClassProtection) rights.get(0);
        assertEquals(RUN + "clerk", shown.getUserName());
        // The page gives the group flag as the string "false", not as a boolean.
        assertEquals("false", shown.getIsGroupVar());
        // Flags appear as image names. Printing was granted, so it shows yes.gif. Adding documents
        // to the archive is expected to show no.gif for this MODIFY right.
        assertTrue(shown.getPrintingRights().contains("yes.gif"));
        assertTrue(shown.getAddDocumentInArchive().contains("no.gif"));
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/DocClassProtection.do?docclassId=1", null).getAttribute("forwardedUrl"));
    }

    /**
     * Stores a file in the class as the admin user, with one index value. It returns the stored
     * file's id, which tests use to delete or look up the file.
     */
    private static Long document(DocumentClass documentClass, String fileName, byte[] content, DocumentClassIndex index, String value) {
        DocumentDefinition definition = new DocumentDefinition();
        definition.setDocumentClassId(documentClass.getId());
        definition.setFileName(fileName);
        definition.setInputStream(new ByteArrayInputStream(content));
        definition.setUserName(RUN + "admin");
        definition.getIndexes().put(index.getId(), value);
        return root.getBean(DocumentService.class).addDocument(definition).getFile().getId();
    }

    /**
     * Reads the body bytes of the mock response that the struts helper keeps under the response
     * request attribute.
     */
    private static byte[] content(MockHttpServletRequest request) {
        return ((MockHttpServletResponse) request.getAttribute("response")).getContentAsByteArray();
    }

    /**
     * Prints the class's searched documents as one PDF, shows a file found by its index value
     * through the class or through a link, then deletes all of them.
     */
    @Test
    void theSearchedDocumentsArePrintedAsOnePdfAndDeletedAndADocumentIsShownByAnIndexValue() throws Exception {
        DocumentClass documentClass = documentClass("printed");
        DocumentClassIndex number = DocumentClassIndex.builder().name("number").type(IndexType.STRING).build();
        ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(), number);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Builds a two-page PDF in memory with the lowagie PDF library. Later, its two pages must
        // reappear in the printout.
        com.lowagie.text.Document twoPages = new com.lowagie.text.Document();
        PdfWriter.getInstance(twoPages, pdf);
        twoPages.open();
        twoPages.add(new Paragraph("one"));
        twoPages.newPage();
        twoPages.add(new Paragraph("two"));
        twoPages.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 20 by 10 image, encoded as PNG, which the printout is expected to turn into one page.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        document(documentClass, "two.pdf", pdf.toByteArray(), number, "A1");
        document(documentClass, "one.png", png.toByteArray(), number, "B2");
        document(documentClass, "note.txt", "note".getBytes(), number, "C3");

        // The class id is given as the first search line's value, so the search matches the three
        // files just added.
        MockHttpServletRequest printed = struts("/PrintSearchedDocuments.do?lines[0].varValue=" + documentClass.getId(), RUN + "admin");
        assertEquals("application/pdf", ((MockHttpServletResponse) printed.getAttribute("response")).getContentType());
        // 3 pages: the PDF's 2 plus 1 for the image. The text file adds none.
        assertEquals(3, new PdfReader(content(printed)).getNumberOfPages(), "the PDF's two pages and the image; the text is left out");
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/PrintSearchedDocuments.do", null).getAttribute("forwardedUrl"));

        // Looking up by class name, index name and value B2 must return the PNG's exact bytes.
        MockHttpServletRequest byClass = struts("/ShowDocumentFromArchive.do?type=docclass&objectName=" + RUN + "printed&indexName=number&value=B2",
                RUN + "admin");
        assertTrue(Arrays.equals(png.toByteArray(), content(byClass)));

        // A link whose index nr is connected to the class's number index, so a lookup through the
        // link by nr finds the file indexed A1.
        Link link = new Link();
        link.setName(RUN + "archive");
        save(link);
        LinkIndex linkIndex = new LinkIndex();
        linkIndex.setName("nr");
        linkIndex.setType(IndexType.STRING);
        linkIndex.setOrder(0L);
        linkIndex.setLink(link);
        save(linkIndex);
        LinkConnection connection = new LinkConnection();
        connection.setLink(link);
        connection.setLinkIndex(linkIndex);
        connection.setDocumentClass(documentClass);
        connection.setDocumentClassIndex(number);
        save(connection);
        MockHttpServletRequest byLink = struts("/ShowDocumentFromArchive.do?type=link&objectName=" + RUN + "archive&indexName=nr&value=A1",
                RUN + "admin");
        assertTrue(Arrays.equals(pdf.toByteArray(), content(byLink)));

        // An unknown link gives an empty body and no forward.
        MockHttpServletRequest unknown = struts("/ShowDocumentFromArchive.do?type=link&objectName=" + RUN + "none", RUN + "admin");
        assertEquals(0, content(unknown).length);
        assertNull(unknown.getAttribute("forwardedUrl"));

        // Deleting by the same search reports a count of 3, as a string, and an empty result list.
        // Repeating it then reports 0.
        MockHttpServletRequest deleted = struts("/DeleteSearchedDocuments.do?lines[0].varValue=" + documentClass.getId(), RUN + "admin");
        assertEquals("/WEB-INF/jsp/archive/searchResult.jsp", deleted.getAttribute("forwardedUrl"));
        assertEquals("3", deleted.getAttribute("DocDeletedCnt"));
        assertTrue(((List<?>) deleted.getAttribute("alDocuments")).isEmpty());
        assertEquals("0", struts("/DeleteSearchedDocuments.do?lines[0].varValue=" + documentClass.getId(), RUN + "admin").getAttribute("DocDeletedCnt"));
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/DeleteSearchedDocuments.do", null).getAttribute("forwardedUrl"));
    }

    /** A user's protection whose condition gives no query lets none of the class's documents through. */
    @Test
    void aProtectionThatGivesNoConditionLetsNoDocumentThrough() throws Exception {
        // One document exists in the class, so an empty result below comes from the protection
        // condition and not from an empty class.
        DocumentClass documentClass = documentClass("protected");
        DocumentClassIndex number = DocumentClassIndex.builder().name("number").type(IndexType.STRING).build();
        ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(), number);
        document(documentClass, "kept.txt", "kept".getBytes(), number, "K1");
        // A protection for the reader user whose condition type is USERPROCESSORSUBST.
        root.getBean(com.valdador.pwfl.archive.DocumentProtectionService.class).createDocumentProtection(com.valdador.pwfl.archive.DocumentProtection
                .builder().documentClass(documentClass).userId(RUN + "reader").isGroup(false).conditionType("USERPROCESSORSUBST").build());

        // Authorization extends the base query of the class's files with the protection condition
        // for the reader. The query must still run, and must return no rows.
        String query = Authorization.GetDocClassConditionProtection("select pm_files.id from pm_files where pm_files.docclassid = "
                + documentClass.getId(), RUN + "reader", String.valueOf(documentClass.getId()));
        assertTrue(new JdbcTemplate(root.getBean(DataSource.class)).queryForList(query).isEmpty());
    }

    /**
     * Files are indexed for full-text search, found by exact phrase or by any word, then one is
     * deleted from the results page.
     */
    @Test
    void aDocumentIsDeletedAndTheFullTextSearchIsShownAgain() throws Exception {
        DocumentClass documentClass = documentClass("fulltext");
        // The class is given an index directory and updated, so the full-text index for its files
        // is written there.
        documentClass.setIndexPath(Files.createTempDirectory("fulltext").toString());
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> root.getBean(SessionFactory.class)
                .getCurrentSession().update(documentClass));
        DocumentClassIndex number = DocumentClassIndex.builder().name("number").type(IndexType.STRING).build();
        ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(), number);
        Long deletedId = document(documentClass, "invoice.txt", "invoice".getBytes(), number, "D1");
        Long keptId = document(documentClass, "order.txt", "order".getBytes(), number, "D2");
        // The first file's text holds "blue invoice" in that order. The second file holds the
        // words only in reverse, so only an exact search can tell them apart.
        com.talrarex.util.FullTextSearch.IndexFiles.addFileOCR(documentClass.getIndexPath(), "blue invoice paid", String.valueOf(deletedId), "1",
                String.valueOf(documentClass.getId()), java.util.Map.of("number", "D1"));
        com.talrarex.util.FullTextSearch.IndexFiles.addFileOCR(documentClass.getIndexPath(), "invoice blue", String.valueOf(keptId), "2",
                String.valueOf(documentClass.getId()), java.util.Map.of("number", "D2"));
        MockHttpSession session = new MockHttpSession(root.getServletContext());
        // With dokladnie=1, only the file containing "blue invoice" in that order is found.
        MockHttpServletRequest search = struts("/FullTextSearchResult.do?fraza=blue+invoice&dokladnie=1&wybrane_klasy=" + documentClass.getId(),
                RUN + "admin", session);
        assertEquals("/WEB-INF/jsp/archive/fullTextSearchResult.jsp", search.getAttribute("forwardedUrl"));
        assertEquals(List.of(String.valueOf(deletedId)), ((List<org.apache.lucene.document.Document>) search.getAttribute("alDocuments")).stream()
                .map(found -> found.get("physical_id")).collect(Collectors.toList()), "the exact phrase, in its order");
        // Without dokladnie, in the same session, both files match on their words.
        MockHttpServletRequest anyWord = struts("/FullTextSearchResult.do?fraza=blue+invoice&wybrane_klasy=" + documentClass.getId(), RUN + "admin", session);
        assertEquals(Set.of(String.valueOf(deletedId), String.valueOf(keptId)), ((List<org.apache.lucene.document.Document>) anyWord.getAttribute("alDocuments"))
                .stream().map(found -> found.get("physical_id")).collect(Collectors.toSet()), "any word, after an exact search of the session");

        // With source=fts, the delete shows the full-text results again, now without the deleted
        // file. The shared session still holds the last search.
        MockHttpServletRequest deleted = struts("/DeleteDocument.do?source=fts&fileId=" + deletedId, RUN + "admin", session);
        assertEquals("/WEB-INF/jsp/archive/fullTextSearchResult.jsp", deleted.getAttribute("forwardedUrl"));
        assertEquals("success", deleted.getAttribute("messageType"));
        assertEquals(List.of(String.valueOf(keptId)), ((List<org.apache.lucene.document.Document>) deleted.getAttribute("alDocuments")).stream()
                .map(found -> found.get("physical_id")).collect(Collectors.toList()), "the deleted file left the index");
        // The deleted file can no longer be loaded through the document service.
        assertThrows(com.valdador.pwfl.archive.exception.DocumentNotFoundException.class, () -> ServiceFactory.getDocumentService().getDocument(deletedId));
        // Without source=fts, deleting goes back to the ordinary search result page.
        assertEquals("/WEB-INF/jsp/archive/searchResult.jsp", struts("/DeleteDocument.do?fileId=" + keptId + "&lines[0].varValue="
                + documentClass.getId(), RUN + "admin").getAttribute("forwardedUrl"));
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/FullTextSearchResult.do?fraza=blue", null).getAttribute("forwardedUrl"));
    }

    @Test
    void theMenuBarListsTheUsersTabsInTheirOrder() throws Exception {
        List<?> items = (List<?>) struts("/ShowMenu.do", RUN + "admin").getAttribute("alMenuItems");
        // Null entries are skipped before reading orders. The remaining orders must already be
        // ascending.
        List<Integer> orders = items.stream().filter(java.util.Objects::nonNull).map(i -> ((com.talrarex.util.MenuData) i).getOrder())
                .collect(Collectors.toList());
        // The menu must include the user views tab. The whole list is printed if it does not.
        assertTrue(items.stream().anyMatch(i -> i != null && ((com.talrarex.util.MenuData) i).getLink().equals("/ShowUserViews.do")), items.toString());
        assertEquals(orders.stream().sorted().collect(Collectors.toList()), orders, "the tabs come in their order");
    }

    /**
     * An LDAP domain served by an in-memory directory. Importing its users is refused by the
     * licence, and a missing domain or user is reported.
     */
    @Test
    void theUsersOfALdapDomainAreFoundAndTheLicenceRefusesTheirImport() throws Exception {
        com.unboundid.ldap.listener.InMemoryDirectoryServerConfig config = new com.unboundid.ldap.listener.InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 makes the server pick a free loopback port, which is read back for the domain
        // below.
        config.setListenerConfigs(com.unboundid.ldap.listener.InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        // The schema is switched off, so entries may use object classes such as user without
        // definitions.
        config.setSchema(null);
        com.unboundid.ldap.listener.InMemoryDirectoryServer ldap = new com.unboundid.ldap.listener.InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: uid=admin,dc=example,dc=com", "objectClass: person", "uid: admin", "userPassword: secret");
        ldap.add("dn: uid=anna,dc=example,dc=com", "objectClass: user", "uid: anna", "givenName: Anna", "sn: Nowak");
        ldap.startListening();
        try {
            Domain domain = new Domain();
            domain.setDomainName(RUN + "ldap");
            domain.setDomainServerAdres("localhost");
            domain.setDomainServerPort((long) ldap.getListenPort());
            domain.setUsernameTemplate("uid=<user>,dc=example,dc=com");
            domain.setDomainUser("admin");
            // The bind password is stored in the encrypted form produced by DesEncrypter.
            domain.setDomainUserPassword(new com.talrarex.security.DesEncrypter().encrypt("secret"));
            domain.setDomainBaseSearch("dc=example,dc=com");
            domain.setUsernameMapping("uid");
            domain.setMemberMapping("member");
            Object domainId = save(domain);
            // The import is expected to be refused by the licence's user limit, shown as an error
            // on the users page.
            MockHttpServletRequest refused = struts("/ImportLDAPUser.do?domainId=" + domainId, RUN + "admin");
            assertEquals("/WEB-INF/jsp/admin/users.jsp", refused.getAttribute("forwardedUrl"));
            assertEquals("error", refused.getAttribute("messageType"));
            assertTrue(((String) refused.getAttribute("message"))
                    .startsWith(com.valdador.pwfl.i18n.MessageHelper.getMessage("Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej")));
            // The page size attribute is the listed users' count, given as a string.
            assertEquals(String.valueOf(((List<?>) refused.getAttribute("usersInfo")).size()), refused.getAttribute("iMaxPageSize"));
        } finally {
            // The listener is shut down in finally, so it closes even when an assertion fails.
            ldap.shutDown(true);
        }
        // Domain id 0 matches no domain, so the action answers with the message for a missing
        // domain.
        MockHttpServletRequest noDomain = struts("/ImportLDAPUser.do?domainId=0", RUN + "admin");
        assertEquals(com.valdador.pwfl.i18n.MessageHelper.getMessage("Musisz_wybrac_domene"), noDomain.getAttribute("message"));
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/ImportLDAPUser.do", null).getAttribute("forwardedUrl"));
    }

    /**
     * Removing one member from a group leaves the group's other members listed.
     */
    @Test
    void aUserIsTakenOutOfAGroupAndTheOthersStay() throws Exception {
        String group = RUN + "team";
        // The group, its users and their membership are written straight into the engine's tables
        // with SQL.
        sql("INSERT INTO grouptable (objectid, groupid) VALUES (nextval('grouptable_seq'), ?)", group);
        for (String user : new String[] { RUN + "ann", RUN + "bob" }) {
            sql("INSERT INTO usertable (objectid, userid) VALUES (nextval('usertable_seq'), ?)", user);
            // Each membership row pairs the objectids of one user and the group, looked up by
            // their names.
            sql("INSERT INTO usergrouptable (userid, groupid) SELECT u.objectid, g.objectid FROM usertable u, grouptable g WHERE u.userid = ? AND g.groupid = ?", user, group);
        }
        MockHttpServletRequest users = struts("/DeleteUserFromGroup.do?groupId=" + group + "&userId=" + RUN + "ann", RUN + "admin");
        assertEquals("/WEB-INF/jsp/admin/groupUsers.jsp", users.getAttribute("forwardedUrl"));
        assertEquals(Arrays.asList(RUN + "bob"), users.getAttribute("userList"));
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/DeleteUserFromGroup.do", null).getAttribute("forwardedUrl"));
    }

    /**
     * Deleting one of a user's delegations lists the others, and a substitute does not see the
     * delegations made to them.
     */
    @Test
    void aDelegationIsDeletedAndTheUsersOtherOnesAreListed() throws Exception {
        User ann = new User(RUN + "dann", "x");
        User bob = new User(RUN + "dbob", "x");
        save(ann);
        save(bob);
        Long[] ids = new Long[2];
        // Two delegations from ann to bob, so that one remains after the first is deleted.
        for (int i = 0; i < 2; i++) {
            Substitution substitution = new Substitution();
            substitution.setSubstituted(ann);
            substitution.setSubstitute(bob);
            substitution.setLStartDate(System.currentTimeMillis());
            ids[i] = (Long) save(substitution);
        }
        MockHttpServletRequest left = struts("/DeleteDelegation.do?delegationId=" + ids[0], RUN + "dann");
        assertEquals("/WEB-INF/jsp/admin/delegations.jsp", left.getAttribute("forwardedUrl"));
        List<?> delegations = (List<?>) left.getAttribute("alDelegations");
        assertEquals(Arrays.asList(ids[1]), delegations.stream().map(each -> ((SubstitutionDto) each).getId()).collect(Collectors.toList()));
        assertEquals(RUN + "dbob", ((SubstitutionDto) delegations.get(0)).getSubstitute());
        // Bob is only the substitute in these delegations, so bob's list is expected to be empty.
        assertTrue(((List<?>) struts("/DeleteDelegation.do?delegationId=" + ids[1], RUN + "dbob").getAttribute("alDelegations")).isEmpty(),
                "the substitute sees none of its own");
    }

    /**
     * Changing a notification attached to two activities of a definition with a FLOAT variable
     * shows its new name, activities and variable. A change without a name is refused.
     */
    @Test
    void aNotificationIsChangedAndTheDefinitionsNotificationsAreListed() throws Exception {
        String process = RUN + "nproc";
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process
                + "_pkg' Name='pkg'><WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='proc'><DataFields>"
                + "<DataField Id='amount' Name='Amount'><DataType><BasicType Type='FLOAT'/></DataType></DataField></DataFields><Activities>"
                + "<Activity Id='check' Name='Check'><Implementation><No/></Implementation></Activity>"
                + "<Activity Id='pay' Name='Pay'><Implementation><No/></Implementation></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        NotificationDefTable notification = new NotificationDefTable(RUN + "old", "subject", "/old.html", "start", null, null);
        Long id = (Long) save(notification);
        // The notification is attached to both activities of the definition.
        for (String activity : new String[] { "check", "pay" }) {
            NotificationProcActTable procAct = new NotificationProcActTable();
            procAct.setNotificationDefId(id.toString());
            procAct.setProcessDefId(process);
            procAct.setActivityDefId(activity);
            save(procAct);
        }
        // Shared form: subject Paid, sent when the amount variable is greater than 5. The name is
        // appended separately so it can be left out.
        String form = "/ChangeNotification.do?procDefId=" + process + "&id=" + id + "&subject=Paid&condition=greater&path=/paid.html&variable=amount&value=5";
        MockHttpServletRequest changed = struts(form + "&name=" + RUN + "new", RUN + "admin");
        assertEquals("/WEB-INF/jsp/notifications/processEmailNotification.jsp", changed.getAttribute("forwardedUrl"));
        NotificationInfo shown = (NotificationInfo) ((List<?>) changed.getAttribute("alNotificationInfo")).get(0);
        assertEquals(RUN + "new", shown.getM_sNotificationDefName());
        // The activity ids are joined with commas in definition order.
        assertEquals("check,pay", shown.getM_sNotificationDefActivityDefIds());
        // The variable is shown by its data field's Name, Amount, not by its Id.
        assertEquals("Amount", shown.getM_sNotificationDefConditionVarNameDisp());
        assertEquals(Arrays.asList("check", "pay"), ((List<?>) changed.getAttribute("activities")).stream()
                .map(activity -> ((String[]) activity)[0]).collect(Collectors.toList()));

        // Without a name, the subject stays Paid from the previous change, and no message is set.
        MockHttpServletRequest unnamed = struts(form.replace("Paid", "Unpaid"), RUN + "admin");
        assertEquals("Paid", ((NotificationInfo) ((List<?>) unnamed.getAttribute("alNotificationInfo")).get(0)).getM_sNotificationDefSubject(),
                "a notification without a name is not changed");
        assertNull(unnamed.getAttribute("messageType"), "no success is told");
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts(form, null).getAttribute("forwardedUrl"));
    }

    /**
     * Withdrawing one system right of a user lists the user's remaining rights.
     */
    @Test
    void aSystemRightIsWithdrawnAndTheOthersAreListed() throws Exception {
        String user = RUN + "sys";
        Authorization.addRight("System.Admin", user, false);
        Authorization.addRight("System.Reports", user, false);
        // The module id is given in lower case, while the right was added as System.Admin.
        MockHttpServletRequest left = struts("/DeleteSystemProtection.do?userId=" + user + "&isGroup=false&moduleId=system.admin", RUN + "admin");
        assertEquals("/WEB-INF/jsp/admin/systemRights.jsp", left.getAttribute("forwardedUrl"));
        assertEquals("success", left.getAttribute("messageType"));
        // Entries are kept only for this user and compared in lower case. Besides system.reports,
        // an entry at the level system is also expected.
        assertEquals(Arrays.asList("system", "system.reports"), ((List<?>) left.getAttribute("alSystemProtection")).stream().map(right -> (Right) right)
                .filter(right -> user.equals(right.getResourceId())).map(right -> right.getLevel().toLowerCase()).collect(Collectors.toList()));
    }

    /**
     * Changing an organizational unit sets its name and higher unit. Leaving out the higher unit
     * clears it, and a blank name or unknown id is an error.
     */
    @Test
    void anOrganizationalUnitIsChangedAndNoHigherUnitClearsIt() throws Exception {
        Long[] ids = new Long[2];
        for (int i = 0; i < 2; i++) {
            OrganizationalUnit unit = new OrganizationalUnit();
            unit.setName("unit" + i);
            unit.setSymbol(RUN + "u" + i);
            ids[i] = ServiceFactory.getStructureService().createOrganizationalUnit(unit);
        }
        String form = "/ChangeOrgUnit.do?orgUnitId=" + ids[0] + "&orgUnitName=Sales&orgUnitSymbol=" + RUN + "u0";
        // The first unit is renamed to Sales and placed under the second unit.
        MockHttpServletRequest changed = struts(form + "&orgUnitHigherOrgUnit=" + ids[1], RUN + "admin");
        assertEquals("/WEB-INF/jsp/positions/organizationalUnits.jsp", changed.getAttribute("forwardedUrl"));
        OrganizationalUnit shown = ((List<?>) changed.getAttribute("organizationalUnits")).stream().map(unit -> (OrganizationalUnit) unit)
                .filter(unit -> ids[0].equals(unit.getId())).findFirst().get();
        assertEquals("Sales", shown.getName());
        assertEquals(ids[1], shown.getHigherOrganizationalUnit().getId());
        // A name of a single space counts as no name. The change is refused and the stored name
        // stays Sales.
        assertEquals("error", struts(form.replace("Sales", " "), RUN + "admin").getAttribute("messageType"), "a unit without a name is not saved");
        assertEquals("Sales", ServiceFactory.getStructureService().getOrganizationalUnit(ids[0]).getName());
        assertEquals("error", struts("/ChangeOrgUnit.do?orgUnitId=-1&orgUnitName=X&orgUnitSymbol=X", RUN + "admin").getAttribute("messageType"));

        // The same form without orgUnitHigherOrgUnit takes the higher unit away.
        struts(form, RUN + "admin");
        assertNull(ServiceFactory.getStructureService().getOrganizationalUnit(ids[0], "higherOrganizationalUnit").getHigherOrganizationalUnit());
    }

    /**
     * The history of a process is shown only to a user granted the view right for its definition.
     */
    @Test
    void aProcessHistoryIsShownToAUserWhoMayViewItsDefinitionsProcesses() throws Exception {
        String process = RUN + "hproc";
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process
                + "_pkg' Name='pkg'><WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='Invoice'><Activities>"
                + "<Activity Id='check' Name='Check'><Implementation><No/></Implementation></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        save(new User(RUN + "hist", "x"));
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId(process + "_pkg");
        definition.setProcessDefId(process);
        definition.setCreator(RUN + "hist");
        definition.setVariables(new java.util.HashMap<>());
        String processId = ServiceFactory.getProcessService().createProcess(definition);
        // The right's name ends in the definition id, so it applies to processes of this
        // definition only.
        Authorization.addRight("system.workflow.processes.view." + process, RUN + "hist", false);

        MockHttpServletRequest history = struts("/ShowProcessHistory.do?ProcessId=" + processId, RUN + "hist");
        assertEquals("/WEB-INF/jsp/processHistory.jsp", history.getAttribute("forwardedUrl"));
        assertEquals(process, history.getAttribute("processDefId"));
        // The history is kept in the session as an array with one entry for this process.
        assertEquals(1, ((Object[]) history.getSession().getAttribute("activitiesHistory")).length);
        assertEquals(true, history.getAttribute("simulationAvailable"));
        // A user without the right is shown the error page instead.
        assertEquals("/WEB-INF/jsp/errorMessage.jsp", struts("/ShowProcessHistory.do?ProcessId=" + processId, RUN + "other").getAttribute("forwardedUrl"));
    }

    /**
     * The form for adding a new parameter is shown to a signed-in user.
     */
    @Test
    void theFormOfANewParameterIsShown() throws Exception {
        assertEquals("/WEB-INF/jsp/system/addSystemParameter.jsp", struts("/AddingSystemParameter.do", RUN + "admin").getAttribute("forwardedUrl"));
    }
}
