/*
 * Runs user administration against the full application context from the web application's XML.
 * The context is started once for the class, and an admin user is ensured. Names made by the tests
 * end in SUFFIX, so rows from this run do not meet rows left by earlier ones. The deactivation
 * tests write a JSON file, schedule DeactivateUserTask with it, and poll the task history until
 * the run ends. Other tests cover group lookups, default views by right, login through a data
 * source the test declares, and the recovery mail through a GreenMail SMTP server.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.UserDelegationsTable;
import com.talrarex.database.hibernate.query.NamedParametersQuery;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.Authorization;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.StartTestContext;
import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.plugin.framework.defaultView.DefaultViewProvider;
import com.valdador.plugin.framework.defaultView.DefaultViewProviderRegistry;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.user.security.service.PasswordRecoveryService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.administration.user.deactivation.DeactivateUserTask;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.datasource.AbstractDataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceDefinitionBuilder;
import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.datasource.DataSourceParameter;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.security.LoginByDatasourceInterceptor;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.enhydra.shark.Shark;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A user's deactivation as the program runs it: the scheduled task that the start registers reads
 * its file parameter (a custom file) and deactivates the user; and the system's default views of a
 * user, through the registry of default-view providers; the login through the data source that
 * maps a typed login to a user name; the password recovery e-mail, through a local SMTP server.
 */
class UserAdministrationTest {

