/*
 * Runs the dashboard DAO against a PostgreSQL database through Hibernate in a Spring context
 * assembled by hand. The schema scripts on the classpath run when the data source bean is made,
 * the session factory maps the program's entities, and a module accessor written in the test
 * offers one gadget definition, NotesGadget. Each test saves users, groups, dashboards and shares
 * through the current session inside a template transaction. It flushes so the DAO's queries find
 * the rows, asserts, and then sets rollback-only. The gadget registry and entity processor give a
 * loaded gadget the name and defaults of the definition with the same key.
 */
package com.valdador.pwfl.dashboard.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.DashboardGadget;
import com.valdador.pwfl.dashboard.internal.DashboardGadgetEntityProcessor;
import com.valdador.pwfl.dashboard.internal.DashboardGadgetProperty;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.sharing.EveryoneShare;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;
import com.valdador.pwfl.dashboard.internal.sharing.GroupShare;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.MappedSuperclass;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.TransactionTemplate;

public class DashboardDaoTest {

    /**
     * The context and the objects below are shared by all tests. They are built in start and
     * closed in stop.
     */
    private static AnnotationConfigApplicationContext context;
    private static DashboardDao dao;
    private static TransactionTemplate transaction;

    @BeforeAll
    static void start() {
        // The context is filled step by step because registerBean with a supplier must come before
        // refresh. The other beans are registered as classes.
        context = new AnnotationConfigApplicationContext();
        context.register(DashboardTestContext.class, DashboardDaoImpl.class, GadgetDefinitionRegistry.class, DashboardGadgetEntityProcessor.class);
        // Answers only for GadgetDefinition, with one module whose method returns a new
        // NotesGadget, and gives every other type an empty list. The cast goes through Module<?>
        // because Module<GadgetDefinition> cannot be cast to Module<T> directly.
        context.registerBean(ModuleAccessor.class, () -> new ModuleAccessor() {
            @SuppressWarnings("unchecked")
            public <T> List<Module<T>> getModules(Class<T> type) {
                Module<GadgetDefinition> module = () -> new NotesGadget();
                return type == GadgetDefinition.class ? List.of((Module<T>) (Module<?>) module) : List.of();
            }
        });
        context.refresh();
        dao = context.getBean(DashboardDao.class);
        // Transactions are driven by hand so each test can set rollback-only itself.
        transaction = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Called only inside a template callback, where the session context class set on the factory
     * supplies the session.
     */
    private static Session session() {
        return context.getBean(SessionFactory.class).getCurrentSession();
    }

    private static User user() {
        // The random name keeps the users of different tests apart.
        User user = new User("dash-" + UUID.randomUUID());
        session().save(user);
        return user;
    }

    /**
     * Every dashboard gets one gadget keyed "plugin:gadget", which the module accessor does not
     * define. The loading test uses it as the unavailable gadget.
     */
    private static UserDashboard dashboard(User owner) {
        UserDashboard dashboard = new UserDashboard();
        dashboard.setOwner(owner);
        dashboard.setName("Dashboard " + UUID.randomUUID());
        dashboard.setCreationDate(new Date());
        dashboard.getDashboardGadgets().add(new DashboardGadget(dashboard, "plugin:gadget", new Layout(0, 6, 4, 0, false)));
        session().save(dashboard);
        return dashboard;
    }

    @Test
    void aDashboardIsForItsOwnerAndWhomItIsSharedWith() {
        transaction.executeWithoutResult(status -> {
            User owner = user();
            User other = user();
            UserDashboard dashboard = dashboard(owner);
            // Flushed before the DAO is asked, so its queries find the new rows in the database.
            session().flush();

            assertEquals(1, dao.getDashboardsOwnedByUser(owner.getUserName()).size());
            assertTrue(dao.findDashboardByUserAndName(owner, dashboard.getName()).isPresent());
            assertTrue(dao.isDashboardAccessibleForUser(dashboard, owner));
            assertFalse(dao.isDashboardAccessibleForUser(dashboard, other));
            // other owns nothing and nothing is shared yet, so no dashboard is available to them.
            assertTrue(dao.findFirstAvailableDashboard(other).isEmpty());

            // An everyone share opens the dashboard to any user, so other can now reach it and has
            // a first available dashboard.
            EveryoneShare share = new EveryoneShare();
            share.setDashboard(dashboard);
            dashboard.getDashboardShares().add(share);
            session().flush();

            assertTrue(dao.isDashboardAccessibleForUser(dashboard, other));
            assertTrue(dao.findFirstAvailableDashboard(other).isPresent());
            // Set only when every assertion passes. A failed assertion throws an error, and the
            // template rolls back on that as well, so the rows are dropped either way.
            status.setRollbackOnly();
        });
    }

    @Test
    void aDashboardSharedWithAGroupIsForItsMembersOnly() {
        transaction.executeWithoutResult(status -> {
            User owner = user();
            User member = user();
            User outsider = user();
            UserGroup group = new UserGroup("dash-" + UUID.randomUUID());
            session().save(group);
            // member is already persistent, so the flush below also writes the new group
            // membership.
            member.getGroups().add(group);
            UserDashboard dashboard = dashboard(owner);
            GroupShare share = new GroupShare();
            share.setDashboard(dashboard);
            share.setGroup(group);
            dashboard.getDashboardShares().add(share);
            session().flush();

            // Only member belongs to the group that the share names, so outsider is refused.
            assertTrue(dao.isDashboardAccessibleForUser(dashboard, member));
            assertFalse(dao.isDashboardAccessibleForUser(dashboard, outsider));
            status.setRollbackOnly();
        });
    }

    @Test
    void aLoadedGadgetTakesItsPluginsDefinitionAndTheValuesItsUserGaveIt() {
        transaction.executeWithoutResult(status -> {
            UserDashboard dashboard = dashboard(user());
            DashboardGadget notes = new DashboardGadget(dashboard, "notes", new Layout(1, 6, 4, 0, false));
            notes.getGadgetProperties().add(new DashboardGadgetProperty(notes, "title", "Mine"));
            dashboard.getDashboardGadgets().add(notes);
            // The flush writes the rows, and clear empties the session. The gets below then build
            // new objects from the database instead of returning the ones made above, and only
            // such loaded objects show what loading adds to a gadget.
            session().flush();
            session().clear();

            DashboardGadget loaded = session().get(DashboardGadget.class, notes.getId());
            // The gadget with no definition is reached through its dashboard's collection and
            // found by its key.
            DashboardGadget unknown = session().get(UserDashboard.class, dashboard.getId()).getDashboardGadgets().stream()
                    .filter(gadget -> gadget.getKey().equals("plugin:gadget")).findFirst().orElseThrow();

            assertTrue(loaded.isAvailable());
            assertEquals("Notes", loaded.getName());
            // title keeps the stored "Mine", while lines, never stored for this gadget, takes the
            // definition's default "5".
            assertEquals("Mine", loaded.getProperties().get("title").getRawValue());
            assertEquals("5", loaded.getProperties().get("lines").getRawValue());
            // No definition has the key "plugin:gadget", so this gadget is marked unavailable.
            assertFalse(unknown.isAvailable());
            status.setRollbackOnly();
        });
    }

    /** The definition of a gadget that a plugin offers, with a title and a number of lines. */
    public static class NotesGadget implements GadgetDefinition {
        public String getKey() {
            return "notes";
        }

        public String getName() {
            return "Notes";
        }

        public String getDescription() {
            return "Notes of the user";
        }

        public String getThumbnail() {
            return null;
        }

        public String getUrl() {
            return "/notes.do";
        }

        public String getConfigurationScript() {
            return null;
        }

        public Integer getDefaultWidth() {
            return 6;
        }

        public boolean isBorderHidden() {
            return false;
        }

        public Plugin getPlugin() {
            return null;
        }

        /**
         * Builds new properties on every call, so a caller that changes one leaves the next
         * caller's defaults untouched.
         */
        public Map<String, Property<?>> getProperties() {
            return Map.of("title", new TextProperty("title", "Notes"), "lines", new TextProperty("lines", "5"));
        }
    }

    /**
     * A property whose value and raw value share one field, so setting either changes both. copy
     * keeps the name and value but starts editable again at true.
     */
    static class TextProperty implements Property<String> {
        private final String name;
        private String value;
        private boolean editable = true;

        TextProperty(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return "text";
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getRawValue() {
            return value;
        }

        public void setRawValue(String rawValue) {
            this.value = rawValue;
        }

        public boolean isEditable() {
            return editable;
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        public Property<String> copy() {
            return new TextProperty(name, value);
        }
    }

    /**
     * Supplies the data source, the Hibernate session factory and a transaction manager over it.
     * Annotation-driven transactions are switched on for the DAO beans.
     */
    @Configuration
    @EnableTransactionManagement
    public static class DashboardTestContext {

        @Bean
        DataSource dataSource() throws Exception {
            DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
            // Every SQL script under schema/ on the classpath runs whenever this bean is built, in
            // the order the resolver returns them. A failing script stops the context from
            // starting.
            DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(
                    new PathMatchingResourcePatternResolver().getResources("classpath*:schema/*.sql")), dataSource);
            return dataSource;
        }

        @Bean
        LocalSessionFactoryBean sessionFactory(DataSource dataSource) throws Exception {
            LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
            sessionFactory.setDataSource(dataSource);
            // the entities of the whole program, as applicationContext.xml maps them
            sessionFactory.setPackagesToScan("com.valdador", "com.talrarex");
            sessionFactory.setMappingLocations(new PathMatchingResourcePatternResolver().getResources("classpath*:hibernate/*.hbm.xml"));
            // From the scanned packages, only classes marked as entities, mapped superclasses or
            // embeddables are mapped.
            sessionFactory.setEntityTypeFilters(new AnnotationTypeFilter(Entity.class), new AnnotationTypeFilter(MappedSuperclass.class),
                    new AnnotationTypeFilter(Embeddable.class));
            Properties properties = new Properties();
            properties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
            // getCurrentSession(), which the session() helper calls, resolves through this context
            // class.
            properties.setProperty("hibernate.current_session_context_class", "com.valdador.pwfl.database.SpringBoundSessionContext");
            sessionFactory.setHibernateProperties(properties);
            return sessionFactory;
        }

        @Bean
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            // Opens and binds the session for each transaction that the tests' TransactionTemplate
            // starts.
            return new HibernateTransactionManager(sessionFactory);
        }
    }
}
