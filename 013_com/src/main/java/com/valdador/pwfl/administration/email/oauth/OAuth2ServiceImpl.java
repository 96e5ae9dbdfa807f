/*
 * Connects mail accounts to OAuth2 providers, stores their tokens and keeps those tokens current.
 * For authorization-code clients, the caller passes the code (and PKCE verifier) from the
 * provider's redirect to createNewConnection or updateConnection; each exchanges the code at the
 * token endpoint and saves the result through OAuth2ConnectionService. For client-credentials
 * clients, addNewConnection fetches a token directly. getActiveConnection and refreshConnection
 * renew tokens close to expiry, choosing the grant by the client's authentication method, and
 * every stored expiry is an absolute epoch time in milliseconds.
 */
package com.valdador.pwfl.administration.email.oauth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2AuthenticationMethod;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2ClientService;
import com.valdador.pwfl.administration.email.oauth.connection.ConnectionRefreshException;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2ConnectionService;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Provides(OAuth2Service.class)
public class OAuth2ServiceImpl implements OAuth2Service {

    private static final Logger log = LoggerFactory.getLogger(OAuth2ServiceImpl.class);

    @Autowired
    private OAuth2ClientService oAuth2ClientService;
    @Autowired
    private OAuth2ConnectionService oAuth2ConnectionService;

    /**
     * Milliseconds; init applies it only to establishing the HTTP connection.
     */
    private static final int TIMEOUT = 60_000;
    /**
     * Built once in init and shared by every token request in this bean.
     */
    private RestTemplate restTemplate;

    /**
     * Runs after field injection, so restTemplate is set before any public method can post to a
     * token endpoint.
     */
    @PostConstruct
    private void init() {

        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setConnectTimeout(TIMEOUT);
        restTemplate = new RestTemplate(httpRequestFactory);
    }

    /**
     * The code is exchanged before the duplicate check, so a name already used by this client
     * fails with IllegalArgumentException only after the provider has answered. Names are compared
     * against stored emails with exact, case-sensitive equals.
     */
    @Override
    @Transactional
    public OAuth2Connection createNewConnection(String clientName, String connectionName, String code, String codeVerifier) {

        OAuth2Client client = getClient(clientName);
        String redirectUrl = getRedirectUrl(client);
        OAuth2Response response = exchangeCode(client, code, redirectUrl, codeVerifier);

        boolean connectionExist = client.getConnections().stream().anyMatch(c -> c.getEmail().equals(connectionName));
        if (connectionExist) {
            throw new IllegalArgumentException("Polaczenie_o_podanej_nazwie_juz_istnieje");
        }

        OAuth2Connection connection = OAuth2Connection.builder()
                .email(connectionName)
                .clientId(client.getId())
                .accessToken(response.getAccess_token())
                .refreshToken(response.getRefresh_token())
                .scope(response.getScope())
                .expires(response.getExpires_in())
                .build();
        oAuth2ConnectionService.save(connection);
        return connection;
    }

    /**
     * Replaces every token field with the values from a fresh code exchange, including setting the
     * refresh token straight from the response, whereas the refresh path keeps the old refresh
     * token when none is returned. Fails with "Connection not found" when the client has no
     * connection under that name.
     */
    @Override
    @Transactional
    public OAuth2Connection updateConnection(String clientName, String connectionName, String code, String codeVerifier) {
        OAuth2Client client = getClient(clientName);
        String redirectUrl = getRedirectUrl(client);
        OAuth2Response response = exchangeCode(client, code, redirectUrl, codeVerifier);

        OAuth2Connection connection = getConnection(client.getId(), connectionName);
        connection.setAccessToken(response.getAccess_token());
        connection.setRefreshToken(response.getRefresh_token());
        connection.setScope(response.getScope());
        connection.setExpires(response.getExpires_in());
        oAuth2ConnectionService.update(connection);
        return connection;
    }

    private OAuth2Client getClient(String name) {
        OAuth2Client client = oAuth2ClientService.findByName(name)
                .orElseThrow(() -> new RuntimeException("Client not found"));
        return client;
    }

    private OAuth2Connection getConnection(Long clientId, String name) {
        OAuth2Connection connection = oAuth2ConnectionService.findByClientIdAndConnectionName(clientId, name)
                .orElseThrow(() -> new RuntimeException("Connection not found"));
        return connection;
    }

    private String getRedirectUrl(OAuth2Client client) {
        if (StringUtils.isNotBlank(client.getRedirectUrl())) {
            return client.getRedirectUrl();
        }
        return ServletUriComponentsBuilder
                .fromCurrentContextPath()
                .path("/api/oauth/redirect").build().toUriString();

    }

