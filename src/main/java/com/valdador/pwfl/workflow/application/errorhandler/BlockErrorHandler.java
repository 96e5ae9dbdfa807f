package com.valdador.pwfl.workflow.application.errorhandler;

import com.valdador.pwfl.workflow.application.ApplicationContext;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stops the activity's acceptance: leaves the comment, then fails with the message for the user
 * (else the error's own).
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class BlockErrorHandler extends CommentErrorHandler implements ApplicationErrorHandler {

	private String userMessage;

	@Override
	public void handle(Exception ex) {
		if (ApplicationContext.isActive()) {
			addCommentToActivity(ApplicationContext.current().getProcessId(), ApplicationContext.current().getActivityId());
		}
		throw new IllegalStateException(userMessage != null ? userMessage : ex.getMessage(), ex);
	}
}
