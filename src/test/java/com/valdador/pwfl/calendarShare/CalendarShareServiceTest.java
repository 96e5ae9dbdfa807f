/*
 * Starts the root context once for the class and stores one reader user named after a per-run
 * prefix. It then drives the calendar share service in two tests. One stores, lists, duplicates
 * and deletes a share with that user. The other checks the refusals for a missing kind, an unknown
 * user and an unknown group.
 */
package com.valdador.pwfl.calendarShare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 005_com's calendar shares, through the service bean of the root context: a share with a user is
 * stored once, listed for its owner and removed with its target.
 */
class CalendarShareServiceTest {

	private static XmlWebApplicationContext root;
	private static CalendarShareService shares;
	/**
	 * A nanosecond-based prefix keeps this run's users and owners apart from rows left by earlier
	 * runs.
	 */
	private static final String RUN = "cs" + System.nanoTime();

	@BeforeAll
	static void start() {
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		shares = root.getBean(CalendarShareService.class);
		TransactionWrapper.get().doInHibernateTransaction(session -> session.save(new User(RUN + "_reader")));
	}

	@AfterAll
	static void stop() {
		root.close();
	}

	private static CalendarShareDto share(String target, Boolean isGroup) {
		// The owner id is padded with spaces, yet lookups by the bare prefix find the share, so
		// the service stores it trimmed.
		return CalendarShareDto.builder().ownerId(" " + RUN + " ").shareResourceId(target).isGroup(isGroup).build();
	}

	@Test
	void aShareWithAUserIsStoredOnceListedForItsOwnerAndRemovedWithItsTarget() {
		Long id = shares.addCalendarShare(share(RUN + "_reader", false));

		List<CalendarShareDto> owned = shares.getCalendarSharesForOwner(RUN);
		assertEquals(1, owned.size());
		assertEquals(RUN + "_reader", owned.get(0).getShareResourceId());
		assertFalse(owned.get(0).getIsGroup());
		// Adding the same owner and target again fails.
		assertThrows(ServiceException.class, () -> shares.addCalendarShare(share(RUN + "_reader", false)));

		shares.deleteCalendarSharesByShareUserId(RUN + "_reader", false);
		assertFalse(shares.getCalendarShare(id).isPresent());
		// Deleting a share that no longer exists also fails with ServiceException.
		assertThrows(ServiceException.class, () -> shares.deleteCalendarShare(id));
	}

	@Test
	void aShareNeedsAnExistingTargetAndItsKind() {
		assertThrows(EmptyPropertyException.class, () -> shares.addCalendarShare(share(RUN + "_reader", null)));
		assertThrows(UserNotFoundException.class, () -> shares.addCalendarShare(share(RUN + "_nobody", false)));
		assertThrows(ServiceException.class, () -> shares.addCalendarShare(share(RUN + "_nogroup", true)));
		// None of the refused shares was stored, and the other test deletes its own share before
		// it ends.
		assertTrue(shares.getCalendarSharesForOwner(RUN).isEmpty());
	}
}
