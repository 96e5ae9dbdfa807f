/*
 * Issues short-lived password recovery codes and e-mails them. A send generates a random code,
 * stores it in an in-memory cache keyed by user name, and mails it using the user's locale. The
 * cache drops each entry a fixed time after it was written. findForUser maps a submitted code back
 * to its user name, and invalidateForUser removes that entry.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.i18n.MessageHelper;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Password recovery token store service with fixed expiration time. If token is not valid any more, then it is removed from
 * cache service
 */
@Service
@Slf4j
public class PasswordRecoveryService {


    private String PASSWORD_RECOVERY_TEMPLATE_PATH = "/templates/passwordRecoveryTemplate";

    // If user not click recovery link in that time then recovery token will not be active any more
    private Integer PASSWORD_RECOVERY_CACHE_CLEAR_TIME_MIN = 60;
    /**
     * Ten characters from a 62-symbol alphabet give 62^10 possible codes.
     */
    private Integer CODE_LENGTH = 10;
    /**
     * Maps user name to code; it stays null until init has run.
     */
    private Cache<String, String> passwordRecoveryCodeCache;

    @Autowired
    private EmailSupportService emailSupportService;

    @PostConstruct
    private void init() {
        // Expiry counts from the last put, so sending again for the same user replaces the old
        // code and restarts the 60-minute window.
        this.passwordRecoveryCodeCache =
                CacheBuilder.newBuilder()
                        .expireAfterWrite(PASSWORD_RECOVERY_CACHE_CLEAR_TIME_MIN, TimeUnit.MINUTES)
                        .build();


    }

    @SneakyThrows
    public void sendPasswordRecoveryEmail(User user) {
        log.debug("Generating password recovery code for user {}", user.getUserName());
        val uuid = generateRecoveryCode(user);

        log.debug("Sending password recovery email to {} for user {}", user.getEmail(), user.getUserName());

        HashMap<String, String> emailParams = new HashMap<>();
        emailParams.put("@uuid@", uuid.toString());

        val locale = emailSupportService.getUserLocale(user);
        // Try-with-resources closes the template after sending; checked exceptions are rethrown
        // unchecked through @SneakyThrows.
        try (InputStream template = emailSupportService.getEmailTemplate(PASSWORD_RECOVERY_TEMPLATE_PATH, locale)) {
            emailSupportService.sendEmail(
                    user.getEmail(),
                    MessageHelper.getMessage("Resetowanie_hasla", locale),
                    template,
                    emailParams
            );
        }
        log.debug("Password recovery email for user {} has been sent", user.getUserName());
    }


    private String generateRecoveryCode(User user) {
        String uuid = generateUuid();
        passwordRecoveryCodeCache.put(user.getUserName(), uuid);
        return uuid;
    }

    /**
     * Builds a random alphanumeric code: for each of the CODE_LENGTH positions SecureRandom picks
     * an index 0..61 into A-Z, a-z, 0-9, so index 0 gives 'A' and 61 gives '9'.
     */
    private String generateUuid() {
        final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final String lower = upper.toLowerCase();
        final String digits = "0123456789";
        final String allCharacters = upper + lower + digits;

        SecureRandom random = new SecureRandom();

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            int digit = random.nextInt(allCharacters.length());
            char character = allCharacters.charAt(digit);
            builder.append(character);
        }

        return builder.toString();
    }

    /**
     * Scans every cached entry for a value equal to uuid and returns its user name, or empty if
     * nothing matches; if two users hold the same code, whichever the stream meets first wins.
     */
    public Optional<String> findForUser(String uuid) {
        return passwordRecoveryCodeCache.asMap().entrySet()
                .stream()
                .filter(x -> x.getValue().equals(uuid))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    /**
     * After this, findForUser no longer finds that user's code; an unknown name changes nothing.
     */
    public void invalidateForUser(String username) {
        passwordRecoveryCodeCache.invalidate(username);
    }


}
