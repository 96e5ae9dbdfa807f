/*
 * Checks that a section saved while one user is logged in is handed back only to that user, and
 * only once: loggedIn swaps the thread's request for a fresh session with another "username", so
 * each get runs as whoever logged in last.
 */
package com.valdador.pwfl.web.ui.section;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.valdador.plugin.framework.web.support.Section;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class SectionHolderTest {

	private static void loggedIn(String userName) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute("username", userName);
		// Binding the mock request to the current thread is what lets code reading
		// RequestContextHolder see this session; every call replaces the previous binding.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	@AfterEach
	void leave() {
		// Clears the thread's binding so the last user of one test does not leak into a later test
		// on the same thread.
		RequestContextHolder.resetRequestAttributes();
	}

	@Test
	void sectionIsHandedOnceToTheUserWhoSavedIt() {
		SectionHolder holder = new SectionHolder();
		Section section = new Section("history");
		loggedIn("anna");
		holder.save(section);
		loggedIn("jan");
		assertNull(holder.get("history"));
		loggedIn("anna");
		assertSame(section, holder.get("history"));
		assertNull(holder.get("history"));
	}
}
