/*
 * Spring configuration that archive and translation tests list next to the beans under test. It
 * supplies a local PostgreSQL data source that runs the schema scripts when created, a Hibernate
 * session factory over that source, and a Hibernate transaction manager. The tests open sessions
 * with getCurrentSession inside TransactionTemplate blocks, so the session factory and transaction
 * manager must share the same source. The static directory helper then saves a device and a
 * directory through the archive beans of whichever context it is given.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.QueryExecutor;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The start's data source, schema, Hibernate and transactions, as applicationContext.xml sets them,
 * for tests of the archive and translation entities and services; and the archive's directories that
 * tests file documents in.
 */
@Configuration
@EnableTransactionManagement
@Import({ MessageHelperBean.class, QueryExecutor.class })
public class ArchiveTestContext {

    @Bean
    public DataSource dataSource() throws Exception {
        // Every context built from this class connects to the same test database, so rows saved by
        // earlier contexts or runs are still present.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
        DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(
                new PathMatchingResourcePatternResolver().getResources("classpath*:schema/*.sql")), dataSource);
        return dataSource;
    }

    @Bean
    public LocalSessionFactoryBean sessionFactory(DataSource dataSource) throws Exception {
        LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
        sessionFactory.setDataSource(dataSource);
        // Both package trees are scanned, but the type filters below keep only classes annotated
        // @Entity or @Embeddable; XML mappings under hibernate/ are added alongside them.
        sessionFactory.setPackagesToScan("com.valdador", "com.talrarex");
        sessionFactory.setMappingLocations(new PathMatchingResourcePatternResolver().getResources("classpath*:hibernate/*.hbm.xml"));
        sessionFactory.setEntityTypeFilters(new AnnotationTypeFilter(Entity.class), new AnnotationTypeFilter(Embeddable.class));
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
        // getCurrentSession, which the tests call inside TransactionTemplate blocks, resolves the
        // session through this context class.
        properties.setProperty("hibernate.current_session_context_class", "com.valdador.pwfl.database.SpringBoundSessionContext");
        sessionFactory.setHibernateProperties(properties);
        return sessionFactory;
    }

    @Bean
    public HibernateTransactionManager transactionManager(org.hibernate.SessionFactory sessionFactory) {
        // The factory bean exposes a SessionFactory, which Spring passes here, so transactions and
        // current sessions use the same factory.
        return new HibernateTransactionManager(sessionFactory);
    }

    /**
     * A directory of the archive on a device of a new temporary folder, both saved under the name ("dev-" and "dir-" before it)
     * through the context's archive beans; within a transaction.
     */
    public static Directory directory(BeanFactory context, String name) throws IOException {
        Device device = new Device();
        device.setDeviceName("dev-" + name);
        // Each call creates a fresh temporary folder, so two directories never share a device
        // path; "/" is appended to the folder's path.
        device.setDevicePath(Files.createTempDirectory("archive").toString() + "/");
        device.setDeviceSize(1000L);
        device.setDeviceFreeSpace(1000L);
        // The device is saved before the directory that references it.
        context.getBean(DeviceDao.class).save(device);
        Directory directory = new Directory();
        directory.setDirectoryName("dir-" + name);
        directory.setDirectorySize(100L);
        directory.setDirectoryThreshold(90L);
        directory.setDevice(device);
        // The storage service is given the directory before the directory DAO saves it.
        context.getBean(ArchiveStorageService.class).createDirectory(directory);
        context.getBean(DirectoryDao.class).save(directory);
        return directory;
    }
}
