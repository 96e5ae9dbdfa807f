/*
 * Runs CommentDAO's static methods against the database set up by database-context.xml. Two
 * comments are added to one process and read back in order, one is found by its timestamp, changed
 * and reread by id, and the other is deleted. The fixed process id is cleared both before and
 * after the run, so leftovers from a failed run do not skew the counts.
 */
package com.valdador.pwfl.persistence.comments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * The comments of a process, kept through the thread's own Hibernate session.
 */
class CommentDAOTest {

	/**
	 * Static because JUnit's BeforeAll and AfterAll methods here are static.
	 */
	private static GenericXmlApplicationContext context;

	@BeforeAll
	static void start() {
		context = new GenericXmlApplicationContext("classpath:database-context.xml");
		CommentDAO.deleteAllCommentsForProcess("comment_test_process");
	}

	@AfterAll
	static void stop() {
		CommentDAO.deleteAllCommentsForProcess("comment_test_process");
		HibernateUtil.closeSession();
		context.close();
	}

	@Test
	void addsChangesFindsAndDeletesTheCommentsOfAProcess() {
		Long first = CommentDAO.addComment(new CommentsTable("comment_test_process", "act1", "admin", "first", 1000L));
		Long second = CommentDAO.addComment(new CommentsTable("comment_test_process", "act2", "admin", "second", 2000L));
		// Ids grow with each add, so the second is larger than the first.
		assertTrue(first > 0 && second > first);

		List<CommentsTable> comments = CommentDAO.getAllCommentsForProcess("comment_test_process");
		assertEquals(List.of("first", "second"), comments.stream().map(CommentsTable::getComment).toList());

		// 2000L is the timestamp given to the second comment, so this finds it.
		CommentsTable atTime = CommentDAO.getCommentForTime("comment_test_process", 2000L);
		atTime.setComment("changed");
		// changeComment returns the id of the comment it updated.
		assertEquals(second, CommentDAO.changeComment(atTime));
		assertEquals("changed", CommentDAO.getComment(second.toString()).getComment());

		CommentDAO.deleteComment(first);
		assertNull(CommentDAO.getComment(first.toString()));
		assertEquals(1, CommentDAO.getAllCommentsForProcess("comment_test_process").size());
	}
}
