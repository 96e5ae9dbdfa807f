package com.valdador.pwfl.workflow.application.errorhandler;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * An error handler that leaves its comment, when it has one, on the activity whose application failed.
 */
@Data
public abstract class CommentErrorHandler {

	private String comment;

	protected void addCommentToActivity(String processId, String activityId) {
		if (StringUtils.isBlank(comment)) {
			return;
		}
		Comment activityComment = new Comment();
		activityComment.setProcessId(processId);
		activityComment.setActivityId(activityId);
		activityComment.setComment(comment);
		SpringContext.getBean(CommentService.class).createComment(activityComment);
	}
}