    /**
     * Set once when the class loads, as nanoTime in base 36, so every name made in this run shares
     * one short ending.
     */
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);

    private static XmlWebApplicationContext root;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        inTransaction(() -> {
            UserDao users = root.getBean(UserDao.class);
            // The admin user is created only when absent, so a second start on the same database
            // adds no duplicate.
            if (users.findOneByProperty("userName", "admin") == null) {
                users.save(new User("admin", "admin"));
            }
            return null;
        });
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    private static <T> T inTransaction(Supplier<T> work) {
        // Builds a new TransactionTemplate on the context's transaction manager for each call and
        // returns the work's result once the transaction ends.
        return new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> work.get());
    }

    private static Session session() {
        // Every call here happens inside inTransaction, where the transaction has a current
        // session bound.
        return root.getBean(SessionFactory.class).getCurrentSession();
    }

    private static String user(String prefix) {
        // Saved active, so deactivation and the isActive checks start from an active account; the
        // returned name is the prefix plus SUFFIX.
        User user = new User(prefix + SUFFIX, "x");
        user.setActive(true);
        inTransaction(() -> session().save(user));
        return user.getUserName();
    }

    /** Runs the deactivation task, with this file, from its scheduled-task row; gives its run. */
    private static ScheduledTaskHistory deactivate(String json) throws Exception {
        CustomFileService files = root.getBean(CustomFileService.class);
        // The JSON goes into a new custom file, whose id becomes the value of the task's file
        // parameter.
        Long fileId = files.createNewFile("deactivation.json");
        try (OutputStream out = files.getFile(fileId).openOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // nanoTime is added to SUFFIX so that two deactivations in one run get different task
        // names. The row names DeactivateUserTask and its execute method as what the scheduler
        // runs.
        ScheduledTasksTable task = new ScheduledTasksTable("deact-" + SUFFIX + System.nanoTime(), "", false,
                DeactivateUserTask.class.getName(), "execute", new Date(), null, null, false, 1L, true, null);
        // The parameter value is JSON giving the id deactivationDtoFile and the file id, which is
        // how the task reaches the file written above.
        task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, "com.valdador.pwfl.customfile.ComponentFile",
                "{\"id\":\"deactivationDtoFile\",\"value\":\"" + fileId + "\"}", 0));
        ScheduledTasksTableDAO.save(task);
        // executeTask must accept the task, but the history is then polled, since the run's
        // outcome is read from there and not from this call.
        assertTrue(ScheduledTasksManager.getInstance().getExecutor().executeTask(task.getId()));
        // Up to 300 polls, 100 ms apart, about 30 seconds in all, for a history row of this task
        // that has a finish date.
        for (int i = 0; i < 300; i++) {
            List<ScheduledTaskHistory> history = inTransaction(() -> session()
                    .createQuery("from ScheduledTaskHistory where task.id = :id and finishDate is not null", ScheduledTaskHistory.class)
                    .setParameter("id", task.getId()).list());
            if (!history.isEmpty()) {
                // On finishing, the task row and the file are deleted before the run is returned.
                ScheduledTasksTableDAO.delete(task.getId());
                files.deleteFile(fileId);
                return history.get(0);
            }
            Thread.sleep(100);
        }
        // Reached only when no finished run shows up within the polling time.
        throw new AssertionError("the task did not run");
    }

    /**
     * Builds the deactivation file. It names the user to deactivate and the one who takes over,
     * with both skip flags false. It holds one process p whose child r holds activity a, assigned
     * to nobody plus SUFFIX, a user no test creates.
     */
    private static String file(String userName, String delegationUser) {
        return "{\"userName\":\"" + userName + "\",\"delegationUser\":\"" + delegationUser + "\",\"skipSubstitutions\":false,"
                + "\"skipNotifications\":false,\"extraTransfers\":[],\"processes\":[{\"name\":\"p\",\"processDefId\":\"p" + SUFFIX
                + "\",\"description\":\"\",\"packageId\":\"p\",\"children\":[{\"id\":\"r\",\"name\":\"r\",\"children\":[{\"name\":\"a\","
                + "\"activityDefId\":\"a\",\"assigned\":true,\"group\":false,\"assignments\":[\"nobody" + SUFFIX + "\"]}]}]}]}";
    }

    @Test
    void theTaskDeactivatesTheUserOfItsFileHandsOnItsSubstitutionsAndAuditsIt() throws Exception {
        String leaving = user("leaving");
        String delegate = user("delegate");
        String substituted = user("substituted");
        // Before the run, the leaving user substitutes for another user over a window from
        // yesterday to tomorrow, and has a delegation row to the delegate.
        inTransaction(() -> {
            Substitution substitution = new Substitution();
            substitution.setSubstituted(root.getBean(UserDao.class).findOneByProperty("userName", substituted));
            substitution.setSubstitute(root.getBean(UserDao.class).findOneByProperty("userName", leaving));
            substitution.setStartDate(new LocalDateTime().minusDays(1));
            substitution.setFinishDate(new LocalDateTime().plusDays(1));
            session().save(substitution);
            // The saved id is returned only because inTransaction takes a Supplier.
            return session().save(new UserDelegationsTable(null, "*", "*", leaving, delegate, 0L, Long.MAX_VALUE, "TRUE"));
        });

        ScheduledTaskHistory run = deactivate(file(leaving, delegate));

        // The run's result text is passed as the assertion message, so a failed run shows its
        // reason.
        assertTrue(run.isSuccess(), run.getResult());
        assertFalse(root.getBean(UserService.class).isActive(leaving));
        // Among substitutions still running, the one for the substituted user must now name the
        // delegate alone.
        assertEquals(List.of(delegate), inTransaction(() -> session().createQuery("select s.substitute.userName from Substitution s"
                + " where s.substituted.userName = :name and s.lFinishDate > :now", String.class)
                .setParameter("name", substituted).setParameter("now", System.currentTimeMillis()).list()));
        // No delegation from the leaving user may remain.
        assertEquals(0L, inTransaction(() -> session().createQuery("select count(*) from UserDelegationsTable where sUser = :name", Long.class)
                .setParameter("name", leaving).uniqueResult()));
        // The audit row is picked by the LIKE pattern on its parameters, and list(0, 1) takes the
        // first match.
        Map<String, Object> audit = new NamedParametersQuery("SELECT auditsuccess, auditparams FROM pm_audit WHERE audittype = 'AUDIT_DEACTIVATE_USER'"
                + " AND auditparams LIKE :user", Map.of("user", "%deactivatedUsername=" + leaving + "%"), null).list(0, 1).get(0);
        assertEquals(Boolean.TRUE, audit.get("auditsuccess"));
        // The audit text must hold the path p > r > a > nobody plus SUFFIX, built from the file's
        // process, its child, the activity and the assignment.
        assertTrue(((String) audit.get("auditparams")).contains("p > r > a > nobody" + SUFFIX), audit.toString());
    }

    @Test
    void aMemberOfTwoOfTheGroupsIsFoundOnce() {
        String member = user("member");
        inTransaction(() -> {
            User user = root.getBean(UserDao.class).findOneByProperty("userName", member);
            for (String group : List.of("first", "second")) {
                UserGroup userGroup = new UserGroup(group + SUFFIX);
                session().save(userGroup);
                // The user is loaded inside this transaction, so adding to its groups is enough;
                // the change is written when the transaction commits.
                user.getGroups().add(userGroup);
            }
            return null;
        });
        List<String> groups = List.of("first" + SUFFIX, "second" + SUFFIX);
        // The member is in both groups, yet each finder returns the name only once.
        assertEquals(List.of(member), inTransaction(() -> root.getBean(UserFinder.class).findUserNamesByGroups(groups)));
        assertEquals(List.of(member), inTransaction(() -> root.getBean(UserFinder.class).findByGroups(groups)
                .stream().map(User::getUserName).collect(Collectors.toList())));
    }

    @Test
    void aFileThatNamesNoUserFailsTheRunAndChangesNothing() throws Exception {
        String delegate = user("keeps");
        // The file names a user that was never created, so the run fails, the delegate stays
        // active, and an audit row records the failure.
        ScheduledTaskHistory run = deactivate(file("nobody" + SUFFIX, delegate));
        assertFalse(run.isSuccess());
        assertTrue(root.getBean(UserService.class).isActive(delegate));
        assertEquals(Boolean.FALSE, new NamedParametersQuery("SELECT auditsuccess FROM pm_audit WHERE audittype = 'AUDIT_DEACTIVATE_USER'"
                + " AND auditparams LIKE :user", Map.of("user", "%deactivatedUsername=nobody" + SUFFIX + "%"), null).list(0, 1).get(0).get("auditsuccess"));
    }

    @Test
    void theSystemsAndTheArchivesDefaultViewsFollowTheUsersRights() throws Exception {
        String userName = user("views");
        DefaultViewProvider provider = provider("SystemDefaultViewProvider");
        // A user with no rights gets the dashboard view and then the task view, and the task
        // view's URL ends with activityState=open.
        assertEquals(List.of("dashboard", "task"), ids(provider.getDefaultViewsForUser(userName)));
        assertTrue(provider.getDefaultViewsForUser(userName).get(1).url().endsWith("activityState=open"));

        // With System.Admin the admin view appears between the two; the right is taken away in
        // finally so the rest of the test sees the user without it.
        Authorization.addRight("System.Admin", userName, false);
        try {
            assertEquals(List.of("dashboard", "admin", "task"), ids(provider.getDefaultViewsForUser(userName)));
        } finally {
            Authorization.deleteRight("System.Admin", userName, false);
        }

        Link link = new Link();
        link.setName("Set" + SUFFIX);
        inTransaction(() -> session().save(link));
        // The read right for one archive link carries that link's id.
        String right = "System.Archive.Links." + link.getId() + ".read";
        try {
            // Without the right, the link's view is absent. With it, a view link_ plus the id
            // appears, carrying the link's name and its search URL.
            assertFalse(ids(provider("ArchiveDefaultViewProvider").getDefaultViewsForUser(userName)).contains("link_" + link.getId()));
            Authorization.addRight(right, userName, false);
            DefaultView view = provider("ArchiveDefaultViewProvider").getDefaultViewsForUser(userName).stream()
                    .filter(each -> each.id().equals("link_" + link.getId())).findFirst().orElseThrow();
            assertEquals("Set" + SUFFIX, view.name());
            assertEquals("documents/links/" + link.getId() + "/search/result.do", view.url());
        } finally {
            Authorization.deleteRight(right, userName, false);
            // The right and the link are removed whatever the outcome.
            inTransaction(() -> session().createQuery("delete from Link where id = :id").setParameter("id", link.getId()).executeUpdate());
        }
    }

    private static DefaultViewProvider provider(String simpleName) {
        // Picks a provider by its class's simple name among all registered ones; orElseThrow fails
        // the test when none matches.
        return root.getBean(DefaultViewProviderRegistry.class).getAll().stream()
                .filter(candidate -> candidate.getClass().getSimpleName().equals(simpleName)).findFirst().orElseThrow();
    }

    private static List<String> ids(List<DefaultView> views) {
        return views.stream().map(DefaultView::id).collect(Collectors.toList());
    }

    /**
     * Maps user names to typed logins. The Logins data source reads it through a static reference,
     * so it sees the entries the login test puts here, whichever instance the registry builds.
     */
    static final Map<String, String> logins = new HashMap<>();

    /** The test's data source: the user name of the "userid" parameter, from the test's logins. */
    @com.valdador.pwfl.datasource.annotation.DataSource
    public static class Logins {

        @Define
        public void definition(DataSourceDefinitionBuilder builder) {
            // The id h1test-logins is the type that the declaration in the login test points to.
            builder.id("h1test-logins").name("Logins").description("logins").operations(DataSourceOperation.READ).category(() -> "Tests");
        }

        public AbstractDataSourceInstance datasource() {
            return new AbstractDataSourceInstance() {
                @Override
                public CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Pagination pagination) {
                    // Returns one username row for each entry whose login equals the userid
                    // parameter. No match gives count 0 and an empty list, and a login shared by
                    // two users gives both.
                    List<Map<String, Object>> rows = logins.entrySet().stream().filter(login -> login.getValue().equals(parameters.get("userid")))
                            .map(login -> Map.<String, Object>of("username", login.getKey())).collect(Collectors.toList());
                    return new CountedResult<>(rows.size(), rows);
                }

                @Override
                public Set<DataSourceParameter> getInputParameters() {
                    return Set.of(new DataSourceParameter("userid", "Login", "string"));
                }

                @Override
                public Set<DataSourceParameter> getOutputParameters() {
                    return Set.of(new DataSourceParameter("username", "User", "string"));
                }
            };
        }
    }

    @Test
    void theLoginByADataSourceTakesTheOneExistingUserThatItNames() {
        // This user name holds a slash; the interceptor is expected to take the part before it,
        // corp, as the domain.
        String userName = user("corp/login");
        logins.put(userName, "typed" + SUFFIX);
        // ghost maps to a user never saved and twin to two users: the cases where the typed login
        // must stay as it is.
        logins.put("corp/ghost" + SUFFIX, "ghost" + SUFFIX);
        logins.put(user("twin1"), "twin" + SUFFIX);
        logins.put(user("twin2"), "twin" + SUFFIX);
        // Registers Logins as a component, so the type h1test-logins exists before the declaration
        // below names it.
        root.getBean(WorkflowComponentRegistry.class).registerComponents(new SimpleComponentDiscovery(List.of(Logins.class.getName())),
                new BeanInstanceFactory(root), new ComponentSource("test", "test"));
        DataSourceService dataSources = root.getBean(DataSourceService.class);
        // Any declaration left under this id by an earlier run is removed first, so the add that
        // follows does not meet it.
        DataSourceDeclaration stored = dataSources.getDeclaration("datasource_login_interceptor");
        if (stored != null) {
            dataSources.removeDeclaration(stored);
        }
        DataSourceDeclaration declaration = DataSourceDeclaration.builder().id("datasource_login_interceptor").type("h1test-logins")
                .name("logins").description("").operation(DataSourceOperation.READ).build();
        dataSources.addDeclaration(declaration);
        try {
            WorkflowPrincipal principal = new WorkflowPrincipal("typed" + SUFFIX, "");
            new LoginByDatasourceInterceptor().beforeSystemLogin(principal, LoginType.PLUSWORKFLOW);
            assertEquals(userName, principal.getUsername());
            assertEquals("corp", principal.getDomainName());

            // A login naming no saved user, one naming two users, and an existing user name that
            // no login maps from all come back unchanged.
            for (String typed : List.of("ghost" + SUFFIX, "twin" + SUFFIX, userName)) {
                WorkflowPrincipal unchanged = new WorkflowPrincipal(typed, "");
                new LoginByDatasourceInterceptor().beforeSystemLogin(unchanged, LoginType.PLUSWORKFLOW);
                assertEquals(typed, unchanged.getUsername());
            }
        } finally {
            // Removed in finally, whatever the outcome of the assertions.
            dataSources.removeDeclaration(declaration);
        }
    }

    @Test
    void aPasswordRecoveryCodeGoesToTheUserThroughTheMailServerAndLeadsBackToTheUser() throws Exception {
        // A new, unsaved User with the stored name carries the e-mail address that the recovery
        // service is handed.
        User user = new User(user("forgetful"), "x");
        user.setEmail("forgetful" + SUFFIX + "@example.com");
        // dynamicPort makes GreenMail listen on a free port instead of a fixed test port.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        Properties settings = Shark.getInstance().getProperties();
        // The mail sender's SMTP port is set in the shared properties and removed again in
        // finally.
        settings.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getSmtp().getPort()));
        try {
            PasswordRecoveryService recovery = root.getBean(PasswordRecoveryService.class);
            recovery.sendPasswordRecoveryEmail(user);
            // Waits up to 5000 ms for one message to arrive.
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals(user.getEmail(), mail.getAllRecipients()[0].toString());
            String body = GreenMailUtil.getBody(mail);
            // The greedy leading pattern captures the last bold run of letters and digits in the
            // body. If nothing matches, the whole body stays, and the length check below fails
            // with the body shown.
            String code = body.replaceAll("(?s).*<b>([A-Za-z0-9]+)</b>.*", "$1");
            assertEquals(10, code.length(), body);
            // The 10-character code must lead back to the user's name.
            assertEquals(user.getUserName(), recovery.findForUser(code).orElseThrow());
            recovery.invalidateForUser(user.getUserName());
            // After invalidateForUser, the same code finds nobody.
            assertTrue(recovery.findForUser(code).isEmpty());
        } finally {
            settings.remove("DefaultMailMessageHandler.SMTPPortNo");
            smtp.stop();
        }
    }
}
