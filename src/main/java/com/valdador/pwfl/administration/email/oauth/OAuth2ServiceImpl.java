/*
 * Talks to OAuth2 token endpoints through a RestTemplate built at startup, serving clients of two
 * kinds. Authorization-code clients get their first token through exchangeCode and are later
 * refreshed with the refresh_token grant. Client-credentials clients get a fresh token from their
 * id and secret both when a connection is created and when it is refreshed. Token lifetimes in
 * seconds are turned into absolute epoch-millisecond expiry times. getActiveConnection refreshes a
 * stored connection when its expiry falls within a threshold, and refreshed tokens are persisted
 * through OAuth2ConnectionService.
 */
package com.valdador.pwfl.administration.email.oauth;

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

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Provides(OAuth2Service.class)
@Slf4j
public class OAuth2ServiceImpl implements OAuth2Service {

	/**
	 * 60 * 1000 = 60000 ms. It is applied only as the connect timeout; no read timeout is set
	 * here.
	 */
	private static final int TIMEOUT = 60 * 1000;

	@Autowired
	OAuth2ClientService oAuth2ClientService;

	@Autowired
	OAuth2ConnectionService oAuth2ConnectionService;

	private RestTemplate restTemplate;

	@PostConstruct
	private void init() {
		// The RestTemplate is built after dependency injection, on the Apache HttpComponents
		// request factory, so the timeout can be configured.
		HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
		httpRequestFactory.setConnectTimeout(TIMEOUT);
		restTemplate = new RestTemplate(httpRequestFactory);
	}

	@Override
	public OAuth2Response exchangeCode(OAuth2Client oAuth2Client, String code, String redirectUrl, @Nullable String codeVerifier) {
		// Only authorization-code clients can exchange a code; client-credentials clients use
		// addNewConnection instead.
		if (oAuth2Client.getAuthenticationMethod() != OAuth2AuthenticationMethod.AUTHORIZATION_CODE) {
			throw new IllegalArgumentException("Wrong client authentication method");
		}

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		// The client id and secret travel as HTTP Basic credentials for this grant.
		httpHeaders.add(HttpHeaders.AUTHORIZATION, getBasicAuthHeader(oAuth2Client));

		MultiValueMap<String, String> parametersMap= new LinkedMultiValueMap<>();
		parametersMap.add("grant_type", "authorization_code");
		parametersMap.add("code", code);
		parametersMap.add("redirect_uri", redirectUrl);
		parametersMap.add("scope", oAuth2Client.getScope());
		// The verifier is mandatory when the client is flagged for PKCE. Otherwise it is not sent,
		// even if one was given.
		if (oAuth2Client.isPkce()) {
			if (StringUtils.isBlank(codeVerifier)) {
				throw new IllegalArgumentException("codeVerifier is required for PKCE");
			}
			parametersMap.add("code_verifier", codeVerifier);
		}

		HttpEntity<?> httpEntity = new HttpEntity<>(parametersMap, httpHeaders);

		ResponseEntity<OAuth2Response> response = restTemplate.postForEntity(oAuth2Client.getTokenUrl(), httpEntity,
				OAuth2Response.class);

		OAuth2Response oauth2Response = response.getBody();
		// expires_in is overwritten in place, so callers receive an absolute expiry timestamp
		// rather than a lifetime.
		oauth2Response.setExpires_in(expiresToEpoch(oauth2Response.getExpires_in()));
		return oauth2Response;
	}

