/*
 * Maps the token reply's JSON onto two fields; any other JSON field is ignored instead of failing
 * deserialisation.
 */
package com.valdador.pwfl.microsoft.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * The answer of the Microsoft identity platform's token endpoint.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class MicrosoftTokenResponse {

    @JsonProperty("access_token")
    private String accessToken;

    /**
     * Stays null when the reply carries no refresh_token.
     */
    @JsonProperty("refresh_token")
    private String refreshToken;
}
