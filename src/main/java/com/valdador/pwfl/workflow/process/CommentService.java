package com.valdador.pwfl.workflow.process;

import java.util.List;

/**
 * The comments on the activities of processes.
 */
public interface CommentService {

	/** Saves the comment; its id, or null where a comment listener refused it. */
	Long createComment(Comment comment);

	/** The comments of the process and of its parent and subprocesses. */
	List<Comment> getCommentsForProcess(String processId);
}
