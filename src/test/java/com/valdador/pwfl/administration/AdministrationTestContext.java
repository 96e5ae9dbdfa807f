/*
 * Test-only Spring configuration that builds a PostgreSQL-backed Hibernate context for
 * administration service tests. A test calls start with its own DAO and service classes, which are
 * registered beside this configuration and refreshed together. Those beans then run against one
 * data source whose schema scripts have already been executed. transaction wraps the context's
 * transaction manager for work done outside a service, and user saves a fresh active user through
 * it. The proxied user service answers only lookups by user name, so beans under test that need a
 * user can find one saved by user.
 */
package com.valdador.pwfl.administration;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.administration.user.UserDaoImpl;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.customfile.dao.CustomFileEntity;
import com.valdador.pwfl.translation.configElements.ScheduledTaskCategoryTranslation;
import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;
import com.valdador.pwfl.util.SpringContext;

import jakarta.persistence.Entity;

import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ClassPathResource;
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

/**
 * The start's data source, schema, Hibernate and transactions, as applicationContext.xml sets them,
 * with the user DAO; a test registers the beans under test beside it. The user service, whose
 * implementation waits on the engine, is a proxy that reads users through the DAO.
 */
@Configuration
@EnableTransactionManagement
@Import({UserDaoImpl.class, QueryExecutor.class, SpringContext.class})
public class AdministrationTestContext {

    // Registers this configuration first, then the caller's classes, before one refresh, so the
    // caller's beans can be injected with the DAO, session factory and user service defined here;
    // the caller owns the returned context and must close it.
    public static AnnotationConfigApplicationContext start(Class<?>... beans) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(AdministrationTestContext.class);
        context.register(beans);
        // refresh must come after every register call, because an annotation context accepts no
        // new registrations once refreshed.
        context.refresh();
        return context;
    }

    // Builds a new template on each call over the context's single PlatformTransactionManager;
    // getBean by type fails if none or more than one such bean is registered.
    public static TransactionTemplate transaction(AnnotationConfigApplicationContext context) {
        return new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
    }

    public static User user(AnnotationConfigApplicationContext context) {
        // The save runs inside a transaction so the DAO has a current session, and the user is
        // committed before it is returned.
        return transaction(context).execute(status -> {
            // A random UUID suffix keeps the user name unique, so repeated runs against the same
            // database don't collide on existing rows.
            User user = new User("adm-" + UUID.randomUUID(), "secret");
            user.setActive(true);
            context.getBean(UserDao.class).save(user);
            return user;
        });
    }

    @Bean
    public UserService userService(UserDao userDao) {
        // A JDK dynamic proxy for the UserService interface: getUser is answered by a DAO lookup
        // on the userName property using the first argument, and the Object methods are answered
        // so the proxy can be hashed, compared and logged; any other method throws
        // UnsupportedOperationException naming that method.
        return (UserService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {UserService.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getUser" -> userDao.findOneByProperty("userName", args[0]);
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> "user service over the user DAO";
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    @Bean
    public DataSource dataSource() throws Exception {
        // DriverManagerDataSource opens a new connection on every request and pools none.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
        DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(
                new PathMatchingResourcePatternResolver().getResources("classpath*:schema/*.sql")), dataSource);
        return dataSource;
    }

    @Bean
    public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
        LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
        sessionFactory.setDataSource(dataSource);
        // Entities are gathered from the scanned packages; the annotated classes below lie outside
        // them and are added explicitly, and one more mapping comes from an hbm.xml file.
        sessionFactory.setPackagesToScan("com.valdador.pwfl.administration", "com.valdador.pwfl.license", "com.talrarex.database.scheduledTasks");
        sessionFactory.setAnnotatedClasses(UserPasswordPolicyProfileTranslation.class, ScheduledTaskCategoryTranslation.class, CustomFileEntity.class);
        sessionFactory.setMappingLocations(new ClassPathResource("hibernate/scheduledtasks.hbm.xml"));
        // Restricts the package scan to classes carrying the jakarta.persistence Entity
        // annotation.
        sessionFactory.setEntityTypeFilters(new AnnotationTypeFilter(Entity.class));
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
        // getCurrentSession, which the DAOs use, is resolved through the context class named here
        // instead of Hibernate's default.
        properties.setProperty("hibernate.current_session_context_class", "com.valdador.pwfl.database.SpringBoundSessionContext");
        sessionFactory.setHibernateProperties(properties);
        return sessionFactory;
    }

    @Bean
    public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
        // The transaction manager that transaction() finds by type; it binds a session of this
        // factory to each transaction it opens.
        return new HibernateTransactionManager(sessionFactory);
    }
}
