/*
 * Starts an in-memory LDAP server with one user, jan, and a minimal Spring context on the local
 * PostgreSQL test database. A Domain row is stored there, pointing at that server's port with a
 * bind-name template. LDAPManager resolves the domain by its id and binds with the templated name.
 * The domain row is deleted, the context closed and the server shut down after all tests. The
 * remaining tests cover the static error-code parsing and template filling, which need no server.
 */
package com.talrarex.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainDaoImpl;
import com.valdador.pwfl.administration.user.DomainServiceImpl;
import com.valdador.pwfl.util.SpringContext;

import jakarta.persistence.Entity;

import java.net.InetAddress;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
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
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The LDAP login against an in-memory LDAP server on localhost, found through a domain stored in
 * the database as the administrator sets it up.
 */
class LDAPManagerTest {

	private static InMemoryDirectoryServer ldap;
	private static AnnotationConfigApplicationContext context;
	/**
	 * The domain id is kept as text because AuthorizeUserInDomain takes it as a string.
	 */
	private static String domainId;

	/**
	 * Imports the domain DAO and service along with SpringContext, so that LDAPManager can look up
	 * the stored domain through them.
	 */
	@Configuration
	@EnableTransactionManagement
	@Import({ DomainDaoImpl.class, DomainServiceImpl.class, SpringContext.class })
	static class Start {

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
			sessionFactory.setAnnotatedClasses(Domain.class);
			sessionFactory.setEntityTypeFilters(new AnnotationTypeFilter(Entity.class));
			Properties properties = new Properties();
			properties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
			// This current-session context makes getCurrentSession return the session bound to the
			// Spring transaction around the call.
			properties.setProperty("hibernate.current_session_context_class", "com.valdador.pwfl.database.SpringBoundSessionContext");
			sessionFactory.setHibernateProperties(properties);
			return sessionFactory;
		}

		@Bean
		HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
			return new HibernateTransactionManager(sessionFactory);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the listener choose a free port on the loopback address, and getListenPort
		// reports it below.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		// The base entry is added before the user, whose DN lies under it.
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: uid=jan,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jan", "cn: Jan", "sn: Kowalski",
				"userPassword: secret");
		ldap.startListening();

		context = new AnnotationConfigApplicationContext(Start.class);
		TransactionTemplate transaction = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
		domainId = transaction.execute(status -> {
			Domain domain = new Domain();
			domain.setDomainName("example-" + System.nanoTime());
			domain.setDomainServerAdres("localhost");
			domain.setDomainServerPort((long) ldap.getListenPort());
			// <user> is replaced by the login name, so jan binds as uid=jan,dc=example,dc=com.
			domain.setUsernameTemplate("uid=<user>,dc=example,dc=com");
			return context.getBean(SessionFactory.class).getCurrentSession().save(domain).toString();
		});
	}

	@AfterAll
	static void stop() {
		// The domain is deleted while the context is still open; only then is the context closed
		// and the server shut down, with true also closing open connections.
		new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			SessionFactory sessionFactory = context.getBean(SessionFactory.class);
			sessionFactory.getCurrentSession().delete(sessionFactory.getCurrentSession().get(Domain.class, Long.valueOf(domainId)));
		});
		context.close();
		ldap.shutDown(true);
	}

	@Test
	void theDirectoryAcceptsTheUsersOwnPasswordOnly() {
		assertTrue(new LDAPManager().AuthorizeUserInDomain("jan", "secret", domainId));

		// A separate instance is used so that the error code read comes from the failed attempt
		// alone.
		LDAPManager refused = new LDAPManager();
		assertFalse(refused.AuthorizeUserInDomain("jan", "wrong", domainId));
		assertEquals(LdapErrorCodes.UNKNOWN, refused.getErrorCode());
	}

	@Test
	void anEmptyPasswordNeverReachesTheDirectory() {
		// The empty password gets false from LDAPManager.
		assertFalse(new LDAPManager().AuthorizeUserInDomain("jan", "", domainId));
	}

	@Test
	void aMessageWithoutDetailedDataGivesItsGeneralCodeAndNoOtherCodesSuffix() {
		// Without a "data" part, the general code (53) gives LDAP_53. With "data 52e" the detailed
		// code wins, while "data 0" maps to UNKNOWN.
		assertEquals(LdapErrorCodes.LDAP_53, LdapErrorCodes.extractCodeFromErrorMessage("[LDAP: error code 53 - Unwilling To Perform]"));
		assertEquals(LdapErrorCodes.LDAP_52e, LdapErrorCodes.extractCodeFromErrorMessage(
				"[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data 52e, v2580]"));
		assertEquals(LdapErrorCodes.UNKNOWN, LdapErrorCodes.extractCodeFromErrorMessage(
				"[LDAP: error code 1 - 000004DC: LdapErr: DSID-0C090A5C, comment: In order to perform this operation a successful bind must be completed, data 0, v4563]"));
	}

	@Test
	void theTemplateNamesTheUserAndDomain() {
		assertEquals("example\\jan", LDAPManager.getFullNameFromTemplate(null, "jan", "example"));
		assertEquals("uid=jan,dc=example", LDAPManager.getFullNameFromTemplate("uid=<USER>,dc=<domain>", "jan", "example"));
		assertEquals("example\\jan", LDAPManager.getFullNameFromTemplate("no placeholder", "jan", "example"));
	}
}
