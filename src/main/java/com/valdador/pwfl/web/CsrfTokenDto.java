/*
 * Immutable holder for a CSRF token value together with the header and request parameter names it
 * goes with.
 */
package com.valdador.pwfl.web;

import java.beans.ConstructorProperties;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"token", "headerName", "parameterName"})))
public class CsrfTokenDto {
    private final String token;
    private final String headerName;
    private final String parameterName;
}
