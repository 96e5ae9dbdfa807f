/*
 * Lets a blocked user lift their own block through an emailed link. sendSelfUnblockEmail creates a
 * random UUID token and mails a link built from the HTTPLINK system parameter, "/api/unblock/" and
 * the URL-encoded token. It caches token to user name for 30 minutes after writing. unblock
 * resolves the token, refuses users who were blocked by an admin or who are not blocked, lifts the
 * block through BlockedUserService and then discards the token. While a user still holds a live
 * token, no new email is sent.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.domain.BlockedUser;
import com.valdador.pwfl.i18n.MessageHelper;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SelfUnblockUserService {

	private static final Logger log = LoggerFactory.getLogger(SelfUnblockUserService.class);
	private static final String SELF_UNBLOCK_TEMPLATE_PATH = "/templates/selfUnblockTemplate";
	private static final Integer TOKEN_VALID_TIME_MIN = 30;

	@Autowired
	private BlockedUserService blockedUserService;
	@Autowired
	private EmailSupportService emailSupportService;
	@Autowired
	private UserService userService;
    private Cache<String,String> tokenCache;

    @PostConstruct
    private void init() {
        // The listener logs the user name whenever an entry leaves the cache, whether by expiry or
        // by explicit invalidation.
        tokenCache = CacheBuilder.newBuilder()
            .expireAfterWrite(TOKEN_VALID_TIME_MIN, TimeUnit.MINUTES)
            .removalListener(removed -> log.debug("Removing unblocking token for user " + removed.getValue()))
            .build();
    }

    /**
     * Synchronized so that two concurrent requests for the same user cannot both pass the
     * live-token check. The check scans values because the cache key is the token, not the user
     * name.
     */
    public synchronized void sendSelfUnblockEmail(User user) {
		boolean hasValidToken = tokenCache.asMap().values().stream()
				.anyMatch(username -> username.equals(user.getUserName()));
		if (!hasValidToken) {
			log.debug("Generating self unblock code for user {}", user.getUserName());
			String token = UUID.randomUUID().toString();
			log.debug("Sending self unblock email to {} for user {}", user.getEmail(), user.getUserName());
			HashMap<String, String> emailParams = new HashMap<>();
			emailParams.put("@unblockLink@", generateUnblockLink(token));
			Locale locale = emailSupportService.getUserLocale(user);
			InputStream emailTemplate = emailSupportService.getEmailTemplate(SELF_UNBLOCK_TEMPLATE_PATH, locale);
			emailSupportService.sendEmail(user.getEmail(), MessageHelper.getMessage("Zablokowanie_konta", locale), emailTemplate, emailParams);
			// The token is cached only after sendEmail returns. If sending throws, nothing is
			// cached and a later request can try again.
			tokenCache.put(token, user.getUserName());
			log.debug("Self self unblock email for user {} has been sent", user.getUserName());
		} else {
			log.warn("User {} has valid unblocking token. Email will not be send", user.getUserName());
		}
	}

	@SneakyThrows
	private String generateUnblockLink(String token) {
		String encodedToken = URLEncoder.encode(token, "UTF-8");
		return SystemProperties.getString(DefinedSystemParameter.HTTPLINK) + "/api/unblock/" + encodedToken;
	}

    /**
     * The token is discarded only after a successful unblock. Every failing path throws first, so
     * the same link stays usable until it expires.
     */
    @Transactional
	public void unblock(String token) {
	    String username = tokenCache.getIfPresent(token);
	    // isEmpty covers both the null returned for an unknown or expired token and an empty name.
	    if (StringUtils.isEmpty(username)) {
	        throw new IllegalArgumentException("Cannot find valid self unblock token: " + token);
        }
        Optional<BlockedUser> optionalBlockedUser = blockedUserService.getForUser(userService.getUser(username));
        if (optionalBlockedUser.isPresent()) {
            BlockedUser blockedUser = optionalBlockedUser.get();
            if (blockedUser.getBlockedByAdmin()) {
                throw new IllegalArgumentException("User " + username + " is blocked by admin and cannot be self unblocked");
            }
            blockedUserService.unblockUser(blockedUser);
            tokenCache.invalidate(token);
        } else {
            throw new RuntimeException("User " + username + " is not blocked");
        }
    }

}
