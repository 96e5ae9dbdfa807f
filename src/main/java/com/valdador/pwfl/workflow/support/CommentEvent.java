package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.workflow.process.Comment;

/**
 * A bean that a deployment may give to take part in adding comments: it may refuse a comment, and
 * hears of each one added.
 */
public interface CommentEvent {

	boolean checkComment(Comment comment);

	void afterCommentAdded(Comment comment);
}
