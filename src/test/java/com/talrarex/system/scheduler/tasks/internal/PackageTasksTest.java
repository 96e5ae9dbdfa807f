/*
 * Configures Shark from the default settings file, starts an administration context with the
 * scheduled-task services, and makes sure an admin user exists. The test inserts a version-2
 * process definition through JDBC, plus a process with one activity and one assignment that still
 * name the version-1 definition. run() stores a scheduled-task row that calls
 * PackageTasks.updateAllDefProcessesForToVersion with the package, the process, version 1 and a
 * target version. It triggers the task and polls the history until a finished entry appears.
 * definitionNames() joins the process, activity and assignment definition names into one string,
 * so one assertion shows whether all three moved together.
 */
package com.talrarex.system.scheduler.tasks.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.ScheduledTasks;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.scheduledtask.service.PeriodicTaskResolver;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.config.tomcat.TomcatService;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The package tasks of 026_internal, run from a row of the scheduled-task table as the task manager
 * runs it: the processes of one package version are moved to another version's definition.
 */
class PackageTasksTest {

	/**
	 * A run-unique prefix used as the package id and inside every inserted id and name.
	 */
	private static final String RUN = "i29pkg" + System.nanoTime() % 1000000;
	private static AnnotationConfigApplicationContext context;
	private static JdbcTemplate jdbc;

	@BeforeAll
	static void start() throws Exception {
		Properties settings = new Properties();
		try (var in = PackageTasksTest.class.getResourceAsStream("/config-defaults/PlusWorkflow.conf")) {
			// The default configuration file is loaded as properties and handed to Shark before
			// the context starts.
			settings.load(in);
		}
		Shark.configure(settings);
		context = AdministrationTestContext.start(UserInfoCache.class, TomcatService.class, PeriodicTaskResolver.class, ScheduledTaskHelper.class);
		AdministrationTestContext.transaction(context).executeWithoutResult(status -> {
			UserDao users = context.getBean(UserDao.class);
			// The admin user is created only when absent, so reruns against the same database do
			// not add a second one.
			if (users.findOneByProperty("userName", "admin") == null) {
				users.save(new User("admin", "admin"));
			}
			// the tasks run as admin; the test's user service reads in a transaction only
			UserInfoCache.get().get("admin");
		});
		jdbc = new JdbcTemplate(context.getBean(DataSource.class));
	}

	@AfterAll
	static void stop() {
		// The task manager is shut down first, while the context's beans are still open.
		ScheduledTasksManager.getInstance().shutdown();
		context.close();
	}

	/**
	 * Runs the package task once for the given target version and returns its finished history
	 * entry.
	 */
	private static ScheduledTaskHistory run(int toVersion) throws Exception {
		// The task name includes the target version, so the two runs store two distinct rows.
		ScheduledTasksTable task = new ScheduledTasksTable("st-" + RUN + toVersion, "", false, PackageTasks.class.getName(),
				"updateAllDefProcessesForToVersion", new Date(), null, null, false, 1L, true, null);
		task.setPeriodUnit(PeriodUnit.HOURS);
		task.setPlanMode(PlanMode.PERIODIC);
		// Each row holds a parameter type and value, stored as the type's name and the value as
		// text; for example, toVersion 9 becomes "int" and "9".
		Object[][] parameters = { { String.class, RUN }, { String.class, "proc" }, { int.class, 1 }, { int.class, toVersion } };
		for (int i = 0; i < parameters.length; i++) {
			// Parameter positions are numbered from 1 in the order listed above.
			task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task,
					((Class<?>) parameters[i][0]).getName(), String.valueOf(parameters[i][1]), i + 1));
		}
		ScheduledTasksTableDAO.save(task);
		// The task finishes on its own schedule, so its result is awaited by polling rather than
		// read at once.
		ScheduledTasks.executeScheduledTaskMethod(task.getId());
		// Up to 200 polls 100 ms apart, about 20 seconds, before the run is declared failed.
		for (int i = 0; i < 200; i++) {
			// Only history entries of this task that have a finish date count.
			List<ScheduledTaskHistory> history = AdministrationTestContext.transaction(context).execute(status ->
					context.getBean(SessionFactory.class).getCurrentSession()
							.createQuery("from ScheduledTaskHistory where task.id = :id and finishDate is not null", ScheduledTaskHistory.class)
							.setParameter("id", task.getId()).list());
			if (!history.isEmpty()) {
				return history.get(0);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the task did not run");
	}

	private static String definitionNames() {
		// coalesce turns a missing definition link into 0; before any move the text reads
		// "<RUN>#1#proc 0 <RUN>#1#proc <RUN>#1#proc".
		return jdbc.queryForObject("select p.pdefname || ' ' || coalesce(p.processdefinition, 0) || ' ' || a.pdefname || ' ' || s.activityprocessdefname"
				+ " from processes p join activities a on a.processid = p.id join assignmentstable s on s.activityid = a.id where p.id = ?",
				String.class, RUN + "_p");
	}

	@Test
	void theProcessesOfAVersionMoveToTheTargetVersionsDefinitionOnlyWhereItExists() throws Exception {
		// The process and activity take objectId + 1 and objectId + 2, so the three inserted
		// objectids differ.
		long objectId = System.nanoTime() % 1000000000L;
		// Definition names are built as package#version#process.
		String oldName = RUN + "#1#proc";
		// Only version 2 has a definition row, which is why the run with target 9 finds nothing to
		// move.
		jdbc.update("insert into processdefinitions (objectid, name, packageid, processdefinitionversion, processdefinitioncreated) values (?, ?, ?, 2, 0)",
				objectId, RUN + "#2#proc", RUN);
		jdbc.update("insert into processes (id, objectid, version, pdefname) values (?, ?, 0, ?)", RUN + "_p", objectId + 1, oldName);
		jdbc.update("insert into activities (id, objectid, version, processid, activitydefinitionid, pdefname) values (?, ?, 0, ?, 'act', ?)",
				RUN + "_a", objectId + 2, RUN + "_p", oldName);
		jdbc.update("insert into assignmentstable (activityid, processid, resourceid, activityprocessdefname) values (?, ?, 'anna', ?)",
				RUN + "_a", RUN + "_p", oldName);

		// version 9 has no definition: nothing moves
		assertTrue(run(9).isSuccess());
		// The run succeeds but leaves every name unchanged and the link still at 0.
		assertEquals(oldName + " 0 " + oldName + " " + oldName, definitionNames());

		assertTrue(run(2).isSuccess());
		String newName = RUN + "#2#proc";
		// After the move, all three names point to version 2 and the process links to the
		// definition's objectid.
		assertEquals(newName + " " + objectId + " " + newName + " " + newName, definitionNames());
	}
}
