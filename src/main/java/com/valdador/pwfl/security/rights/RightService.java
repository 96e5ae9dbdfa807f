package com.valdador.pwfl.security.rights;

/**
 * A user's rights in the rights tree.
 */
public interface RightService {

    /** Whether the user holds the administration right (System.Admin), directly or through a group. */
    boolean hasFullAdminRights(String userName);
}
