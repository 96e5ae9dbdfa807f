/*
 * Issues short random recovery codes, e-mails them to users and maps them back to user names.
 * Codes live only in a cache keyed by user name, built after injection with entries expiring 60
 * minutes after write. A user therefore holds at most one live code, since a new put replaces the
 * old one. findForUser scans the cache values to learn whose code was presented, and
 * invalidateForUser removes it once it has been used.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.i18n.MessageHelper;

import java.io.InputStream;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PasswordRecoveryService {

    private static final Logger log = LoggerFactory.getLogger(PasswordRecoveryService.class);

    private String PASSWORD_RECOVERY_TEMPLATE_PATH = "/templates/passwordRecoveryTemplate";
    /**
     * Minutes; passed to expireAfterWrite, so a code stops resolving an hour after it was issued.
     */
    private Integer PASSWORD_RECOVERY_CACHE_CLEAR_TIME_MIN = 60;
    private Integer CODE_LENGTH = 10;

    @Autowired
    private CacheFactory cacheFactory;
    private PlusWorkflowCache<String, String> passwordRecoveryCodeCache;

    @Autowired
    private EmailSupportService emailSupportService;
    @Autowired
    private EmailService emailService;

    @PostConstruct
    private void init() {
        DefaultCacheConfig<String, String> cacheConfig = DefaultCacheConfig.<String, String>builder()
                .expireAfterWrite(Duration.ofMinutes(PASSWORD_RECOVERY_CACHE_CLEAR_TIME_MIN))
                .build();

        // Every other method reads this field, so they all depend on this method having run first.
        passwordRecoveryCodeCache = cacheFactory.createCache(SystemCacheId.PASSWORD_RECOVERY_CODE_CACHE, cacheConfig);
    }

    @SneakyThrows
    public void sendPasswordRecoveryEmail(User user) {
        log.info("Generating password recovery code for user {}", user.getUserName());
        // The code is cached before the e-mail goes out, so if sending throws, the code still
        // exists until it expires.
        String uuid = generateRecoveryCode(user);

        log.info("Sending password recovery email to {} for user {}", user.getEmail(), user.getUserName());
        HashMap<String, String> emailParams = new HashMap<>();
        emailParams.put("@uuid@", uuid.toString());

        Locale locale = emailSupportService.getUserLocale(user);
        // The locale selects both the template and the subject text; try-with-resources closes the
        // template stream once send returns or throws.
        try (InputStream emailTemplate = emailSupportService.getEmailTemplate(PASSWORD_RECOVERY_TEMPLATE_PATH, locale)) {
            EmailMessage emailMessage = EmailMessage
                    .builder()
                    .recipient(user.getEmail())
                    .subject(MessageHelper.getMessage("Resetowanie_hasla", locale))
                    .templateInputStream(emailTemplate)
                    .params(emailParams)
                    .isHtml(true)
                    .build();
            emailService.send(emailMessage);
        }
        log.info("Password recovery email for user {} has been sent", user.getUserName());
    }

    private String generateRecoveryCode(User user) {
        String uuid = generateUuid();
        // Keyed by user name, so a second request overwrites the first code and the earlier
        // e-mailed code stops resolving.
        passwordRecoveryCodeCache.put(user.getUserName(), uuid);
        return uuid;
    }

    private String generateUuid() {
        String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String lower = upper.toLowerCase();
        String digits = "0123456789";

        // 62 characters in all; ten uniform picks give 62^10 possible codes.
        String allCharacters = upper + lower + digits;

        // SecureRandom makes each character unpredictable from earlier output.
        SecureRandom random = new SecureRandom();

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < CODE_LENGTH; i++) {
            int index = random.nextInt(allCharacters.length());
            char character = allCharacters.charAt(index);
            builder.append(character);
        }

        return builder.toString();
    }

    /**
     * Linear scan comparing every live code with the given one; a null argument matches nothing
     * and yields empty. If two users held the same code, whichever entry the map yields first
     * wins.
     */
    public Optional<String> findForUser(String uuid) {
        return passwordRecoveryCodeCache.asMap()
                .entrySet().stream()
                .filter(entry -> entry.getValue().equals(uuid))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    public void invalidateForUser(String username) {
        passwordRecoveryCodeCache.invalidate(username);
    }

}
