/*
 * Generates a 10-character recovery code for a user and emails it using a localized template, with
 * the code substituted for the "@uuid@" placeholder. Codes live in an in-memory cache keyed by
 * user name, and entries expire 60 minutes after they are written. findForUser maps a code back to
 * its user name, and invalidateForUser drops a user's code. Because the key is the user name, a
 * new request replaces that user's earlier code.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.i18n.MessageHelper;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PasswordRecoveryService {

	private static final Logger log = LoggerFactory.getLogger(PasswordRecoveryService.class);

	private String PASSWORD_RECOVERY_TEMPLATE_PATH = "/templates/passwordRecoveryTemplate";
	private Integer PASSWORD_RECOVERY_CACHE_CLEAR_TIME_MIN = 60;
	private Integer CODE_LENGTH = 10;
	private Cache<String,String> passwordRecoveryCodeCache;

	@Autowired
	private EmailSupportService emailSupportService;

	@PostConstruct
	private void init() {
		// Built after injection; the expiry counts from the put, so reading a code does not extend
		// its life.
		passwordRecoveryCodeCache = CacheBuilder.newBuilder().expireAfterWrite(PASSWORD_RECOVERY_CACHE_CLEAR_TIME_MIN, TimeUnit.MINUTES).build();
	}

	public void sendPasswordRecoveryEmail(User user) {
		log.debug("Generating password recovery code for user {}", user.getUserName());
		// The code is cached before the email is sent, so if sending throws, the code still stays
		// in the cache until it expires.
		String uuid = generateRecoveryCode(user);
		log.debug("Sending password recovery email to {} for user {}", user.getEmail(), user.getUserName());
		HashMap<String, String> emailParams = new HashMap<>();
		emailParams.put("@uuid@", uuid.toString());
		Locale locale = emailSupportService.getUserLocale(user);
		InputStream emailTemplate = emailSupportService.getEmailTemplate(PASSWORD_RECOVERY_TEMPLATE_PATH, locale);
		emailSupportService.sendEmail(user.getEmail(), MessageHelper.getMessage("Resetowanie_hasla", locale), emailTemplate, emailParams);
		log.debug("Password recovery email for user {} has been sent", user.getUserName());
	}

	private String generateRecoveryCode(User user) {
		String uuid = generateUuid();
		// A second request for the same user overwrites the earlier code, so only the most recent
		// email's code can be found.
		passwordRecoveryCodeCache.put(user.getUserName(), uuid);
		return uuid;
	}

	private String generateUuid() {
		String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String lower = upper.toLowerCase();
		String digits = "0123456789";
		String allCharacters = upper + lower + digits;
		SecureRandom random = new SecureRandom();
		StringBuilder builder = new StringBuilder();
		// Each of the 10 characters is drawn uniformly from 62 symbols (26 upper, 26 lower, 10
		// digits).
		for (int i = 0; i<CODE_LENGTH; i++) {
			int index = random.nextInt(allCharacters.length());
			char character = allCharacters.charAt(index);
			builder.append(character);
		}
		return builder.toString();
	}

	/**
	 * Scans every live entry, because the cache is keyed by user name and not by code. The result
	 * is empty for an unknown, expired or null code. If two users held the same code, whichever
	 * entry the stream meets first wins.
	 */
	public Optional<String> findForUser(String uuid) {
		return passwordRecoveryCodeCache.asMap().entrySet().stream()
				.filter(entry -> entry.getValue().equals(uuid))
				.map(entry -> entry.getKey())
				.findFirst();
	}

	public void invalidateForUser(String username) {
		passwordRecoveryCodeCache.invalidate(username);
	}

}
