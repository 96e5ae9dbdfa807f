package com.valdador.pwfl.dashboard.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.DashboardGadget;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.sharing.EveryoneShare;
import com.valdador.pwfl.dashboard.internal.sharing.GroupShare;

import jakarta.persistence.Entity;

import java.util.Date;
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

class DashboardDaoTest {

    private static AnnotationConfigApplicationContext context;
    private static DashboardDao dao;
    private static TransactionTemplate transaction;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext();
        context.register(DashboardTestContext.class, DashboardDaoImpl.class);
        context.refresh();
        dao = context.getBean(DashboardDao.class);
        transaction = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    private static Session session() {
        return context.getBean(SessionFactory.class).getCurrentSession();
    }

    private static User user() {
        User user = new User("dash-" + UUID.randomUUID());
        session().save(user);
        return user;
    }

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
            session().flush();

            assertEquals(1, dao.getDashboardsOwnedByUser(owner.getUserName()).size());
            assertTrue(dao.findDashboardByUserAndName(owner, dashboard.getName()).isPresent());
            assertTrue(dao.isDashboardAccessibleForUser(dashboard, owner));
            assertFalse(dao.isDashboardAccessibleForUser(dashboard, other));
            assertTrue(dao.findFirstAvailableDashboard(other).isEmpty());

            EveryoneShare share = new EveryoneShare();
            share.setDashboard(dashboard);
            dashboard.getDashboardShares().add(share);
            session().flush();

            assertTrue(dao.isDashboardAccessibleForUser(dashboard, other));
            assertTrue(dao.findFirstAvailableDashboard(other).isPresent());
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
            member.getGroups().add(group);
            UserDashboard dashboard = dashboard(owner);
            GroupShare share = new GroupShare();
            share.setDashboard(dashboard);
            share.setGroup(group);
            dashboard.getDashboardShares().add(share);
            session().flush();

            assertTrue(dao.isDashboardAccessibleForUser(dashboard, member));
            assertFalse(dao.isDashboardAccessibleForUser(dashboard, outsider));
            status.setRollbackOnly();
        });
    }

    @Configuration
    @EnableTransactionManagement
    static class DashboardTestContext {

        @Bean
        DataSource dataSource() throws Exception {
            DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
            DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(
                    new PathMatchingResourcePatternResolver().getResources("classpath*:schema/*.sql")), dataSource);
            return dataSource;
        }

        @Bean
        LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
            LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
            sessionFactory.setDataSource(dataSource);
            sessionFactory.setPackagesToScan("com.valdador", "com.talrarex");
            sessionFactory.setEntityTypeFilters(new AnnotationTypeFilter(Entity.class));
            Properties properties = new Properties();
            properties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
            properties.setProperty("hibernate.current_session_context_class", "com.valdador.pwfl.database.SpringBoundSessionContext");
            sessionFactory.setHibernateProperties(properties);
            return sessionFactory;
        }

        @Bean
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }
    }
}
