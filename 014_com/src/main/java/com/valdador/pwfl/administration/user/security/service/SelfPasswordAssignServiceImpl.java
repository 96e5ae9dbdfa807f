/*
 * Handles self-service password assignment through an e-mailed link. sendEmailWithActivationLink
 * fills a localized template with the user's details and a link. The link's token is the user id
 * and creation time, written as JSON and encrypted. decryptSelfAssignPasswordToken reverses that
 * for a returned token, and assignPasswordForUser accepts the new password only while the user is
 * still flagged as waiting and the link is within its lifetime. That lifetime is read from system
 * properties in hours, both when mailing and when checking.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.exception.MissingEmailAddressException;
import com.valdador.pwfl.administration.user.security.exception.PasswordAlreadyAssignedException;
import com.valdador.pwfl.administration.user.security.exception.SelfAssignPasswordLinkExpiredException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.support.UserLocaleResolver;

import java.io.InputStream;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class SelfPasswordAssignServiceImpl implements SelfPasswordAssignService {

    @Autowired
    private UserService userService;

    @Autowired
    private EmailSupportService emailSupportService;

    @Autowired
    private BlockedUserService blockedUserService;

    @Autowired
    private UserLocaleResolver userLocaleResolver;

    /**
     * Shared across calls to write and read PasswordAssignToken JSON.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final String PATH = "/templates/selfPasswordAssignment";
    private static final String EN = "en";
    private static final String PL = "pl";

    @Override
    @SneakyThrows
    public void sendEmailWithActivationLink(User user) {
        String email = user.getEmail();
        // Throws MissingEmailAddressException for a null, empty or whitespace-only address, before
        // any parameters are built or mail is sent.
        assertEmailAddressPresent(email);
        HashMap<String, String> emailParams = new HashMap<>();
        String userName = user.getUserName();
        emailParams.put("@login@", userName);
        emailParams.put("@email@", email);
        emailParams.put("@fullname@", user.getFullName());
        // This is the same hour count that getLinkExpirationDateTime later adds to the token time,
        // as long as the property is unchanged.
        emailParams.put("@expirationTime@", String.valueOf(
                SystemProperties.getLong(DefinedSystemParameter.SELF_PASSWORD_ASSIGN_LINK_EXPIRATION_TIME)));
        emailParams.put("@link@", generateSelfPasswordAssignUrl(user.getObjectId()));
        Locale userLocale = resolveLocale(user.getLanguage());
        // The template stream is closed after sending; checked exceptions are rethrown unchecked
        // through @SneakyThrows.
        try (InputStream emailTemplate = emailSupportService.getEmailTemplate(PATH, userLocale)) {
            emailSupportService.sendEmail(email,
                    MessageHelper.getMessage("Nadanie_hasla_w_systemie_plusworkflow", userLocale), emailTemplate, emailParams);
            log.debug("Activation email for user {} has been prepared", userName);
        }
    }

    @Override
    @Transactional
    public void assignPasswordForUser(PasswordAssignToken passwordAssignToken, String password) throws SelfAssignPasswordLinkExpiredException,
            PasswordAlreadyAssignedException, DateTimeException {
        long userId = passwordAssignToken.getUserId();
        User user = userService.getUser(userId);
        String userName = user.getUserName();
        // Once a password is set the flag is cleared, so any later link for this user is rejected
        // even if it is still within its time.
        if (user.isWaitingForPasswordAssign()) {
            LocalDateTime linkTimeLimit = getLinkExpirationDateTime(passwordAssignToken.getCreationDateTimestamp());
            // The check is strict, so at exactly the limit the link has expired. Example: a token
            // created at 10:00 with a 24-hour setting is accepted until just before 10:00 the next
            // day.
            if (LocalDateTime.now().isBefore(linkTimeLimit)) {
                // The password change, clearing the flag, saving the user and unblocking all run
                // inside this method's transaction.
                userService.changeUserPassword(userName, password);
                user.setWaitingForPasswordAssign(false);
                userService.updateUser(user);
                blockedUserService.unblockUser(user);
            } else {
                throw new SelfAssignPasswordLinkExpiredException("The password link has expired");
            }
        } else {
            throw new PasswordAlreadyAssignedException("Password was already assigned");
        }
    }

    @Override
    @SneakyThrows
    public PasswordAssignToken decryptSelfAssignPasswordToken(String token) {
        // Decrypts, then parses through the @ConstructorProperties constructor; a malformed token
        // comes out as the cipher's or Jackson's exception, rethrown unchecked.
        String tokenBody = TextCipher.decrypt(token);
        return mapper.readValue(tokenBody, PasswordAssignToken.class);
    }

    private void assertEmailAddressPresent(String email) {
        if (StringUtils.isBlank(email)) {
            throw new MissingEmailAddressException("The user does not have an e-mail address set ");
        }
    }

    /**
     * A blank language falls back to the default locale's language; the result is always pl or en.
     */
    protected Locale resolveLocale(String language) {
        if (StringUtils.isBlank(language)) {
            Locale defaultLocale = userLocaleResolver.getDefaultLocale();
            return resolveTemplateLocale(defaultLocale.getLanguage());
        }
        return resolveTemplateLocale(language);
    }

    private Locale resolveTemplateLocale(String language) {
        // Only "pl", in any letter case, gives Polish; anything else, such as "de" or "en-GB",
        // gives English.
        return language.equalsIgnoreCase(PL) ? new Locale(PL) : new Locale(EN);
    }

    @SneakyThrows
    private String generateSelfPasswordAssignUrl(long userId) {
        String httpLink = SystemProperties.getString(DefinedSystemParameter.HTTPLINK);
        String servlet = "/SelfPasswordAssign.do";
        // The encrypted token is appended to the query string unchanged.
        String token = "?token=" + generateSelfAssignPasswordToken(userId);
        return httpLink + servlet + token;
    }

    @SneakyThrows
    private String generateSelfAssignPasswordToken(long userId) {
        // The creation time in epoch milliseconds is the point from which assignPasswordForUser
        // measures expiry.
        PasswordAssignToken tokenBody = new PasswordAssignToken(userId, Instant.now().toEpochMilli());
        String token = mapper.writeValueAsString(tokenBody);
        return TextCipher.encrypt(token);
    }

    /**
     * Converts the millisecond timestamp to local time in the JVM's default zone, then adds the
     * configured number of hours.
     */
    private LocalDateTime getLinkExpirationDateTime(long timestamp) {
        Long linkExpirationTime = SystemProperties.getLong(DefinedSystemParameter.SELF_PASSWORD_ASSIGN_LINK_EXPIRATION_TIME);
        return LocalDateTime.ofInstant(
                Instant.ofEpochMilli(timestamp), TimeZone.getDefault().toZoneId())
                .plusHours(linkExpirationTime);
    }

}
