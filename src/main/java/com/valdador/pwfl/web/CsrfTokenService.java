/*
 * Declares reading a request's masked CSRF token, which may be absent, and invalidating it given
 * the request and response.
 */
package com.valdador.pwfl.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Optional;

public interface CsrfTokenService {
    Optional<CsrfTokenDto> getMaskedCsrfToken(HttpServletRequest request);
    CsrfTokenDto invalidateMaskedCsrfToken(HttpServletRequest request, HttpServletResponse response);
}
