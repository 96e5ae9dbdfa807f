package com.valdador.pwfl.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The key that a link carries beside a process or activity id: the SHA-256 of the id with the
 * installation's secret (cipher.secret), so that a link to another id cannot be made by hand.
 */
@Component
public class ShaKey {

	private final String secret;

	public ShaKey(@Value("${cipher.secret:}") String secret) {
		this.secret = secret;
	}

	public String get(String id) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest((secret + id).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
