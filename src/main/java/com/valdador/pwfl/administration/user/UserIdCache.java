/*
 * Two concurrent maps cache login to id and id to login. A miss in either map asks UserFinder and
 * then fills both, so a later lookup in the other direction needs no query. This class never
 * removes an entry, and an unknown user is not stored, so it is looked up again on every call.
 */
package com.valdador.pwfl.administration.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The users' ids by login and logins by id, read once from the user finder and kept; null for a
 * user that does not exist.
 */
@Component
@Transactional(readOnly = true)
public class UserIdCache {

    private final Map<String, Long> ids = new ConcurrentHashMap<>();

    private final Map<Long, String> userNames = new ConcurrentHashMap<>();

    /**
     * Injected as a lazy proxy, which resolves the finder bean on first use.
     */
    @Lazy
    @Autowired
    private UserFinder userFinder;

    public Long getUserIdByUsername(String userName) {
        Long id = ids.get(userName);
        if (id == null) {
            User user = userFinder.findByUserName(userName);
            if (user == null) {
                return null;
            }
            id = user.getObjectId();
            // Both directions are stored: once getUserIdByUsername("a") returns, getUsernameById
            // on that id hits the cache.
            ids.put(userName, id);
            userNames.put(id, userName);
        }
        return id;
    }

    public String getUsernameById(Long id) {
        String userName = userNames.get(id);
        if (userName == null) {
            // The get by id that BaseFinder provides.
            User user = userFinder.get(id);
            if (user == null) {
                return null;
            }
            userName = user.getUserName();
            userNames.put(id, userName);
            // The reverse entry is written here too, keeping both maps in step.
            ids.put(userName, id);
        }
        return userName;
    }
}
