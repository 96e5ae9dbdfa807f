package com.valdador.pwfl.administration.email.oauth;

import lombok.Getter;
import lombok.Setter;

/**
 * The token endpoint's answer, under the names of the OAuth 2 protocol.
 */
@Getter
@Setter
public class OAuth2Response {

    private String access_token;

    private String refresh_token;

    private Long expires_in;

    private String scope;
}
