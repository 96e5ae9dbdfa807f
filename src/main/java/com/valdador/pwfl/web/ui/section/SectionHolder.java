/*
 * Holds Section objects in a bounded in-memory cache keyed per logged-in user, so one request can
 * save a section and a later one can take it back. Both save and get build the same "user#key"
 * string.
 */
package com.valdador.pwfl.web.ui.section;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.plugin.framework.web.support.Section;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Provides
@Component
public class SectionHolder {

	private Cache<String, Section> sections;

	public SectionHolder() {
		// Entries drop 30 minutes after being put, or early once 5000 are held, and get then
		// returns null.
		sections = CacheBuilder.newBuilder()
				.maximumSize(5000)
				.expireAfterWrite(30, TimeUnit.MINUTES)
				.build();
	}

	public void save(Section section) {
		String key = SessionUtils.getLoggedUserName() + "#" + section.getKey();
		sections.put(key, section);
	}

	// Returns the saved section once; the entry is removed after retrieval
	@SuppressWarnings("unchecked")
	public <T extends Section> T get(String section) {
		String key = SessionUtils.getLoggedUserName() + "#" + section;
		// The unchecked cast means a wrong T fails with ClassCastException in the caller.
		T instance = (T) sections.getIfPresent(key);
		sections.invalidate(key);
		return instance;
	}

}
