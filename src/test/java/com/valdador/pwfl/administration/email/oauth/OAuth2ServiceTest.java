/*
 * Runs the OAuth 2 services for mail servers in a small Spring context, against a JDK HttpServer
 * on the loopback address that plays the token endpoint. The endpoint records each request body
 * and raw query in two shared lists. It answers each request with a newly numbered access token
 * valid for 3600 seconds, but refuses with invalid_grant any body carrying the revoked refresh
 * token. Each test makes its own client through the client helper and calls the service inside
 * transactions. It then reads the last recorded request to see what was sent, and whether it went
 * in the body or the query.
 */
package com.valdador.pwfl.administration.email.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.email.configuration.EmailAuthenticationMethod;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationDaoImpl;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationServiceImpl;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2AuthenticationMethod;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2ClientDaoImpl;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2ClientService;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2ClientServiceImpl;
import com.valdador.pwfl.administration.email.oauth.connection.ConnectionRefreshException;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2ConnectionDaoImpl;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2ConnectionService;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2ConnectionServiceImpl;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The mail servers' OAuth 2 connections, against a token endpoint on this machine.
 */
class OAuth2ServiceTest {

    private static AnnotationConfigApplicationContext context;

    private static HttpServer tokenEndpoint;

    /**
     * Bodies of the requests in arrival order. The handler writes from the server's thread while
     * the test thread reads, hence the copy-on-write list. Tests read only the last entry, so they
     * expect no other request to land between the call and the check.
     */
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    /** The query strings of the same requests: no secret or refresh token may stand there. */
    private static final List<String> QUERIES = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; the client helper reads it back through
        // getAddress to build the token URL.
        tokenEndpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tokenEndpoint.createContext("/token", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            REQUESTS.add(body);
            // getRawQuery returns null when the URL has no query, and String.valueOf turns that
            // into the text null, so the later contains checks never meet a null.
            QUERIES.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
            // Only a body holding refresh_token=revoked is refused; every other request gets a
            // token.
            boolean refused = body.contains("refresh_token=revoked");
            // The token number is the list size just after this request was added: the first
            // request gets token-1, the next token-2. Two successive calls therefore always get
            // different tokens, which the renewal check relies on.
            byte[] answer = (refused ? "{\"error\":\"invalid_grant\"}"
                    : "{\"access_token\":\"token-" + REQUESTS.size() + "\",\"expires_in\":3600,\"scope\":\"mail\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // A refusal goes out with status 400 so the service sees a failed grant; the length
            // passed is the byte count of the answer written next.
            exchange.sendResponseHeaders(refused ? 400 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        tokenEndpoint.start();
        // Only these beans are registered, so the OAuth, client, connection and mail configuration
        // services run with their own DAOs and nothing else from the program.
        context = AdministrationTestContext.start(MessageHelperBean.class, OAuth2ServiceImpl.class, OAuth2ClientDaoImpl.class,
                OAuth2ClientServiceImpl.class, OAuth2ConnectionDaoImpl.class, OAuth2ConnectionServiceImpl.class,
                EmailConfigurationDaoImpl.class, EmailConfigurationServiceImpl.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        // stop(0) shuts the endpoint down without waiting for open exchanges.
        tokenEndpoint.stop(0);
    }

    /** The services run in the transactions of their callers. */
    private static <T> T inTransaction(java.util.function.Supplier<T> work) {
        // Runs the work in a TransactionTemplate from the shared context and returns whatever the
        // work returns; the status argument is ignored.
        return AdministrationTestContext.transaction(context).execute(status -> work.get());
    }

    /**
     * The random name keeps clients from clashing across tests and runs. The secret is stored as
     * TextCipher.encrypt of secret, while the endpoint is expected to receive the plain text. PKCE
     * is switched on.
     */
    private static OAuth2Client client(OAuth2AuthenticationMethod method) {
        OAuth2Client client = new OAuth2Client();
        client.setName("client-" + UUID.randomUUID());
        client.setAuthenticationMethod(method);
        client.setClientId("app");
        client.setClientSecret(TextCipher.encrypt("secret"));
        client.setTokenUrl("http://127.0.0.1:" + tokenEndpoint.getAddress().getPort() + "/token");
        client.setScope("mail");
        client.setPkce(true);
        inTransaction(() -> context.getBean(OAuth2ClientService.class).save(client));
        return client;
    }

    @Test
    void aClientsCredentialsGiveAConnectionThatIsRenewedWhenItExpiresAndAMailServerUsesIt() {
        OAuth2Service service = context.getBean(OAuth2Service.class);
        long before = System.currentTimeMillis();
        OAuth2Client client = client(OAuth2AuthenticationMethod.CLIENT_CREDENTIALS);
        // For a client-credentials client, addNewConnection asks the endpoint for a token at once.
        // The plain secret must be in the form body, and the query must not hold it.
        OAuth2Connection connection = inTransaction(() -> service.addNewConnection(client));
        assertTrue(REQUESTS.get(REQUESTS.size() - 1).contains("client_secret=secret"));
        assertFalse(QUERIES.get(QUERIES.size() - 1).contains("secret"));
        // The endpoint answers expires_in 3600, so the expiry must be at least the start time plus
        // 3 600 000 ms.
        assertTrue(connection.getExpires() >= before + 3_600_000L);

        String token = connection.getAccessToken();
        // While the connection has not expired, getActiveConnection hands back the same access
        // token.
        assertEquals(token, inTransaction(() -> service.getActiveConnection(connection)).getAccessToken());
        // Setting the expiry to now makes the connection count as expired, so the next
        // getActiveConnection fetches a token; since the endpoint numbers its tokens, the new one
        // differs.
        connection.setExpires(System.currentTimeMillis());
        assertTrue(!token.equals(inTransaction(() -> service.getActiveConnection(connection)).getAccessToken()));

        EmailConfiguration configuration = new EmailConfiguration();
        configuration.setName("mail");
        configuration.setEmail("system@example.com");
        configuration.setSmtpMailServer("127.0.0.1");
        configuration.setSmtpPortNumber(25);
        configuration.setEmailAuthenticationMethod(EmailAuthenticationMethod.OAUTH);
        EmailConfigurationService configurations = context.getBean(EmailConfigurationService.class);
        // A configuration using OAUTH with no connection set is refused with
        // EmptyPropertyException.
        assertThrows(EmptyPropertyException.class, () -> configurations.save(configuration));
        configuration.setOauth2Connection(connection);
        configuration.setDefaultConfiguration(true);
        configurations.save(configuration);
        assertTrue(inTransaction(() -> context.getBean(OAuth2ConnectionService.class).isConnectionInUse(connection)));
        // The client is read back by id with its connections, so hasConnectionInUse can see the
        // one the saved configuration now uses.
        assertTrue(inTransaction(() -> context.getBean(OAuth2ConnectionService.class).hasConnectionInUse(
                context.getBean(OAuth2ClientService.class).get(client.getId(), "connections"))));
    }

    @Test
    void aCodeNeedsItsVerifierAndARefusedRenewalFails() {
        OAuth2Service service = context.getBean(OAuth2Service.class);
        OAuth2Client client = client(OAuth2AuthenticationMethod.AUTHORIZATION_CODE);
        // A verifier made of one space is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.exchangeCode(client, "code", "http://localhost/back", " "));
        // Unlike a client-credentials client, an authorization-code client cannot get a connection
        // through addNewConnection.
        assertThrows(IllegalArgumentException.class, () -> service.addNewConnection(client));
        // With a real verifier the exchange succeeds, and the scope comes from the endpoint's
        // answer, which is mail.
        assertEquals("mail", service.exchangeCode(client, "code", "http://localhost/back", "verifier").getScope());
        assertTrue(REQUESTS.get(REQUESTS.size() - 1).contains("code_verifier=verifier"));
        // An expiry of 0 makes this saved connection expired at once, so getActiveConnection must
        // renew it with its refresh token.
        OAuth2Connection renewed = OAuth2Connection.builder().clientId(client.getId()).refreshToken("valid").expires(0L).build();
        inTransaction(() -> context.getBean(OAuth2ConnectionService.class).save(renewed));
        inTransaction(() -> service.getActiveConnection(renewed));
        assertTrue(REQUESTS.get(REQUESTS.size() - 1).contains("refresh_token=valid"));
        assertFalse(QUERIES.get(QUERIES.size() - 1).contains("refresh_token=valid"));
        // The endpoint's answer holds no refresh_token, so the connection keeps the one it had.
        assertEquals("valid", renewed.getRefreshToken());

        // This connection carries the revoked token, so the endpoint answers 400 invalid_grant,
        // and that must come out of refreshConnection as ConnectionRefreshException.
        OAuth2Connection connection = OAuth2Connection.builder().clientId(client.getId()).refreshToken("revoked").expires(0L).build();
        // inTransaction takes a Supplier, so the void call is wrapped and returns null.
        assertThrows(ConnectionRefreshException.class, () -> inTransaction(() -> {
            service.refreshConnection(connection);
            return null;
        }));
    }
}
