package com.valdador.pwfl.audit.util;

import com.talrarex.util.Tools;

/**
 * Helpers for showing the values of audit entries.
 */
public class AuditTools {

	/**
	 * The user's first and last name; the login itself when there is no such user.
	 */
	public static String getUserRealName(String userId) {
		return Tools.GetRealUserName(userId);
	}
}