	@Override
	public void refreshConnection(OAuth2Connection connection) throws ConnectionRefreshException {
		try {
			OAuth2Client client = this.oAuth2ClientService.get(connection.getClientId());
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
	 * Uses the refresh_token grant with HTTP Basic client credentials, then mutates the connection
	 * and persists it.
	 */
	private void refreshAuthorizationCodeConnection(OAuth2Connection connection, OAuth2Client oAuth2Client) {
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.add(HttpHeaders.AUTHORIZATION, getBasicAuthHeader(oAuth2Client));

		MultiValueMap<String, String> parametersMap= new LinkedMultiValueMap<>();
		parametersMap.add("grant_type", "refresh_token");
		parametersMap.add("refresh_token", connection.getRefreshToken());
		// The body carries the connection's own scope, while the URL built by getRefreshTokenUrl
		// carries the client's scope.
		parametersMap.add("scope", connection.getScope());

		HttpEntity<?> httpEntity = new HttpEntity<>(parametersMap, httpHeaders);

		ResponseEntity<OAuth2Response> response = restTemplate.postForEntity(getRefreshTokenUrl(oAuth2Client, connection), httpEntity,
				OAuth2Response.class);
		OAuth2Response oAuth2Response = response.getBody();

		connection.setAccessToken(oAuth2Response.getAccess_token());
		// If the server issues no new refresh token, the old one is kept for the next refresh.
		if (oAuth2Response.getRefresh_token() != null) {
			connection.setRefreshToken(oAuth2Response.getRefresh_token());
		}
		connection.setExpires(expiresToEpoch(oAuth2Response.getExpires_in()));
		// The scope is replaced by whatever the response returns.
		connection.setScope(oAuth2Response.getScope());

		this.oAuth2ConnectionService.update(connection);
	}

	/**
	 * Client-credentials connections have no refresh token, so a whole new token is requested.
	 * Only the access token and expiry change.
	 */
	private void refreshClientCredentialsConnection(OAuth2Connection connection, OAuth2Client client) {
		OAuth2Response response = getTokenFromClientCredentials(client);
		connection.setAccessToken(response.getAccess_token());
		connection.setExpires(expiresToEpoch(response.getExpires_in()));
		this.oAuth2ConnectionService.update(connection);
	}

	@Override
	public OAuth2Connection addNewConnection(OAuth2Client client) {
		// Only client-credentials clients can create a connection without user interaction.
		if (client.getAuthenticationMethod() != OAuth2AuthenticationMethod.CLIENT_CREDENTIALS) {
			throw new IllegalArgumentException("Wrong client authentication method");
		}

		OAuth2Response oAuth2Response = getTokenFromClientCredentials(client);

		// clientId is set from the client's entity id, not from its OAuth client_id string.
		OAuth2Connection oAuth2Connection = OAuth2Connection.builder()
				.accessToken(oAuth2Response.getAccess_token())
				.expires(expiresToEpoch(oAuth2Response.getExpires_in()))
				.clientId(client.getId())
				.build();

		this.oAuth2ConnectionService.save(oAuth2Connection);
		return oAuth2Connection;
	}

	@Override
	public OAuth2Connection getActiveConnection(OAuth2Connection connection) {
		// The default threshold is Duration.ofSeconds(10), i.e. 10000 ms.
		return getActiveConnection(connection, Duration.ofSeconds(10).toMillis());
	}

	@Override
	public OAuth2Connection getActiveConnection(OAuth2Connection connection, Long threshold) {
		// Example: with expires = now + 5000 and a threshold of 10000, 5000 < 10000, so it
		// refreshes. An already expired connection gives a negative difference and is refreshed
		// too. The same instance is returned, mutated in place.
		if(connection.getExpires() - System.currentTimeMillis() < threshold) {
			refreshConnection(connection);
		}
		return connection;
	}

	private OAuth2Response getTokenFromClientCredentials(OAuth2Client client) {
		try {

			MultiValueMap<String, String> parametersMap= new LinkedMultiValueMap<>();
			parametersMap.add("grant_type", "client_credentials");
			parametersMap.add("client_id", client.getClientId());
			parametersMap.add("client_secret", client.getDecryptedClientSecret());
			parametersMap.add("scope", client.getScope());

			// No Authorization header is sent here. The client id and secret travel as form fields
			// instead; the id also as a query parameter.
			HttpEntity<?> httpEntity = new HttpEntity<>(parametersMap, new HttpHeaders());
			ResponseEntity<OAuth2Response> response = restTemplate.postForEntity(getTokenUrlForClientCredentials(client), httpEntity,
					OAuth2Response.class);

			return response.getBody();
		} catch (HttpClientErrorException e) {
			log.error(e.getResponseBodyAsString());
			throw e;
		}
	}

	/**
	 * grant_type, client_id and scope are repeated as query parameters on top of the form body
	 * sent with them.
	 */
	private URI getTokenUrlForClientCredentials(OAuth2Client oAuth2Client) {
		UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromHttpUrl(oAuth2Client.getTokenUrl());
		uriComponentsBuilder.queryParam("grant_type", "client_credentials");
		uriComponentsBuilder.queryParam("client_id", oAuth2Client.getClientId());
		uriComponentsBuilder.queryParam("scope", oAuth2Client.getScope());

		return uriComponentsBuilder.build().toUri();
	}

	private URI getRefreshTokenUrl(OAuth2Client oAuth2Client, OAuth2Connection oAuth2Connection) {
		UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromHttpUrl(oAuth2Client.getTokenUrl());
		uriComponentsBuilder.queryParam("grant_type", "refresh_token");
		uriComponentsBuilder.queryParam("scope", oAuth2Client.getScope());

		return uriComponentsBuilder.build().toUri();
	}

	private String getBasicAuthHeader(OAuth2Client oAuth2Client) {
		// Example: client id "a" and secret "b" give "a:b", which is UTF-8 encoded and Base64'd to
		// "YTpi", so the header is "Basic YTpi".
		String auth = String.format("%s:%s", oAuth2Client.getClientId(), oAuth2Client.getDecryptedClientSecret());
		String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
		return "Basic " + encodedAuth;
	}

	// Turns a token lifetime in seconds into an absolute expiry time in epoch milliseconds
	private Long expiresToEpoch(Long expires) {
		// Example: a lifetime of 3600 s adds 3,600,000 ms to the current time.
		return System.currentTimeMillis() + (expires * 1000);
	}
}
