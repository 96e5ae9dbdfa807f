/*
 * Provides the Spring configuration for calendar tests: a PostgreSQL data source loaded with the
 * schema scripts, a Hibernate session factory over the annotated entities and mapping files, a
 * transaction manager, and MessageHelperBean. start and startWithout combine this configuration
 * with a component scan of the given packages and one extra DAO, then refresh the context.
 * transaction and user work against such a context. A test starts a context, takes a
 * TransactionTemplate from it and creates its users through user before calling services.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.i18n.MessageHelperBean;

import jakarta.persistence.Entity;

import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.RegexPatternTypeFilter;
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
 * for tests that scan only the calendar packages.
 */
@Configuration
@EnableTransactionManagement
@Import(MessageHelperBean.class)
public class CalendarTestContext {

    @Bean
    public DataSource dataSource() throws Exception {
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator(
                new PathMatchingResourcePatternResolver().getResources("classpath*:schema/*.sql"));
        DatabasePopulatorUtils.execute(populator, dataSource);
        return dataSource;
    }

    @Bean
    public LocalSessionFactoryBean sessionFactory(DataSource dataSource) throws Exception {
        LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
        sessionFactory.setDataSource(dataSource);
        // Both package roots are scanned, and the entity type filter below maps only the @Entity
        // classes among them; the hbm.xml files add the classes mapped in XML.
        sessionFactory.setPackagesToScan("com.valdador", "com.talrarex");
        sessionFactory.setMappingLocations(new PathMatchingResourcePatternResolver().getResources("classpath*:hibernate/*.hbm.xml"));
        sessionFactory.setEntityTypeFilters(new AnnotationTypeFilter(Entity.class));
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
        // getCurrentSession calls, such as the one in user, go through this session context class.
        properties.setProperty("hibernate.current_session_context_class", "com.valdador.pwfl.database.SpringBoundSessionContext");
        sessionFactory.setHibernateProperties(properties);
        return sessionFactory;
    }

    @Bean
    public HibernateTransactionManager transactionManager(org.hibernate.SessionFactory sessionFactory) {
        return new HibernateTransactionManager(sessionFactory);
    }

    /**
     * Starts the context with the beans of the given packages, as the component scan finds them,
     * and the resource group dao; the event notifications wait on the user settings service.
     */
    public static AnnotationConfigApplicationContext start(String... packages) {
        // The pattern matches any class name with an event.notification package segment, which
        // keeps those classes out of the scan.
        return startWithout(".*\\.event\\.notification\\..*", packages);
    }

    /**
     * As start, less the classes whose names match: those that wait on beans that this context does not hold.
     */
    public static AnnotationConfigApplicationContext startWithout(String excluded, String... packages) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The configuration is registered before the scans, so its beans are defined alongside the
        // scanned ones when refresh runs.
        context.register(CalendarTestContext.class);
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context);
        // RegexPatternTypeFilter matches the regex against the whole fully qualified class name,
        // so a pattern has to cover the full name, as the .* at both ends do.
        scanner.addExcludeFilter(new RegexPatternTypeFilter(Pattern.compile(excluded)));
        scanner.scan(packages);
        // A second scanner without default filters registers only the classes in the resource
        // group package whose names end in CalendarResourceGroupEntityDaoImpl, and no others from
        // that package.
        ClassPathBeanDefinitionScanner groupDao = new ClassPathBeanDefinitionScanner(context, false);
        groupDao.addIncludeFilter(new RegexPatternTypeFilter(Pattern.compile(".*CalendarResourceGroupEntityDaoImpl")));
        groupDao.scan("com.valdador.pwfl.calendar.resource.group");
        // Refresh comes last so that both scans are registered before any bean is created; the
        // caller owns the returned context and closes it.
        context.refresh();
        return context;
    }

    public static TransactionTemplate transaction(ApplicationContext context) {
        // Each call wraps the one PlatformTransactionManager bean in a new template with default
        // settings.
        return new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
    }

    /**
     * A new stored user with a login of its own.
     */
    public static User user(ApplicationContext context) {
        // The user is saved and committed in a transaction of its own, so services that open later
        // transactions can see it; the random suffix keeps each login unique.
        return transaction(context).execute(status -> {
            User user = new User("cal-" + UUID.randomUUID());
            context.getBean(SessionFactory.class).getCurrentSession().save(user);
            return user;
        });
    }
}
