package com.valdador.pwfl.security;

/**
 * An authenticator that a plug-in brings, registered in the authenticator registry under its
 * provider's name.
 */
public interface Authenticator {
}
