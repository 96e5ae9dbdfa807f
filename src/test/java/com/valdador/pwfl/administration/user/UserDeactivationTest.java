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
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.plugin.framework.defaultView.DefaultViewProvider;
import com.valdador.plugin.framework.defaultView.DefaultViewProviderRegistry;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.user.deactivation.DeactivateUserTask;
import com.valdador.pwfl.customfile.CustomFileService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A user's deactivation as the program runs it: the scheduled task that the start registers reads
 * its file parameter (a custom file) and deactivates the user; and the system's default views of a
 * user, through the registry of default-view providers.
 */
class UserDeactivationTest {

    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);

    private static XmlWebApplicationContext root;

    @BeforeAll
    static void start() {
        root = new XmlWebApplicationContext() {
            @Override
            public Resource[] getResources(String locationPattern) throws IOException {
                return Arrays.stream(super.getResources(locationPattern))
                        .filter(resource -> !resource.toString().contains("test-classes")).toArray(Resource[]::new);
            }
        };
        root.setServletContext(new MockServletContext("file:src/main/webapp"));
        root.setConfigLocation("/WEB-INF/applicationContext.xml");
        root.refresh();
        inTransaction(() -> {
            UserDao users = root.getBean(UserDao.class);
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
        return new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> work.get());
    }

    private static Session session() {
        return root.getBean(SessionFactory.class).getCurrentSession();
    }

    private static String user(String prefix) {
        User user = new User(prefix + SUFFIX, "x");
        user.setActive(true);
        inTransaction(() -> session().save(user));
        return user.getUserName();
    }

    /** Runs the deactivation task, with this file, from its scheduled-task row; gives its run. */
    private static ScheduledTaskHistory deactivate(String json) throws Exception {
        CustomFileService files = root.getBean(CustomFileService.class);
        Long fileId = files.createNewFile("deactivation.json");
        try (OutputStream out = files.getFile(fileId).openOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        ScheduledTasksTable task = new ScheduledTasksTable("deact-" + SUFFIX + System.nanoTime(), "", false,
                DeactivateUserTask.class.getName(), "execute", new Date(), null, null, false, 1L, true, null);
        task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, "com.valdador.pwfl.customfile.ComponentFile",
                "{\"id\":\"deactivationDtoFile\",\"value\":\"" + fileId + "\"}", 0));
        ScheduledTasksTableDAO.save(task);
        assertTrue(ScheduledTasksManager.getInstance().getExecutor().executeTask(task.getId()));
        for (int i = 0; i < 300; i++) {
            List<ScheduledTaskHistory> history = inTransaction(() -> session()
                    .createQuery("from ScheduledTaskHistory where task.id = :id and finishDate is not null", ScheduledTaskHistory.class)
                    .setParameter("id", task.getId()).list());
            if (!history.isEmpty()) {
                ScheduledTasksTableDAO.delete(task.getId());
                files.deleteFile(fileId);
                return history.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the task did not run");
    }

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
        inTransaction(() -> {
            Substitution substitution = new Substitution();
            substitution.setSubstituted(root.getBean(UserDao.class).findOneByProperty("userName", substituted));
            substitution.setSubstitute(root.getBean(UserDao.class).findOneByProperty("userName", leaving));
            substitution.setStartDate(new LocalDateTime().minusDays(1));
            substitution.setFinishDate(new LocalDateTime().plusDays(1));
            session().save(substitution);
            return session().save(new UserDelegationsTable(null, "*", "*", leaving, delegate, 0L, Long.MAX_VALUE, "TRUE"));
        });

        ScheduledTaskHistory run = deactivate(file(leaving, delegate));

        assertTrue(run.isSuccess(), run.getResult());
        assertFalse(root.getBean(UserService.class).isActive(leaving));
        assertEquals(List.of(delegate), inTransaction(() -> session().createQuery("select s.substitute.userName from Substitution s"
                + " where s.substituted.userName = :name and s.lFinishDate > :now", String.class)
                .setParameter("name", substituted).setParameter("now", System.currentTimeMillis()).list()));
        assertEquals(0L, inTransaction(() -> session().createQuery("select count(*) from UserDelegationsTable where sUser = :name", Long.class)
                .setParameter("name", leaving).uniqueResult()));
        Map<String, Object> audit = new NamedParametersQuery("SELECT auditsuccess, auditparams FROM pm_audit WHERE audittype = 'AUDIT_DEACTIVATE_USER'"
                + " AND auditparams LIKE :user", Map.of("user", "%deactivatedUsername=" + leaving + "%"), null).list(0, 1).get(0);
        assertEquals(Boolean.TRUE, audit.get("auditsuccess"));
        assertTrue(((String) audit.get("auditparams")).contains("p > r > a > nobody" + SUFFIX), audit.toString());
    }

    @Test
    void aFileThatNamesNoUserFailsTheRunAndChangesNothing() throws Exception {
        String delegate = user("keeps");
        ScheduledTaskHistory run = deactivate(file("nobody" + SUFFIX, delegate));
        assertFalse(run.isSuccess());
        assertTrue(root.getBean(UserService.class).isActive(delegate));
    }

    @Test
    void theSystemsDefaultViewsFollowTheUsersRights() throws Exception {
        String userName = user("views");
        DefaultViewProvider provider = root.getBean(DefaultViewProviderRegistry.class).getAll().stream()
                .filter(candidate -> candidate.getClass().getSimpleName().equals("SystemDefaultViewProvider")).findFirst().orElseThrow();
        assertEquals(List.of("dashboard", "task"), ids(provider.getDefaultViewsForUser(userName)));
        assertTrue(provider.getDefaultViewsForUser(userName).get(1).url().endsWith("activityState=open"));

        Authorization.addRight("System.Admin", userName, false);
        try {
            assertEquals(List.of("dashboard", "admin", "task"), ids(provider.getDefaultViewsForUser(userName)));
        } finally {
            Authorization.deleteRight("System.Admin", userName, false);
        }
    }

    private static List<String> ids(List<DefaultView> views) {
        return views.stream().map(DefaultView::id).collect(Collectors.toList());
    }
}
