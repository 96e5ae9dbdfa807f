/*
 * Caches each user's menu tab list and loads it through MenuTabFactory on a miss. The cache keeps
 * up to 1000 users, and each entry expires a configured number of seconds after loading. The class
 * registers an Authorization listener when first used, and clear drops one user's entry so the
 * next get rebuilds it.
 */
package com.talrarex.util.menuitem;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.talrarex.util.Authorization;
import com.talrarex.util.MenuData;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuTabCache {
	
	private static Logger log =  LoggerFactory.getLogger(MenuTabCache.class);
	private static final int MAX_CACHE_SIZE = 1000;
	/**
	 * Read once at class initialisation, so changing the parameter later does not affect the
	 * running cache.
	 */
	private static final int EXPIRE_TIME = SystemProperties.getLong(DefinedSystemParameter.CACHE_MENUTAB_EXPIRATIONTIME).intValue();
	
	private static LoadingCache<String, List<MenuData>> menuDataCache = CacheBuilder.newBuilder().maximumSize(MAX_CACHE_SIZE)
		.expireAfterWrite(EXPIRE_TIME, TimeUnit.SECONDS).build(
		new CacheLoader<String, List<MenuData>>() {
			@Override
			public List<MenuData> load(String username) throws Exception {
				return MenuTabFactory.getMenuItems(username);
			}
		});
	
	static {
		Authorization.addListener(new MenuTabCacheListener());
	}
	
	public static List<MenuData> get(String username) {
		try {
			// Guava wraps unchecked loader failures, such as the IllegalStateException from
			// getMenuItems, in UncheckedExecutionException. That exception is not caught here and
			// reaches the caller.
			return menuDataCache.get(username);
			
		} catch (ExecutionException e) {
			log.error("Can't get menu items from cache for user: " + username, e);
		}
		// Reached only after a checked loader failure.
		return null;
	}
	
	public static void clear(String username) {
		menuDataCache.invalidate(username);
	}
	
}
