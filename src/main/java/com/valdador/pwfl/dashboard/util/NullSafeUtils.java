package com.valdador.pwfl.dashboard.util;

import com.valdador.plugin.framework.web.support.WebLink;

/**
 * Null safe utility methods.
 */
public abstract class NullSafeUtils {
	
	/**
	 * Null safe method of getting {@link WebLink} path
	 * 
	 * @param link {@link WebLink} that path is returned from
	 * @return path or {@code null} if {@code link} is {@code null}
	 */
	public static String getWebLinkPath(WebLink link) {
		// A null link short-circuits here, before getPath is ever called.
		if (link == null) {
			return null;
		}
		// A non-null link returns whatever getPath gives, which may itself be null.
		return link.getPath();
	}
}
