/*
 * Configures Shark from the defaults file, then starts a database context from
 * database-context.xml with a ShaKey and a CheckProcessAccess bean added. The first test adds,
 * checks and deletes rights on dotted paths for a random user. A right is full on itself and on
 * deeper paths, partial on its ancestors and absent on siblings, and adding a deeper right turns
 * the upper one partial. The second test uploads a one-activity XPDL package and starts a process
 * as admin. It checks that the history opens with the ShaKey of the process id, or with a wrong
 * key once the user holds the view right for that process.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.workflow.CheckProcessAccess;

import java.util.Properties;
import java.util.UUID;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * The tree of rights: a right grants its whole subtree and leaves a partial right on each level
 * above it; and who may see a process's history.
 */
class AuthorizationTest {

	/**
	 * Makes users and right paths unique to this run, so rights left in the database by earlier
	 * runs do not interfere.
	 */
	private static final String SUFFIX = UUID.randomUUID().toString().replace("-", "");
	private static GenericXmlApplicationContext context;

	@BeforeAll
	static void start() throws Exception {
		Properties settings = new Properties();
		try (var in = AuthorizationTest.class.getResourceAsStream("/config-defaults/PlusWorkflow.conf")) {
			settings.load(in);
		}
		Shark.configure(settings);
		context = new GenericXmlApplicationContext();
		context.load("classpath:database-context.xml");
		// Registers Spring's annotation processors so that beans registered by hand get their
		// annotated dependencies injected.
		AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
		// The key is built from "secret", the same text the history test uses to make a valid key.
		context.registerBean(ShaKey.class, () -> new ShaKey("secret"));
		context.registerBean(CheckProcessAccess.class);
		// Refresh comes last, after every bean has been registered.
		context.refresh();
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void aRightCoversItsSubtreeAndPartlyItsParents() throws Exception {
		String user = "auth-" + SUFFIX;
		// A path four levels deep, such as system.t<suffix>.docclasses.5.
		String level = "system.t" + SUFFIX + ".docclasses.5";
		Authorization.addRight(level, user, false);
		// A path below the granted one inherits the full right.
		assertEquals(Authorization.nFULL, Authorization.checkRight(level + ".read", user, false, false));
		// The parent path gets only partial rights.
		assertEquals(Authorization.nPART, Authorization.checkRight("system.t" + SUFFIX + ".docclasses", user, false, false));
		// A sibling path gets nothing.
		assertEquals(Authorization.NO_RIGHT, Authorization.checkRight("system.t" + SUFFIX + ".docclasses.6", user, false, false));

		// a right below a full one lowers the full one to partial
		Authorization.addRight(level + ".read", user, false);
		// Once a right exists below it, the upper right reads as partial.
		assertEquals(Authorization.nPART, Authorization.checkRight(level, user, false, false));
		// The deeper right still covers its own subtree fully.
		assertEquals(Authorization.nFULL, Authorization.checkRight(level + ".read.all", user, false, false));

		Authorization.deleteRight(level + ".read", user, false);
		// Deleting the deeper right leaves the path with no right of its own.
		assertEquals(Authorization.NO_RIGHT, Authorization.checkRight(level + ".read", user, false, false));
	}

	@Test
	void theProcessKeyOrTheViewRightOpensTheHistory() throws Exception {
		String process = "hist" + SUFFIX;
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process
				+ "_pkg' Name='pkg'><WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='proc'><Activities>"
				+ "<Activity Id='a' Name='a'><Implementation><No/></Implementation></Activity></Activities>"
				+ "</WorkflowProcess></WorkflowProcesses></Package>");
		// The uploaded package is synchronized before a process of it is created.
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		SharkTransaction t = Shark.getInstance().createTransaction();
		SharkConnection connection = Shark.getInstance().getSharkConnection();
		connection.connect(t, "admin", "", "", "");
		// The process key becomes the id whose ShaKey opens the history.
		String processId = connection.createProcess(t, process + "_pkg", process).key(t);
		// Committing makes the new process visible to the access check.
		t.commit();

		CheckProcessAccess access = context.getBean(CheckProcessAccess.class);
		String user = "viewer-" + SUFFIX;
		// The user has no right yet, so only the matching key opens the history.
		assertTrue(access.canUserViewProcessHistory(user, processId, new ShaKey("secret").get(processId)));
		Authorization.addRight("system.workflow.processes.view." + process, user, false);
		// With the view right, even a wrong key is accepted.
		assertTrue(access.canUserViewProcessHistory(user, processId, "wrong key"));
		Authorization.deleteRight("system.workflow.processes.view." + process, user, false);
	}
}
