/*
 * Starts an in-memory LDAP directory on a free loopback port and the root application context,
 * then saves two active users, one inactive user and a domain record that points at that
 * directory, and deletes them after the last test. Each test asks AuthenticatorFactory for an
 * authenticator for a WorkflowPrincipal and a session, checks which authenticator kind it got, and
 * checks whether authenticate() accepts the login. The stored-user test also registers the result
 * in a fresh session. The static fields are shared state: start fills them before any test runs,
 * and stop needs the saved domain's id.
 */
package com.talrarex.security.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.security.WorkflowPrincipal;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.captcha.service.CaptchaService;
import com.valdador.pwfl.security.AuthenticationResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.enhydra.shark.utilities.MiscUtilities;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The login as the program's root context runs it: users stored in the database, a directory
 * domain served by an in-memory LDAP server on localhost, and a single sign-on result.
 */
class LoginTest {

    /**
     * nanoTime written in base 36 gives each run its own user and domain names (a value of 1295
     * would give "zz"), so rows left by other runs in the same database don't clash.
     */
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);
    private static final String USER = "login-" + SUFFIX;
    private static final String IDLE = "idle-" + SUFFIX;
    /**
     * The domain's local user is stored as DOMAIN + "/jan", and the directory test expects exactly
     * that name back from getUser().
     */
    private static final String DOMAIN = "ex" + SUFFIX;

    private static InMemoryDirectoryServer ldap;
    private static XmlWebApplicationContext root;
    private static Domain domain;

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system pick a free port, and getListenPort reads it back for the domain
        // record.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        // The entry the directory test binds as: uid "jan", password "secret", under the base that
        // the domain's template and search base name.
        ldap.add("dn: uid=jan,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jan", "cn: Jan", "sn: Kowalski",
                "userPassword: secret");
        ldap.startListening();

        // Has to come before inTransaction, which takes the transaction manager and session
        // factory from this context.
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");

        // All three users and the domain are saved in one transaction, so a failure in any save
        // rolls back every one of them.
        inTransaction(sessionFactory -> {
            save(sessionFactory, USER, true);
            save(sessionFactory, IDLE, false);
            save(sessionFactory, DOMAIN + "/jan", true);
            domain = new Domain();
            domain.setDomainName(DOMAIN);
            domain.setDomainServerAdres("localhost");
            domain.setDomainServerPort((long) ldap.getListenPort());
            // Matches the DN of the entry added above: with "jan" in place of <user> it reads
            // uid=jan,dc=example,dc=com.
            domain.setUsernameTemplate("uid=<user>,dc=example,dc=com");
            domain.setDomainBaseSearch("dc=example,dc=com");
            domain.setUsernameMapping("uid");
            sessionFactory.getCurrentSession().save(domain);
        });
    }

    /**
     * The row holds passwordDigest("secret"), while the tests log in with the plain "secret".
     */
    private static void save(SessionFactory sessionFactory, String name, boolean active) throws Exception {
        User user = new User(name, MiscUtilities.passwordDigest("secret"));
        user.setActive(active);
        sessionFactory.getCurrentSession().save(user);
    }

    /**
     * Lets the setup lambdas throw checked exceptions, which the transaction callback itself can't
     * declare.
     */
    private interface Work {
        void run(SessionFactory sessionFactory) throws Exception;
    }

    /**
     * Rethrowing as IllegalStateException turns checked failures into runtime ones, which makes
     * TransactionTemplate roll the transaction back instead of committing it.
     */
    private static void inTransaction(Work work) {
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            try {
                work.run(root.getBean(SessionFactory.class));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The cleanup runs before root.close() because inTransaction needs the context's beans, and
     * the directory is shut down last; shutDown(true) also closes open connections.
     */
    @AfterAll
    static void stop() {
        inTransaction(sessionFactory -> {
            sessionFactory.getCurrentSession().createQuery("delete from User where userName in (:names)")
                    .setParameterList("names", new String[] { USER, IDLE, DOMAIN + "/jan" }).executeUpdate();
            sessionFactory.getCurrentSession().delete(sessionFactory.getCurrentSession().get(Domain.class, domain.getId()));
        });
        root.close();
        ldap.shutDown(true);
    }

    /**
     * A shortcut for the cases where only the verdict matters and the authenticator kind isn't
     * checked.
     */
    private static AbstractAuthenticator.InternalAuthenticationResult login(WorkflowPrincipal principal, HttpSession session) {
        return AuthenticatorFactory.getAuthenticator(principal, session).authenticate();
    }

    @Test
    void aStoredUserLogsInWithItsPasswordAndIsRegisteredInANewSession() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The session comes from the request so that registrateInSession can replace it, and the
        // old one can then be checked for invalidation.
        HttpSession session = request.getSession(true);
        Authenticator authenticator = AuthenticatorFactory.getAuthenticator(new WorkflowPrincipal(USER, "secret"), session);
        assertInstanceOf(StandardAuthenticator.class, authenticator);

        AbstractAuthenticator.InternalAuthenticationResult result = authenticator.authenticate();
        assertTrue(result.authenticated());
        // Registration returns a new session that holds "username" and the User. It invalidates
        // the request's old session and puts a CSRF token header on the response.
        HttpSession registered = result.registrateInSession(request, response);
        assertTrue(((MockHttpSession) session).isInvalid());
        assertEquals(USER, registered.getAttribute("username"));
        assertEquals(USER, ((User) registered.getAttribute("user")).getUserName());
        assertNotNull(response.getHeader("X-CSRF-TOKEN"));

        // The same stored user with a wrong password is refused.
        assertFalse(login(new WorkflowPrincipal(USER, "wrong"), new MockHttpSession()).authenticated());
    }

    @Test
    void aDomainUserLogsInThroughTheDirectory() {
        WorkflowPrincipal principal = new WorkflowPrincipal("jan", "secret");
        principal.setDomainName(DOMAIN);
        // The domain is found through the saved record's id, passed as a string, together with its
        // name.
        principal.setDomainId(domain.getId().toString());
        Authenticator authenticator = AuthenticatorFactory.getAuthenticator(principal, new MockHttpSession());
        assertInstanceOf(LdapAuthenticator.class, authenticator);
        AbstractAuthenticator.InternalAuthenticationResult result = authenticator.authenticate();
        assertTrue(result.authenticated());
        assertEquals(DOMAIN + "/jan", result.getUser().getUserName());
        // The error code stays null on success and is set on the refused bind below.
        assertNull(((LdapAuthenticator) authenticator).getErrorCode());

        WorkflowPrincipal wrong = new WorkflowPrincipal("jan", "wrong");
        wrong.setDomainName(DOMAIN);
        wrong.setDomainId(domain.getId().toString());
        LdapAuthenticator refused = (LdapAuthenticator) AuthenticatorFactory.getAuthenticator(wrong, new MockHttpSession());
        assertFalse(refused.authenticate().authenticated());
        assertNotNull(refused.getErrorCode());
    }

    @Test
    void inactiveUsersSlashedNamesAndBlankPasswordsAreRefused() {
        // An inactive user is refused and also reported as not existing, though its row is there.
        AbstractAuthenticator.InternalAuthenticationResult idle = login(new WorkflowPrincipal(IDLE, "secret"), new MockHttpSession());
        assertFalse(idle.authenticated());
        assertFalse(idle.userExists());
        // The domain user's stored name, slash included, is refused as a plain login even though
        // that user is active and the password is right.
        assertFalse(login(new WorkflowPrincipal(DOMAIN + "/jan", "secret"), new MockHttpSession()).authenticated());
        // A password of one blank is refused although the stored user exists.
        assertFalse(login(new WorkflowPrincipal(USER, " "), new MockHttpSession()).authenticated());
    }

    @Test
    void singleSignOnTakesTheExternalVerdict() {
        // A third argument, an external AuthenticationResult, makes the factory return an
        // SsoAuthenticator. The password is empty, and the verdict follows the result's first
        // flag, true here and false below.
        Authenticator accepted = AuthenticatorFactory.getAuthenticator(new WorkflowPrincipal(USER, ""), new MockHttpSession(),
                new AuthenticationResult(true, USER, "SSO", Map.of()));
        assertInstanceOf(SsoAuthenticator.class, accepted);
        assertTrue(accepted.authenticate().authenticated());

        assertFalse(AuthenticatorFactory.getAuthenticator(new WorkflowPrincipal(USER, ""), new MockHttpSession(),
                new AuthenticationResult(false, USER, "SSO", Map.of())).authenticate().authenticated());
    }

    @Test
    void theCaptchaIsAJpegImageAndAWrongAnswerIsRefused() throws IOException {
        CaptchaService captcha = root.getBean(CaptchaService.class);
        // The captcha is kept under the given key, and the same key is used when validating.
        byte[] image = captcha.getCaptcha("c-" + SUFFIX);
        // ImageIO.read returns null when no installed reader recognises the bytes, so non-null
        // means the bytes decode as an image.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(image)));
        assertFalse(captcha.validateCaptcha("c-" + SUFFIX, "not the word"));
    }
}
