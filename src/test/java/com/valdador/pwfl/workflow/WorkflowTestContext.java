package com.valdador.pwfl.workflow;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessTranslationTable;

import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The start's data source, schema, Hibernate and transactions, as applicationContext.xml sets them,
 * over the workflow entities that the tests use.
 */
@Configuration
@EnableTransactionManagement
@Import(SpringContext.class)
public class WorkflowTestContext {

	@Bean
	public DataSource dataSource() throws Exception {
		DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
		DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(
				new PathMatchingResourcePatternResolver().getResources("classpath*:schema/*.sql")), dataSource);
		return dataSource;
	}

	@Bean
	public LocalSessionFactoryBean sessionFactory(DataSource dataSource) throws Exception {
		LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
		sessionFactory.setDataSource(dataSource);
		sessionFactory.setAnnotatedClasses(ProcessTranslationTable.class,
				Class.forName("com.valdador.pwfl.workflow.activity.locking.ActivityLockEntity"));
		Properties properties = new Properties();
		properties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
		properties.setProperty("hibernate.current_session_context_class", "com.valdador.pwfl.database.SpringBoundSessionContext");
		sessionFactory.setHibernateProperties(properties);
		return sessionFactory;
	}

	@Bean
	public HibernateTransactionManager transactionManager(org.hibernate.SessionFactory sessionFactory) {
		return new HibernateTransactionManager(sessionFactory);
	}
}
