package com.talrarex.DelegacjeModule.conf;

import com.talrarex.DelegacjeModule.conf.json.OgolnyConf;

/**
 * The delegations module's configuration, as last read from its file.
 */
public class Configuration {

	private static OgolnyConf ogolnyConf;

	public static OgolnyConf getOgolnyConf() {
		return ogolnyConf;
	}

	public static void setOgolnyConf(OgolnyConf ogolnyConf) {
		Configuration.ogolnyConf = ogolnyConf;
	}
}
