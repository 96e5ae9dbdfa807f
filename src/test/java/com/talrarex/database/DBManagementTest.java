/*
 * Exercises the DBManagement and CoreTools queries over saved search views, their shares and
 * variables, comments, advanced-search counts and process counts per package version, on the
 * database that database-context.xml configures. A prefix built from System.nanoTime marks every
 * view name, user and package of a run, and the helper ids keeps only this run's views, so rows
 * left by other runs do not disturb the checks. start saves one group, one user in it, five views,
 * two shares and one view variable in a single Hibernate transaction. The tests read this fixture;
 * only the comment test and the package test write, and the package test deletes its own rows.
 */
package com.talrarex.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.view.ViewAccessLevel;

import java.util.List;

import javax.sql.DataSource;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.Package;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The saved search views, their variables and shares, and comments, through the legacy access
 * on the local PostgreSQL.
 */
class DBManagementTest {

	private static GenericXmlApplicationContext context;
	/**
	 * A new value each run keeps names apart between runs; the filtering in ids depends on this
	 * prefix.
	 */
	private static final String RUN = "i6_" + System.nanoTime();
	private static final String ANNA = RUN + "_anna", BOB = RUN + "_bob", CAROL = RUN + "_carol", GROUP = RUN + "_group";
	/**
	 * Only ANNA and GROUP are saved as entities. BOB and CAROL appear only as owner names on
	 * views.
	 */
	private static UserSearchViewTable annaPrivate, bobPublic, bobShared, carolToGroup, carolPrivate;

