/*
 * Builds each row action directly and checks its type, URL or confirmation key, with no container
 * or database.
 */
package com.valdador.pwfl.workflow.view.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.workflow.view.ViewResultAction.ViewResultActionType;

import org.junit.jupiter.api.Test;

class ViewResultActionsTest {

	@Test
	void openActivityLinksToTheActivityOfTheRow() {
		OpenActivityAction action = new OpenActivityAction("proc 1", "act1");
		assertEquals(ViewResultActionType.OpenActivity, action.getType());
		String url = action.getUrl();
		assertEquals(true, url.startsWith("ProcesActivity.do?"));
		// The space in the process key is encoded as a plus sign in the query string.
		assertEquals(true, url.contains("processKey=proc+1") && url.contains("activityId=act1"), url);
	}

	@Test
	void processHistoryLeavesABlankTokenOut() {
		// A blank token is left out, so the URL carries only the process id; a non-blank one is
		// added as key.
		assertEquals("ShowProcessHistory.do?ProcessId=p1", new ShowProcessHistoryAction("p1", " ").getUrl());
		assertEquals(true, new ShowProcessHistoryAction("p1", "k").getUrl().contains("key=k"));
	}

	@Test
	void deleteProcessAsksForConfirmation() {
		DeleteProcessAction action = new DeleteProcessAction("p1");
		// Deletion carries a message key for the confirmation prompt, and its URL names only the
		// process.
		assertEquals("Czy_na_pewno_chcesz_usunac", action.getConfirmationKey());
		assertEquals("DeleteProcess.do?ProcessId=p1", action.getUrl());
	}
}
