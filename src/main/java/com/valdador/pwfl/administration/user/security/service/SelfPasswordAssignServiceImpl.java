/*
 * Lets a user set their first password through an e-mailed link. The link carries an encrypted
 * JSON token with the user id and its creation time in milliseconds, and the e-mail is sent in the
 * user's language. On return, decryptSelfAssignPasswordToken restores the token and
 * assignPasswordForUser checks that the user still awaits a password and that the link is younger
 * than the configured number of hours. It then changes the password, clears the waiting flag and
 * unblocks the account. The expiration property is read both when writing the e-mail and when
 * checking, so changing it also affects links already sent.
 */
package com.valdador.pwfl.administration.user.security.service;

import static com.valdador.pwfl.administration.configuration.DefinedSystemParameter.SELF_PASSWORD_ASSIGN_LINK_EXPIRATION_TIME;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;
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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SelfPasswordAssignServiceImpl implements SelfPasswordAssignService {

    private static final Logger log = LoggerFactory.getLogger(SelfPasswordAssignServiceImpl.class);

    @Autowired private UserService userService;
    @Autowired private EmailSupportService emailSupportService;
    @Autowired private BlockedUserService blockedUserService;
    @Autowired private UserLocaleResolver userLocaleResolver;
    @Autowired private EmailService emailService;
    @Autowired private SystemPropertiesHelper systemPropertiesHelper;
    @Autowired private UserSettingsService userSettingsService;

    /**
     * One static mapper writes the token JSON and reads it back, so the token format round-trips
     * through the same settings.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final String PATH = "/templates/selfPasswordAssignment";
    private static final String EN = "en";
    private static final String PL = "pl";

    @Override
    @SneakyThrows
    public void sendEmailWithActivationLink(final User user) {
        String email = user.getEmail();
        // Checked before anything is built, so a user without an address gets
        // MissingEmailAddressException and no e-mail or token.
        assertEmailAddressPresent(email);

        HashMap<String, String> emailParams = new HashMap<>();
        String userName = user.getUserName();
        emailParams.put("@login@", userName);
        emailParams.put("@email@", email);
        emailParams.put("@fullname@", user.getFullName());
        // The same number getLinkExpirationDateTime adds as hours, shown raw in the message.
        emailParams.put("@expirationTime@", String.valueOf(SystemProperties.getLong(SELF_PASSWORD_ASSIGN_LINK_EXPIRATION_TIME)));
        emailParams.put("@link@", generateSelfPasswordAssignUrl(user.getObjectId()));

        String locale = userSettingsService.getSetting(user.getUserName(), UserSetting.LANGUAGE);
        // Precedence: a non-blank LANGUAGE setting is used as-is; otherwise the user's language
        // field, or failing that the default locale, is narrowed to pl or en. Example: blank
        // setting and language "PL" gives pl, while "de" gives en.
        Locale userLocale = StringUtils.isBlank(locale) ? resolveLocale(user.getLanguage()) : new Locale(locale);

        try (InputStream emailTemplate = emailSupportService.getEmailTemplate(PATH, userLocale)) {
            EmailMessage emailMessage = EmailMessage
                    .builder()
                    .recipient(email)
                    .subject(MessageHelper.getMessage("Nadanie_hasla_w_systemie_plusworkflow", userLocale))
                    .templateInputStream(emailTemplate)
                    .params(emailParams)
                    .isHtml(true)
                    .build();

            emailService.send(emailMessage);
            log.info("Activation email for user {} has been prepared", userName);
        }
    }

    @Override
    @Transactional
    public void assignPasswordForUser(final PasswordAssignToken passwordAssignToken, final String password) throws SelfAssignPasswordLinkExpiredException, PasswordAlreadyAssignedException, DateTimeException {
        long userId = passwordAssignToken.getUserId();

        User user = userService.getUser(Long.valueOf(userId), new String[0]);
        String userName = user.getUserName();

        // The waiting flag is tested before the age, so a link reused after success raises
        // PasswordAlreadyAssignedException even if it has also expired.
        if (user.isWaitingForPasswordAssign()) {
            LocalDateTime linkTimeLimit = getLinkExpirationDateTime(passwordAssignToken.getCreationDateTimestamp());
            // Example: a token created at 10:00 with a setting of 24 stays valid until 10:00 the
            // next day; at exactly that instant isBefore is false and the link counts as expired.
            if (LocalDateTime.now().isBefore(linkTimeLimit)) {
                // The password change, flag update and unblock share one transaction; the two
                // checked exceptions above are thrown before any of them runs.
                userService.changeUserPassword(userName, password);

                // The password is now assigned, so the user no longer waits for one
                user.setWaitingForPasswordAssign(false);
                userService.updateUser(user);

                // Assigning the password also unblocks the account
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
    public PasswordAssignToken decryptSelfAssignPasswordToken(final String token) {
        // A token that cannot be decrypted or parsed raises an exception that SneakyThrows
        // rethrows without declaring it.
        String tokenBody = TextCipher.decrypt(token);
        return mapper.readValue(tokenBody, PasswordAssignToken.class);
    }

    private void assertEmailAddressPresent(String email) {
        if (StringUtils.isBlank(email)) {
            throw new MissingEmailAddressException("The user does not have an e-mail address set ");
        }
    }

    /**
     * A blank language falls back to the resolver's default locale; both branches end in the same
     * pl-or-en mapping.
     */
    protected Locale resolveLocale(String language) {
        if (StringUtils.isBlank(language)) {
            Locale defaultLocale = userLocaleResolver.getDefaultLocale();
            language = defaultLocale.getLanguage();

            return resolveTemplateLocale(language);
        } else {
            return resolveTemplateLocale(language);
        }
    }

    private Locale resolveTemplateLocale(String language) {
        // Case-insensitive; any language other than pl, including unknown ones, maps to en.
        return language.equalsIgnoreCase(PL) ? new Locale(PL) : new Locale(EN);
    }

    @SneakyThrows
    private String generateSelfPasswordAssignUrl(final long userId) {
        String httpLink = systemPropertiesHelper.prepareHttpLinkParameter();
        final String servlet = "/SelfPasswordAssign.do";
        final String token = "?token=" + generateSelfAssignPasswordToken(userId);

        return httpLink + servlet + token;
    }

    @SneakyThrows
    private String generateSelfAssignPasswordToken(final long userId) {
        // The age of the link is measured from this moment of creation, not from when the e-mail
        // is opened.
        PasswordAssignToken tokenBody =  new PasswordAssignToken(userId, Instant.now().toEpochMilli());
        String token = mapper.writeValueAsString(tokenBody);

        return TextCipher.encrypt(token);
    }

    private LocalDateTime getLinkExpirationDateTime(final long timestamp) {
        Long linkExpirationTime = SystemProperties.getLong(SELF_PASSWORD_ASSIGN_LINK_EXPIRATION_TIME);
        // The millisecond time is converted in the JVM default zone and compared with
        // LocalDateTime.now(), which uses the same zone, so both sides agree.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), TimeZone.getDefault().toZoneId()).plusHours(linkExpirationTime);
    }
}
