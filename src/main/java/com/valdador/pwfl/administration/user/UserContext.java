/*
 * Keeps one UserContext per thread in a ThreadLocal: activate stores it, current reads it and
 * deactivate removes it. Activating by login resolves the name through the static UserInfoCache,
 * whose bean must have registered itself first.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.core.context.ContextNotActiveException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The user on whose behalf the current thread works, set by activate and cleared by deactivate.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class UserContext {

    private static final ThreadLocal<UserContext> LOCAL = new ThreadLocal<>();

    private final UserInfo user;

    public static UserContext current() {
        UserContext context = LOCAL.get();
        if (context == null) {
            // Code that may run without a user should ask isActive first, or it gets this
            // exception.
            throw new ContextNotActiveException("Context [user-context] is not active.");
        }
        return context;
    }

    public static boolean isActive() {
        return LOCAL.get() != null;
    }

    public static void activate(UserInfo user) {
        LOCAL.set(new UserContext(user));
    }

    /**
     * For an unknown login, UserNotFoundException is rethrown as IllegalArgumentException with the
     * same message.
     */
    public static void activate(String userName) {
        try {
            activate(UserInfoCache.get().get(userName));
        } catch (UserNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static void deactivate() {
        // The thread's entry is dropped, so later work on a reused thread sees no user until
        // activate runs again.
        LOCAL.remove();
    }
}