	@BeforeAll
	static void start() {
		context = new GenericXmlApplicationContext("classpath:database-context.xml");
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			UserGroup group = new UserGroup(GROUP);
			session.save(group);
			User anna = new User(ANNA);
			anna.getGroups().add(group);
			session.save(anna);
			annaPrivate = view(session, "a", ANNA, ViewAccessLevel.PRIVATE);
			bobPublic = view(session, "b", BOB, ViewAccessLevel.PUBLIC);
			bobShared = view(session, "c", BOB, ViewAccessLevel.PRIVATE);
			carolToGroup = view(session, "d", CAROL, ViewAccessLevel.PRIVATE);
			carolPrivate = view(session, "e", CAROL, ViewAccessLevel.PRIVATE);
			// bobShared is shared with ANNA with the flag "false" and carolToGroup with GROUP with
			// the flag "true". The share test shows isSearchViewShareExists telling the two apart
			// by the matching boolean.
			session.save(new UserSearchViewProtectionTable(bobShared.getId(), ANNA, "false"));
			session.save(new UserSearchViewProtectionTable(carolToGroup.getId(), GROUP, "true"));
			// The only variable of the run, "procDefId" on annaPrivate, which the lookup test
			// finds by name and counts.
			session.save(new AdvanceSearchVariableTable(String.valueOf(annaPrivate.getId()), "procDefId", "pkg#1#proc", null, null, "1", "on", null));
		});
	}

	private static UserSearchViewTable view(org.hibernate.Session session, String name, String owner, ViewAccessLevel level) {
		// Every view gets the source "advanceSearch", so a query filtered by the source
		// "searchProcess" finds none of them.
		UserSearchViewTable view = UserSearchViewTable.builder().viewName(RUN + name).userName(owner).accessLevel(level).source("advanceSearch").build();
		session.save(view);
		return view;
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	/**
	 * Keeps this run's views in the order the query returned them, so the list assertions check
	 * the order as well as the contents.
	 */
	private static List<Long> ids(List<UserSearchViewTable> views) {
		return views.stream().filter(v -> v.getViewName().startsWith(RUN)).map(UserSearchViewTable::getId).collect(Collectors.toList());
	}

	@Test
	void aUserSeesOwnPublicAndSharedViewsOnly() {
		DBManagement dbm = new DBManagement();
		// ANNA gets her own private view, BOB's public one, the one BOB shared with her and the
		// one CAROL shared with her group, in creation order. She does not get carolPrivate.
		assertEquals(List.of(annaPrivate.getId(), bobPublic.getId(), bobShared.getId(), carolToGroup.getId()),
				ids(dbm.GetAllUserSearchViewsForUserSource(ANNA, "advanceSearch")));
		assertEquals(List.of(), ids(dbm.GetAllUserSearchViewsForUserSource(ANNA, "searchProcess")));
		// BOB gets only his own two views; ANNA's private view and the group share, which he is
		// not part of, stay hidden.
		assertEquals(List.of(bobPublic.getId(), bobShared.getId()), ids(CoreTools.getAvailableViewsForUser(BOB)));
		assertEquals(List.of(annaPrivate.getId()), ids(dbm.GetAllUserSearchViewsForUserWithType(ANNA, "private")));
		// Filtered by type "public", only bobPublic is left; every other view of the run is
		// private.
		assertEquals(List.of(bobPublic.getId()), ids(dbm.GetAllUserSearchViewsForUserWithType(ANNA, "public")));
		// Without a user filter, all five views of the run are listed.
		assertEquals(5, ids(dbm.GetAllUserSearchViews()).size());
	}

	@Test
	void sharesAreToldApartByUserAndGroup() {
		assertTrue(CoreTools.isSearchViewShareExists(String.valueOf(bobShared.getId()), ANNA, false));
		assertFalse(CoreTools.isSearchViewShareExists(String.valueOf(bobShared.getId()), ANNA, true));
		assertTrue(CoreTools.isSearchViewShareExists(String.valueOf(carolToGroup.getId()), GROUP, true));
		assertFalse(CoreTools.isSearchViewShareExists(String.valueOf(carolPrivate.getId()), ANNA, false));
	}

	@Test
	void aViewAndItsVariablesAreFoundByIdAndName() {
		DBManagement dbm = new DBManagement();
		String id = String.valueOf(annaPrivate.getId());
		assertEquals(RUN + "a", dbm.getUserSearchView(id).getViewName());
		// An id that is not a number gives null rather than an exception.
		assertNull(dbm.getUserSearchView("not-a-number"));
		assertEquals("pkg#1#proc", dbm.getAdvanceSearchVariableByNameAndViewId("procDefId", id).getValue());
		assertNull(dbm.getAdvanceSearchVariableByNameAndViewId("processType", id));
		assertEquals(1, dbm.GetAllAdvanceSearchVariableInView(id).size());
	}

	@Test
	void aCommentIsStoredForItsProcess() {
		// addComments returns the generated id, and CommentDAO reads the comment back by that id
		// as a string.
		Long id = new DBManagement().addComments(new CommentsTable(RUN + "_proc", null, ANNA, "text", 1L));
		assertEquals("text", CommentDAO.getComment(String.valueOf(id)).getComment());
	}

	@Test
	void anAdvancedSearchIsCountedByTheRowsOfItsCountQuery() {
		// The result adds up the count column over all rows: 5 views of this run, then 5 + 1 = 6
		// once a second row with count 1 is added by UNION ALL.
		String count = "SELECT 'x' as nr, count(*) as count FROM pm_usersearchviews WHERE viewname LIKE '" + RUN + "%'";
		assertEquals(5, new DBManagement().getSizeAdavanceProcessSearch(null, ANNA, count));
		assertEquals(6, new DBManagement().getSizeAdavanceProcessSearch(null, ANNA, count + " UNION ALL SELECT 'y', 1"));
	}

	@Test
	void aPackageVersionCountsTheProcessesCreatedFromIt() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		long id = System.nanoTime();
		// Two definitions of package RUN whose fourth column is 3 and 4. Processes _1 and _2 point
		// to the first definition and _3 to the second, so internal version 3 should count 2.
		jdbc.update("INSERT INTO processdefinitions VALUES (?, 'proc', ?, 3, 0), (?, 'proc', ?, 4, 0)", id, RUN, id + 1, RUN);
		jdbc.update("INSERT INTO processes (id, objectid, version, processdefinition) VALUES (?, ?, 0, ?), (?, ?, 0, ?), (?, ?, 0, ?)",
				RUN + "_1", id, id, RUN + "_2", id + 1, id, RUN + "_3", id + 2, id + 1);
		Package pack = XMLUtil.parse("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + RUN + "' Name='p'/>");
		pack.setInternalVersion("3");
		assertEquals(2L, DBManagement.getCreatedProcessesForPackageCount(pack));
		pack.setInternalVersion("5");
		// A version that no definition carries counts 0.
		assertEquals(0L, DBManagement.getCreatedProcessesForPackageCount(pack));
		// Processes are deleted before the definitions they point to, and both by this run's ids
		// only.
		jdbc.update("DELETE FROM processes WHERE processdefinition IN (?, ?)", id, id + 1);
		jdbc.update("DELETE FROM processdefinitions WHERE packageid = ?", RUN);
	}
}
