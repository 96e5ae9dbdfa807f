/*
 * Starts the web root context, saves two active users and uploads a one-activity process package
 * whose activity is assigned to the first user and names two check-acceptation variables, then
 * syncs the package's roles. Each test starts a fresh process through run() and calls
 * AssignmentManager on its open activity: a handover to the second user, a handover refused to a
 * user who does not hold it, and a listing of holders over a JNDI-bound data source. The RUN
 * prefix makes every user, package and process id unique per run, so repeated runs on one database
 * do not clash.
 */
package com.talrarex.util.extension.admProcess.changeUser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 027_changeUser's administrative change of an activity's user in the engine that the root context
 * starts: the activity is copied for the new user, and the users of its check-acceptation variables follow.
 */
class ChangeUserTest {

	/**
	 * "i29b" plus the first ten hex digits of a random UUID; all logins and ids derive from it.
	 * Only RUN+"a" and RUN+"b" are saved as users, while "c" and "d" appear only inside the
	 * variables and "x" nowhere.
	 */
	private static final String RUN = "i29b" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);

	private static XmlWebApplicationContext root;

	@BeforeAll
	static void start() throws Exception {
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		// Saving in a transaction commits both users before the package that assigns RUN+"a" is
		// uploaded.
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			for (String name : List.of(RUN + "a", RUN + "b")) {
				User user = new User(name, "x");
				user.setActive(true);
				root.getBean(UserDao.class).save(user);
			}
		});
		// sprawdzajacy starts as "a;c" and zaakceptowali as "a;d" (each with the RUN prefix); the
		// CHECK_ACCEPTATION value names both variables, separated by an XML newline entity.
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + RUN + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + RUN + "' Name='zmiana'><DataFields>" + field("sprawdzajacy", RUN + "a;" + RUN + "c")
				+ field("zaakceptowali", RUN + "a;" + RUN + "d") + "</DataFields><Participants><Participant Id='nikt' Name='nikt'>"
				+ "<ParticipantType Type='ROLE'/></Participant></Participants><Activities><Activity Id='akceptacja' Name='akceptacja'>"
				+ "<Implementation><No/></Implementation><Performer>nikt</Performer><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='ASSIGNMENT' Value='" + RUN + "a'/><ExtendedAttribute Name='CHECK_ACCEPTATION' "
				+ "Value='checkVarId=sprawdzajacy&#10;acceptVarId=zaakceptowali'/></ExtendedAttributes></Activity></Activities>"
				+ "</WorkflowProcess></WorkflowProcesses></Package>");
		// Synchronizing after the upload makes the package known to the engine before its roles
		// are synced and processes are created from it.
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		new TransactionTemplate(root.getBean(PlatformTransactionManager.class))
				.executeWithoutResult(status -> ServiceFactory.getRoleService().syncRolesWithPackage(RUN + "_pkg"));
	}

	@AfterAll
	static void stop() {
		// Only the context is closed; users, package and processes stay in the database, which the
		// RUN prefix tolerates.
		root.close();
	}

	private static String field(String id, String value) {
		// The value goes in unescaped, so it must not hold XML special characters.
		return "<DataField Id='" + id + "' Name='" + id + "'><DataType><BasicType Type='STRING'/></DataType><InitialValue>" + value
				+ "</InitialValue></DataField>";
	}

	/**
	 * Creates and starts one RUN process as "admin" in its own engine transaction: it commits on
	 * success, and on any exception rolls back and rethrows.
	 */
	private static WfProcess run() throws Exception {
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection connection = Shark.getInstance().getSharkConnection();
			connection.connect(t, "admin", "", "", "");
			WfProcess process = connection.createProcess(t, RUN + "_pkg", RUN);
			process.start(t);
			t.commit();
			return process;
		} catch (Exception e) {
			t.rollback();
			throw e;
		} finally {
			// Runs in finally, so processes locked by the transaction are unlocked on both the
			// commit and the rollback path before the transaction is released.
			Shark.getInstance().unlockProcesses(t);
			t.release();
		}
	}

	private static Set<String> users(Object value) {
		// Example: "xa;xc" gives {xa, xc}. Order and duplicates are lost, and a trailing ";" adds
		// no empty entry because split drops trailing empty strings.
		return new HashSet<>(Arrays.asList(((String) value).split(";")));
	}

	@Test
	void theActivityIsCopiedForTheNewUserWhoTakesTheOldOnesPlaceInTheCheckingUsers() throws Exception {
		WfProcess process = run();
		// Takes the first open, not-started activity, the package's only one.
		WfActivity activity = process.get_activities_in_state(null, "open.not_running.not_started").get_next_n_sequence(null, 0)[0];
		String copy = AssignmentManager.updateAssignmentsByCriteria(process.key(null), activity.key(null), RUN + "a", RUN + "b");

		assertNotEquals(activity.key(null), copy);
		// The handed-over original is closed, while its copy is now the open activity.
		assertTrue(activity.state(null).startsWith("closed"));
		WfActivity moved = process.get_activities_in_state(null, "open.not_running.not_started").get_next_n_sequence(null, 0)[0];
		assertEquals(copy, moved.key(null));
		assertEquals(RUN + "b", moved.get_sequence_assignment(null, 0)[0].assignee(null).resource_key(null));
		Map<?, ?> variables = process.process_context(null);
		// "a;c" becomes {b, c} because b takes a's place; in zaakceptowali "a;d" becomes {d}, with
		// a removed and b not added.
		assertEquals(Set.of(RUN + "b", RUN + "c"), users(variables.get("sprawdzajacy")));
		assertEquals(Set.of(RUN + "d"), users(variables.get("zaakceptowali")));
	}

	@Test
	void aUserWhoDoesNotHoldTheActivityCannotHandItOn() throws Exception {
		WfProcess process = run();
		WfActivity activity = process.get_activities_in_state(null, "open.not_running.not_started").get_next_n_sequence(null, 0)[0];
		Exception refused = assertThrows(Exception.class,
				() -> AssignmentManager.updateAssignmentsByCriteria(process.key(null), activity.key(null), RUN + "x", RUN + "b"));
		assertTrue(refused.getMessage().startsWith("Brak mo\u017cliwo\u015bci przypisania zadania"), refused.getMessage());
	}

	@Test
	void theHoldersOfAProcesssActivitiesAreListedUnsortedWhereNoSortColumnIsGiven() throws Exception {
		WfProcess process = run();
		// emptyActivatedContextBuilder activates a new, empty JNDI context, so the data source
		// must be bound here before the listing calls.
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/PlusWorkflowResource", root.getBean(DataSource.class));
		// Empty resourceid, sort column and order are the case under test; only RUN+"a", the
		// initial assignee, holds the activity.
		List<Map<String, String>> holders = AssignmentManager.getAllActivitiesByUser(new HashMap<>(Map.of("activityprocessid", process.key(null))),
				Map.of("resourceid", ""), "", "");
		assertEquals(List.of(RUN + "a"), holders.stream().map(holder -> holder.get("resourceid")).toList());
		// Only checks that the criteria variant with a null third argument does not throw.
		AssignmentManager.getAllActivitiesByCriteria(new HashMap<>(Map.of("activityprocessid", process.key(null))), Map.of("resourceid", ""), null, "");
	}
}
