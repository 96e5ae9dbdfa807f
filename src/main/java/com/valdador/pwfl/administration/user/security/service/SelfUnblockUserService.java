/*
 * Lets a blocked user unblock their own account through an e-mailed link. Tokens are random UUIDs
 * held in a cache that maps token to user name and expires entries 30 minutes after write.
 * sendSelfUnblockEmail sends a new link only when no live token for the user exists. unblock
 * resolves the token, refuses users blocked by an admin and users not blocked at all, and
 * otherwise unblocks the user and removes the token.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.domain.BlockedUser;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.i18n.MessageHelper;

import java.io.InputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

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
    /**
     * Minutes; both the link's lifetime and the window in which further e-mails for the same user
     * are suppressed.
     */
    private static final Integer TOKEN_VALID_TIME_MIN = 30;

    @Autowired private BlockedUserService blockedUserService;
    @Autowired private EmailSupportService emailSupportService;
    @Autowired private UserService userService;
    @Autowired private EmailService emailService;
    @Autowired private SystemPropertiesHelper systemPropertiesHelper;
    @Autowired private CacheFactory cacheFactory;

    private PlusWorkflowCache<String, String> tokenCache;

    @PostConstruct
    private void init() {
        DefaultCacheConfig<String, String> cacheConfig = DefaultCacheConfig.<String, String>builder()
                .expireAfterWrite(Duration.ofMinutes(TOKEN_VALID_TIME_MIN))
                .build();

        tokenCache = cacheFactory.createCache(SystemCacheId.SELF_UNBLOCK_TOKEN_CACHE, cacheConfig);
    }

    @SneakyThrows
    synchronized public void sendSelfUnblockEmail(User user) {
        // The cache is keyed by token, so finding a user's live token needs a scan of all values;
        // synchronized keeps two calls on this instance from both passing this check.
        boolean hasValidToken = tokenCache.asMap().values().stream()
                .anyMatch(username -> username.equals(user.getUserName()));

        if (!hasValidToken) {
            log.info("Generating self unblock code for user {}", user.getUserName());
            // Random UUID, so tokens are not derived from the user or from time.
            String token = UUID.randomUUID().toString();

            log.info("Sending self unblock email to {} for user {}", user.getEmail(), user.getUserName());
            HashMap<String, String> emailParams = new HashMap<>();
            emailParams.put("@unblockLink@", generateUnblockLink(token));

            Locale locale = emailSupportService.getUserLocale(user);
            try (InputStream emailTemplate = emailSupportService.getEmailTemplate(SELF_UNBLOCK_TEMPLATE_PATH, locale)) {
                EmailMessage emailMessage = EmailMessage
                        .builder()
                        .recipient(user.getEmail())
                        .subject(MessageHelper.getMessage("Zablokowanie_konta", locale))
                        .templateInputStream(emailTemplate)
                        .params(emailParams)
                        .isHtml(true)
                        .build();
                emailService.send(emailMessage);

                // Cached only after send returns, so if sending throws nothing is stored and the
                // next request tries again.
                tokenCache.put(token, user.getUserName());
                log.info("Self self unblock email for user {} has been sent", user.getUserName());

            }
        } else {
            log.warn("User {} has valid unblocking token. Email will not be send", user.getUserName());
        }
    }

    @SneakyThrows
    private String generateUnblockLink(String token) {
        // The UUID string has only hex digits and hyphens, so encoding leaves it as it is.
        String encodedToken = URLEncoder.encode(token, "UTF-8");
        String httpLink = systemPropertiesHelper.prepareHttpLinkParameter();
        return httpLink + "/api/users/unblock/" + encodedToken;
    }

    @Transactional
    public void unblock(String token) {
        String username = tokenCache.getIfPresent(token);
        // Null and empty names are both rejected.
        if (StringUtils.isEmpty(username)) {
            throw new IllegalArgumentException("Cannot find valid self unblock token: " + token);
        }

        Optional<BlockedUser> optionalBlockedUser = blockedUserService.getForUser(userService.getUser(username));
        if (optionalBlockedUser.isPresent()) {
            BlockedUser blockedUser = optionalBlockedUser.get();
            // Refusing here, or failing below, leaves the token in the cache until it expires.
            if (blockedUser.getBlockedByAdmin()) {
                throw new IllegalArgumentException("User " + username + " is blocked by admin and cannot be self unblocked");
            }
            blockedUserService.unblockUser(blockedUser);
            // Removed only after a successful unblock, which makes a token single-use.
            tokenCache.invalidate(token);
        } else {
            throw new RuntimeException("User " + username + " is not blocked");
        }

    }

}
