package com.valdador.pwfl.web;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Service;

/**
 * The session's CSRF token. The secret stays in the session; what is handed out is the secret
 * masked with a new random pad each time (pad and masked bytes together, Base64), so that no two
 * pages carry the same text.
 */
@Service
public class CsrfTokenServiceImpl implements CsrfTokenService {

    static final String SESSION_KEY = CsrfTokenServiceImpl.class.getName() + ".SECRET";
    static final String HEADER_NAME = "X-CSRF-TOKEN";
    static final String PARAMETER_NAME = "_csrf";

    private static final int SECRET_LENGTH = 32;

    private final SecureRandom random = new SecureRandom();

    @Override
    public Optional<CsrfTokenDto> getMaskedCsrfToken(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        byte[] secret = session == null ? null : (byte[]) session.getAttribute(SESSION_KEY);
        return Optional.ofNullable(secret).map(this::masked);
    }

    /**
     * Gives the session a new secret; the tokens handed out before stop matching it.
     */
    @Override
    public CsrfTokenDto invalidateMaskedCsrfToken(HttpServletRequest request, HttpServletResponse response) {
        byte[] secret = new byte[SECRET_LENGTH];
        random.nextBytes(secret);
        request.getSession(true).setAttribute(SESSION_KEY, secret);
        return masked(secret);
    }

    private CsrfTokenDto masked(byte[] secret) {
        byte[] token = new byte[2 * secret.length];
        byte[] pad = new byte[secret.length];
        random.nextBytes(pad);
        for (int i = 0; i < secret.length; i++) {
            token[i] = pad[i];
            token[secret.length + i] = (byte) (pad[i] ^ secret[i]);
        }
        return new CsrfTokenDto(Base64.getEncoder().encodeToString(token), HEADER_NAME, PARAMETER_NAME);
    }
}
