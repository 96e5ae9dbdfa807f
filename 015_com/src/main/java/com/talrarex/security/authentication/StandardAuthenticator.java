/*
 * Authenticates against the system's own user records. canAuthenticate runs the interceptor's
 * beforeSystemLogin hook and succeeds when getUser, with custom filters on, finds a candidate
 * whose stored password matches the typed one.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor.LoginType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.Exceptions;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.utilities.MiscUtilities;

/**
 *
 * Klasa uwierzytelnienia w systemie Plusworkflow. Implementuje 'canAuthenticate()', która sprawdza, czy możliwe jest zalogowanie do systemu.
 *
 */
public class StandardAuthenticator extends AbstractAuthenticator {

	private static final Logger log = Logger.getLogger(StandardAuthenticator.class);

	public StandardAuthenticator(WorkflowPrincipal principal, HttpSession session) {
		super(principal, session, LoginType.PLUSWORKFLOW);
	}

	@Override
	protected boolean canAuthenticate() {
		try {
			interceptor.beforeSystemLogin(principal, loginType);
			log.debug("Uwierzytelnianie w systemie. Użytkownik: " + principal.getUsername());
			// The user found here is cached; authenticate's getUser(false) reuses it while the
			// principal's name is unchanged, so the password filter still governs which user logs
			// in.
			return getUser(true) != null;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	protected List<User> customFilterPotentialUsers(List<User> users) {
		// Keeps only candidates whose stored password equals the digest of the typed password. The
		// digest is recomputed for each candidate, and an empty result makes getUser return null.
		return users.stream()
				.filter(user -> (Boolean) Exceptions.sneakyThrows(() -> StringUtils.equals(MiscUtilities.passwordDigest(principal.getPassword()), user.getPassword())))
				.collect(Collectors.toList());
	}

}
