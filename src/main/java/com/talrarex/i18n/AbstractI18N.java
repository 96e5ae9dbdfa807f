package com.talrarex.i18n;

import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;

/**
 * The messages of a locale. The locale a session has chosen is kept under the Struts locale key,
 * where the user's locale resolver reads it.
 */
public abstract class AbstractI18N {

	/**
	 * Forgets the locale the session has chosen, so that the next request resolves it anew (from
	 * the settings of the user who has just logged in).
	 */
	public static void removeSessionLocale(HttpSession session) {
		session.removeAttribute(Globals.LOCALE_KEY);
	}
}
