/*
 * Counts failed logins in two places, a per-session counter kept by the inherited register and a
 * per-username count kept by the injected persistent service, and decides from either count
 * whether a CAPTCHA is required. The threshold is read on every check from the
 * CAPTCHA_LOGIN_ATTEMPTS system property, and when it is unset no CAPTCHA is ever demanded. Image
 * challenges come from a JCaptcha service that init builds after injection, so getCaptcha and
 * validateCaptcha depend on init having run.
 */
package com.valdador.pwfl.administration.user.security.captcha.service;

import com.octo.captcha.service.captchastore.FastHashMapCaptchaStore;
import com.octo.captcha.service.image.DefaultManageableImageCaptchaService;
import com.octo.captcha.service.image.ImageCaptchaService;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.security.AbstractFailedLoggingRegister;
import com.valdador.pwfl.administration.user.security.captcha.CaptchaEngine;
import com.valdador.pwfl.administration.user.security.service.PersistentFailedLoggingRegisterService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CaptchaService extends AbstractFailedLoggingRegister {

    /**
     * Evaluates to 1000 * 60 * 5 = 300000, five minutes in milliseconds, and is handed to the
     * superclass constructor.
     */
    private static Long CLEAR_FAILED_LOGINS_TIME = 1000 * 60 * 5L;

    @Autowired
    private PersistentFailedLoggingRegisterService failedLoggingRegisterService;
    private ImageCaptchaService internalCaptchaService;

    public CaptchaService() {
        super(CLEAR_FAILED_LOGINS_TIME);
    }

    @PostConstruct
    private void init() {
        // Challenges are kept in an in-memory store owned by this bean, so an id issued through
        // getCaptcha can only be validated by this same instance.
        internalCaptchaService = new DefaultManageableImageCaptchaService(new FastHashMapCaptchaStore(),
                new CaptchaEngine(), 180, 100000, 75000);
    }

    @Transactional
    public void registerFailedLoginAttempt(String sessionId, String username) {
        this.registerFailedLoginAttempt(sessionId, username, false);
    }

    @Transactional
    public void registerFailedLoginAttempt(String sessionId, String username, boolean rest) {
        if (!rest) {
            super.registerFailedLoginAttempt(sessionId);
        }
        failedLoggingRegisterService.registerFailedLoginAttempt(username);
    }

    @Transactional
    public void invalidateFailedLogins(String sessionId, String username) {
        this.invalidateFailedLogins(sessionId, username, false);
    }

    @Transactional
    public void invalidateFailedLogins(String sessionId, String username, boolean rest) {
        if (!rest) {
            super.invalidateFailedLogins(sessionId);
        }
        failedLoggingRegisterService.invalidateFailedLogins(username);
    }

    /**
     * Session-based check: with the property set to 3, a session holding 3 or more recorded
     * failures gets true and a session with 2 gets false.
     */
    public boolean requireCaptcha(HttpSession session) {
        Long captchaAttempts = SystemProperties.getLong(DefinedSystemParameter.CAPTCHA_LOGIN_ATTEMPTS);
        if (captchaAttempts == null) {
            return false;
        }
        return getFailedLoggingAttemptsCount(session.getId()) >= captchaAttempts;
    }

    @Transactional
    public boolean requireCaptcha(String username) {
        Long captchaAttempts = SystemProperties.getLong(DefinedSystemParameter.CAPTCHA_LOGIN_ATTEMPTS);
        if (captchaAttempts == null) {
            return false;
        }
        return failedLoggingRegisterService.getFailedLoggingAttemptsCount(username,
                failedLoginInvalidateTime) >= captchaAttempts;
    }

    @SneakyThrows
    public byte[] getCaptcha(String captchaId) {
        // Creates the challenge for this id, which validateCaptcha later checks against the same
        // id.
        BufferedImage image = internalCaptchaService.getImageChallengeForID(captchaId);
        byte[] byteImage;
        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
            // Encodes the image as JPEG into memory, and the byte array is built only after the
            // write and flush have finished.
            ImageIO.write(image, "jpeg", byteStream);
            byteStream.flush();
            byteImage = byteStream.toByteArray();
        }
        return byteImage;
    }

    public boolean validateCaptcha(String uuid, String captcha) {
        // A non-empty answer is lower-cased before validation, while null or empty answers are
        // passed through unchanged.
        if (StringUtils.isNotEmpty(captcha)) {
            captcha = captcha.toLowerCase();
        }
        return internalCaptchaService.validateResponseForID(uuid, captcha);
    }

}
