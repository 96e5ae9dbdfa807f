/*
 * A Spring singleton that also exposes itself through a static field, so code without injection,
 * such as UserContext, can reach it. On the first miss for a login it loads the User through
 * UserService and keeps the UserInfo made from it.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The users' names by login, read once from the user service and kept.
 */
@Component
public class UserInfoCache {

    /**
     * Set by register after the bean is built; get() returns null before that.
     */
    private static UserInfoCache instance;

    private final Map<String, UserInfo> users = new ConcurrentHashMap<>();

    /**
     * A lazy proxy, resolved through the context on first use.
     */
    @Lazy
    @Autowired
    private UserService userService;

    @PostConstruct
    void register() {
        instance = this;
    }

    public static UserInfoCache get() {
        return instance;
    }

    public UserInfo get(String userName) throws UserNotFoundException {
        UserInfo info = users.get(userName);
        if (info == null) {
            User user = userService.getUser(userName);
            if (user == null) {
                // An unknown login is not cached, so each call for it asks UserService again and
                // throws.
                throw new UserNotFoundException("Nie znaleziono użytkownika o loginie: " + userName);
            }
            info = UserInfo.of(user);
            // The class never evicts entries, so later changes to a user's names are not seen
            // here.
            users.put(userName, info);
        }
        return info;
    }
}
