/*
 * Decides when a login must show a captcha, and serves and checks the captcha images. Failed
 * attempts are tracked in two places: per HTTP session id in the inherited in-memory register with
 * a five-minute window, and per username through the persistent register service, which receives
 * the same window when counting. The rest variants skip the session-based record and touch only
 * the username-based one. Both requireCaptcha methods compare a count against the configured
 * attempts threshold, and a missing threshold turns captchas off. Image generation and answer
 * checking go through a captcha service built after construction.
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
import com.valdador.pwfl.cache.CacheFactory;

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
     * 5 * 60 * 1000 = 300000 ms; handed to the superclass as its window and reused for the
     * persistent count.
     */
    private static Long CLEAR_FAILED_LOGINS_TIME = 5 * 60 * 1000L; //5 minutes

    private final PersistentFailedLoggingRegisterService failedLoggingRegisterService;
    private final CacheFactory cacheFactory;
    /**
     * Assigned in init rather than the constructor, so it is null until the container runs the
     * post-construct callback.
     */
    private ImageCaptchaService internalCaptchaService;

    @Autowired
    public CaptchaService(PersistentFailedLoggingRegisterService persistentFailedLoggingRegisterService,
                          CacheFactory cacheFactory) {
        super(CLEAR_FAILED_LOGINS_TIME, cacheFactory);
        this.failedLoggingRegisterService = persistentFailedLoggingRegisterService;
        this.cacheFactory = cacheFactory;
    }

    @PostConstruct
    private void init() {
        this.internalCaptchaService = new DefaultManageableImageCaptchaService(
                new FastHashMapCaptchaStore(),
                new CaptchaEngine(),
                180,
                100000,
                75000);
    }

    @Transactional
    public void registerFailedLoginAttempt(String sessionId, String username) {
        registerFailedLoginAttempt(sessionId, username, false);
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
        invalidateFailedLogins(sessionId, username, false);
    }

    @Transactional
    public void invalidateFailedLogins(String sessionId, String username, boolean rest) {
        if (!rest) {
            super.invalidateFailedLogins(sessionId);
        }
        failedLoggingRegisterService.invalidateFailedLogins(username);
    }

    public boolean requireCaptcha(HttpSession session) {
        Long captchaAttempts = SystemProperties.getLong(DefinedSystemParameter.CAPTCHA_LOGIN_ATTEMPTS);
        if (captchaAttempts == null) {
            return false;
        }
        // With a threshold of 3, the third failed attempt within five minutes in the same session
        // makes this return true.
        return getFailedLoggingAttemptsCount(session.getId()) >= captchaAttempts;
    }

    @Transactional
    public boolean requireCaptcha(String username) {
        Long captchaAttempts = SystemProperties.getLong(DefinedSystemParameter.CAPTCHA_LOGIN_ATTEMPTS);
        if (captchaAttempts == null) {
            return false;
        }
        // Passes the same five-minute window, so the persistent count covers the same period as
        // the session count.
        return failedLoggingRegisterService.getFailedLoggingAttemptsCount(username, failedLoginInvalidateTime)
                >= captchaAttempts;
    }

    @SneakyThrows
    public byte[] getCaptcha(String captchaId) {
        BufferedImage image = internalCaptchaService.getImageChallengeForID(captchaId);
        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
            ImageIO.write(image, "jpeg", byteStream);
            byteStream.flush();
            return byteStream.toByteArray();
        }
    }

    public boolean validateCaptcha(String uuid, String captcha) {
        // Only non-empty answers are lowercased, so a null answer reaches the captcha service
        // unchanged instead of causing a NullPointerException here.
        if (StringUtils.isNotEmpty(captcha)) {
            captcha = captcha.toLowerCase();
        }
        return internalCaptchaService.validateResponseForID(uuid, captcha);
    }
}
