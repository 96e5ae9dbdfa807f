/*
 * Holds one old username and a set of new usernames, built through the builder and shared per
 * thread via the static LOCAL context; toBuilder derives modified copies.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.util.context.ThreadLocalContext;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(toBuilder = true)
public class DeactivationAssignmentContext {

    public static final ThreadLocalContext<DeactivationAssignmentContext> LOCAL =
            new ThreadLocalContext<>("deactivation-assignment-context", false);

    private String oldUsername;
    private Set<String> newUsernames;
}
