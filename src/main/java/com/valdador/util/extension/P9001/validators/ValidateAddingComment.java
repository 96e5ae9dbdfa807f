/*
 * Requires a comment added in the current activity. It loads every comment of the process and adds
 * a global "Komentarz jest wymagany" error when none has the form's activity id.
 */
package com.valdador.util.extension.P9001.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.util.List;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja dodania komentarza w tym zadaniu", parameters = {})
public class ValidateAddingComment implements CustomValdadorFormValidator {

	private static Logger log = Logger.getLogger(ValidateAddingComment.class);

	/**
	 * Walidacja dodania komentarza w bieżącym zadaniu
	 * 
	 * @param customActivityForm
	 * @param validationErrors
	 */
	@Override
	public void validate(CustomActivityForm customActivityForm,
			ValidationErrors validationErrors,
			CustomParameter... customParameters) {
		log.info("Validateing comment");
		boolean bResult = false;
		CommentService commentService = ServiceFactory.getCommentService();
		// A process with no comments leaves bResult false, so the error is reported.
		List<Comment> alComments = commentService
				.getCommentsForProcess(customActivityForm.getProcessId());
		for (Comment comment : alComments) {
			// A compareToIgnoreCase result of 0 means the ids are equal ignoring case; the first
			// match ends the loop.
			if (comment.getActivityId().compareToIgnoreCase(customActivityForm.getActivityId()) == 0) {
				bResult = true;
				break;
			}

		}
		if (!bResult) {
			validationErrors.addGlobalError("Komentarz jest wymagany");
		}
	}
}