    /**
     * Only AUTHORIZATION_CODE clients are accepted. The redirect_uri sent here must match the one
     * used when the user was sent to the provider, which is why both public callers derive it
     * through getRedirectUrl.
     */
    public OAuth2Response exchangeCode(OAuth2Client oAuth2Client, String code, String redirectUrl, @Nullable String codeVerifier) {
        if (oAuth2Client.getAuthenticationMethod() != OAuth2AuthenticationMethod.AUTHORIZATION_CODE) {
            throw new IllegalArgumentException("Wrong client authentication method");
        }
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            // Authorization-code flows send the client credentials as HTTP Basic. The
            // client-credentials flow sends them in the form body instead.
            httpHeaders.add(HttpHeaders.AUTHORIZATION, getBasicAuthHeader(oAuth2Client));

            MultiValueMap<String, String> parametersMap = new LinkedMultiValueMap<>();
            parametersMap.add("grant_type", "authorization_code");
            parametersMap.add("code", code);
            parametersMap.add("redirect_uri", redirectUrl);
            parametersMap.add("scope", oAuth2Client.getScope());
            // For PKCE clients a blank verifier is rejected before any request is made.
            if (oAuth2Client.isPkce()) {
                if (StringUtils.isBlank(codeVerifier)) {
                    throw new IllegalArgumentException("codeVerifier is required for PKCE");
                }
                parametersMap.add("code_verifier", codeVerifier);
            }
            HttpEntity<?> httpEntity = new HttpEntity<>(parametersMap, httpHeaders);

            ResponseEntity<OAuth2Response> response = restTemplate.postForEntity(oAuth2Client.getTokenUrl(), httpEntity, OAuth2Response.class);
            OAuth2Response oauth2Response = response.getBody();
            // The response's expires_in, a lifetime in seconds, is overwritten in place with an
            // absolute epoch-millis time, so callers store it as-is without converting it again.
            oauth2Response.setExpires_in(expiresToEpoch(oauth2Response.getExpires_in()));
            return oauth2Response;
        } catch (HttpClientErrorException e) {
            log.error(e.getResponseBodyAsString());
            throw e;
        }
    }

    /**
     * Client errors are logged with the provider's response body, then wrapped; every other
     * exception, including a null expiry failing on unboxing, is wrapped as well. An
     * authentication method matching neither branch leaves the connection unchanged.
     */
    public void refreshConnection(OAuth2Connection connection) throws ConnectionRefreshException {
        try {
            OAuth2Client client = oAuth2ClientService.get(connection.getClientId());
            if (client.getAuthenticationMethod().equals(OAuth2AuthenticationMethod.AUTHORIZATION_CODE)) {
                refreshAuthorizationCodeConnection(connection, client);
            } else if (client.getAuthenticationMethod().equals(OAuth2AuthenticationMethod.CLIENT_CREDENTIALS)) {
                refreshClientCredentialsConnection(connection, client);
            }
        } catch (HttpClientErrorException e) {
            log.error(e.getResponseBodyAsString());
            throw new ConnectionRefreshException(e);
        } catch (Exception e) {
            throw new ConnectionRefreshException(e);
        }
    }

    /**
     * Sends the stored scope back with the refresh grant, then saves the scope the provider
     * returns.
     */
    private void refreshAuthorizationCodeConnection(OAuth2Connection connection, OAuth2Client oAuth2Client) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        httpHeaders.add(HttpHeaders.AUTHORIZATION, getBasicAuthHeader(oAuth2Client));

        MultiValueMap<String, String> parametersMap = new LinkedMultiValueMap<>();
        parametersMap.add("grant_type", "refresh_token");
        parametersMap.add("refresh_token", connection.getRefreshToken());
        parametersMap.add("scope", connection.getScope());
        HttpEntity<?> httpEntity = new HttpEntity<>(parametersMap, httpHeaders);
        ResponseEntity<OAuth2Response> response = restTemplate.postForEntity(oAuth2Client.getTokenUrl(), httpEntity, OAuth2Response.class);
        OAuth2Response oAuth2Response = response.getBody();

        connection.setAccessToken(oAuth2Response.getAccess_token());
        // Providers may omit a new refresh token, so the stored one is kept unless a replacement
        // arrives.
        if (oAuth2Response.getRefresh_token() != null) {
            connection.setRefreshToken(oAuth2Response.getRefresh_token());
        }
        connection.setExpires(expiresToEpoch(oAuth2Response.getExpires_in()));
        connection.setScope(oAuth2Response.getScope());
        oAuth2ConnectionService.update(connection);
    }

    /**
     * Client-credentials tokens are simply requested again; there is no refresh token to use.
     */
    private void refreshClientCredentialsConnection(OAuth2Connection connection, OAuth2Client client) {
        OAuth2Response response = getTokenFromClientCredentials(client);
        connection.setAccessToken(response.getAccess_token());
        connection.setExpires(expiresToEpoch(response.getExpires_in()));
        oAuth2ConnectionService.update(connection);
    }

    /**
     * Builds a connection with no email and no refresh token, so it is not found by the name-based
     * lookups used elsewhere in this class.
     */
    public OAuth2Connection addNewConnection(OAuth2Client client) {
        if (client.getAuthenticationMethod() != OAuth2AuthenticationMethod.CLIENT_CREDENTIALS) {
            throw new IllegalArgumentException("Wrong client authentication method");
        }
        OAuth2Response oAuth2Response = getTokenFromClientCredentials(client);
        OAuth2Connection oAuth2Connection = OAuth2Connection.builder()
                .accessToken(oAuth2Response.getAccess_token())
                .expires(expiresToEpoch(oAuth2Response.getExpires_in()))
                .clientId(client.getId())
                .build();
        oAuth2ConnectionService.save(oAuth2Connection);
        return oAuth2Connection;
    }

    /**
     * Uses a 10-second margin, so a token that still has some seconds left but fewer than ten is
     * refreshed before it is handed out.
     */
    public OAuth2Connection getActiveConnection(OAuth2Connection connection) {
        return getActiveConnection(connection, Duration.ofSeconds(10).toMillis());
    }

    /**
     * Refreshes when the remaining time falls below threshold milliseconds. For example, if the
     * token expires 5000 ms from now and the threshold is 10000, then 5000 < 10000 and a refresh
     * happens. The same object is updated in place and returned.
     */
    public OAuth2Connection getActiveConnection(OAuth2Connection connection, Long threshold) {
        if (connection.getExpires() - System.currentTimeMillis() < threshold) {
            refreshConnection(connection);
        }
        return connection;
    }

    /**
     * A missing refresh token counts as expired.
     */
    @Override
    @Transactional
    public boolean isRefreshTokenExpired(String clientName, String connectionName) {
        OAuth2Client client = getClient(clientName);
        OAuth2Connection connection = getConnection(client.getId(), connectionName);
        String refreshToken = connection.getRefreshToken();
        if (refreshToken == null) return true;
        // A refresh token in JWT form carries its expiry in the "exp" claim; any other form counts as not expired
        try {
            String[] parts = refreshToken.split("\\.");
            // A token with no dot cannot be a JWT, so it is treated as still valid.
            if (parts.length < 2) return false;

            byte[] decoded = Base64.getUrlDecoder().decode(normalizeBase64Url(parts[1]));
            String json = new String(decoded, StandardCharsets.UTF_8);

            Map<String, Object> payload = new ObjectMapper().readValue(json, Map.class);

            Object expObj = payload.get("exp");
            if (expObj == null) return false;

            // exp holds seconds since the epoch; for example, exp=100 becomes 100000 ms, which is
            // far in the past, so the method returns true.
            long expSeconds = Long.parseLong(String.valueOf(expObj));
            long expMillis = expSeconds * 1000L;

            return expMillis <= System.currentTimeMillis();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Pads to a multiple of four characters. Length 22 gives (4 - 2) % 4 = 2, so "==" is added;
     * length 24 gives (4 - 0) % 4 = 0, so nothing is added.
     */
    private String normalizeBase64Url(String base64url) {
        int padding = (4 - (base64url.length() % 4)) % 4;
        return base64url + "=".repeat(padding);
    }

    /**
     * Returns the raw response, with expires_in still in seconds; callers convert it through
     * expiresToEpoch.
     */
    private OAuth2Response getTokenFromClientCredentials(OAuth2Client client) {
        try {
            MultiValueMap<String, String> parametersMap = new LinkedMultiValueMap<>();
            parametersMap.add("grant_type", "client_credentials");
            parametersMap.add("client_id", client.getClientId());
            parametersMap.add("client_secret", client.getDecryptedClientSecret());
            parametersMap.add("scope", client.getScope());
            // Empty headers leave the form content type to RestTemplate's converter, which picks
            // it from the map body.
            HttpEntity<?> httpEntity = new HttpEntity<>(parametersMap, new HttpHeaders());
            ResponseEntity<OAuth2Response> response = restTemplate.postForEntity(getTokenUrlForClientCredentials(client), httpEntity, OAuth2Response.class);
            return response.getBody();
        } catch (HttpClientErrorException e) {
            log.error(e.getResponseBodyAsString());
            throw e;
        }
    }

    /**
     * The token URL must be an absolute http(s) URL for fromHttpUrl. The grant type, client id and
     * scope go into the query string as well as the form body.
     */
    private URI getTokenUrlForClientCredentials(OAuth2Client oAuth2Client) {
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromHttpUrl(oAuth2Client.getTokenUrl());
        uriComponentsBuilder.queryParam("grant_type", "client_credentials");
        uriComponentsBuilder.queryParam("client_id", oAuth2Client.getClientId());
        uriComponentsBuilder.queryParam("scope", oAuth2Client.getScope());
        return uriComponentsBuilder.build().toUri();
    }

    /**
     * Joins id and secret with a colon and Base64-encodes the UTF-8 bytes. For example, id "a" and
     * secret "b" give "a:b", which encodes to "Basic YTpi".
     */
    private String getBasicAuthHeader(OAuth2Client oAuth2Client) {
        String auth = String.format("%s:%s", oAuth2Client.getClientId(), oAuth2Client.getDecryptedClientSecret());
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
        return "Basic " + encodedAuth;
    }

    /**
     * Turns a lifetime in seconds into an absolute epoch-millis time: 3600 becomes now +
     * 3,600,000. A null input fails on unboxing.
     */
    private Long expiresToEpoch(Long expires) {
        return System.currentTimeMillis() + (expires * 1000);
    }
}
