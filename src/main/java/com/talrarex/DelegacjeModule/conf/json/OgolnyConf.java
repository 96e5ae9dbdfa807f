package com.talrarex.DelegacjeModule.conf.json;

import java.util.LinkedHashMap;

/**
 * The general section of the delegations module's configuration (DelegacjeModule/conf/DelegacjeModuleConf.json),
 * each setting under its name, as the file holds it.
 */
public class OgolnyConf extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
