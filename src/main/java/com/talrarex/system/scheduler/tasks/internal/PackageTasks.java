/*
 * Moves workflow process instances from one version of a process package to another by rewriting
 * the definition name and definition id stored on the processes, assignmentstable and activities
 * rows. It also loads and closes packages. A definition name is the package id, the version and
 * the process definition id joined by "#". Each migration first looks up the object id of the
 * target definition and changes nothing when no such row exists. The JDBC methods all end in
 * updateAllDefProcessesFromToVersion or its single-version twin. The transactional methods first
 * add the variables that the target definition introduces, and only then rewrite the rows.
 */
package com.talrarex.system.scheduler.tasks.internal;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.talrarex.database.DBManagement;
import com.talrarex.database.ProcessTypesTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.ComponentFactory;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.PackageHasActiveProcesses;
import org.enhydra.shark.api.client.wfservice.PackageInUse;
import org.enhydra.shark.api.client.wfservice.PackageInvalid;
import org.enhydra.shark.api.internal.instancepersistence.ActivityVariablePersistenceInterface;
import org.enhydra.shark.api.internal.instancepersistence.PersistenceException;
import org.enhydra.shark.api.internal.instancepersistence.PersistentManagerInterface;
import org.enhydra.shark.api.internal.instancepersistence.ProcessVariablePersistenceInterface;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Holds only static methods and the shared logger, so nothing is kept between calls except the
 * logger.
 */
public class PackageTasks {

	/**
	 * Shared by every method: trace marks entry and exit, debug shows each SQL text, and error
	 * records the exceptions that most methods swallow.
	 */
	public static Logger sysTaskLog = Logger.getLogger(PackageTasks.class);

	/**
	 * Funkcja uaktualnia procesy ze wskazanej wersji pakietu do wersji docelowej
	 *
	 * @param sPkgId - identyfikator pakietu procesu
	 * @param sProcessDefId - typ procesu
	 * @param iForVersion - wersja pakietu dla której procesy zostana uaktualnione
	 * @param iToVersion - wersja pakietu do której procesy powinny zostac uaktualnione
	 */
	public static void updateAllDefProcessesForToVersion(String sPkgId, String sProcessDefId, int iForVersion, int iToVersion) {
		sysTaskLog.trace("updateAllDefProcessesForToVersion");
		Connection con = null;
		try {
			// Target name, for example package "pkg", version 3 and definition "order" give
			// "pkg#3#order"; the same layout is used for the source name so the where clauses can
			// match it exactly.
			String sNewProcDefName = sPkgId + "#" + iToVersion + "#" + sProcessDefId;
			String sProcessDefinition = "";
			con = DBManagement.ConnectToDB();
			// The object id column name comes from NativeDatabase rather than being written into
			// the SQL, so the same query text is used whatever that column is called.
			String sQuerry = "select " + NativeDatabase.getSharkObjectIdColumnName() + " from processdefinitions where name = ?";
			// Every statement is guarded by isClosed; if the connection is already closed, that
			// step is skipped silently rather than failing.
			if (!con.isClosed()) {
				ResultSet rs = null;
				PreparedStatement st = null;
				st = con.prepareStatement(sQuerry);
				st.setString(1, sNewProcDefName);
				rs = st.executeQuery();
				// Only the first matching row is read; when none matches, sProcessDefinition stays
				// empty and the update branch below is skipped.
				if (rs.next()) {
					sProcessDefinition = rs.getString(NativeDatabase.getSharkObjectIdColumnName());
				}
				rs.close();
				st.close();
			}

			// The null test covers a SQL NULL id returned by getString; the empty test covers the
			// case where no definition row was found.
			if (sProcessDefinition != null && sProcessDefinition.compareToIgnoreCase("") != 0) {
				String sOldProcDefName = sPkgId + "#" + iForVersion + "#" + sProcessDefId;
				// Only the single version iForVersion is migrated here; the three tables are
				// updated in the order processes, assignmentstable, activities, each matched by
				// the old definition name.
				sQuerry = "update processes set pdefname = ? , processdefinition = '" + sProcessDefinition + "' where pdefname = ?";
				if (!con.isClosed()) {
					PreparedStatement st = null;
					st = con.prepareStatement(sQuerry);
					st.setString(1, sNewProcDefName);
					st.setString(2, sOldProcDefName);
					sysTaskLog.debug("Start querry");
					sysTaskLog.debug("Querry: " + sQuerry);
					st.execute();
					sysTaskLog.debug("Querry completed");
					st.close();
					sysTaskLog.debug("End Querry");
				}
				sQuerry = "update assignmentstable set activityprocessdefname = ? where activityprocessdefname = ?";
				if (!con.isClosed()) {
					PreparedStatement st = null;
					st = con.prepareStatement(sQuerry);
					st.setString(1, sNewProcDefName);
					st.setString(2, sOldProcDefName);
					sysTaskLog.debug("Start querry");
					sysTaskLog.debug("Querry: " + sQuerry);
					st.execute();
					sysTaskLog.debug("Querry completed");
					st.close();
					sysTaskLog.debug("End Querry");
				}
				sQuerry = "update activities set pdefname = ? where pdefname = ?";
				if (!con.isClosed()) {
					PreparedStatement st = null;
					st = con.prepareStatement(sQuerry);
					st.setString(1, sNewProcDefName);
					st.setString(2, sOldProcDefName);
					sysTaskLog.debug("Start querry");
					sysTaskLog.debug("Querry: " + sQuerry);
					st.execute();
					sysTaskLog.debug("Querry completed");
					st.close();
					sysTaskLog.debug("End Querry");
				}
			} else {
				sysTaskLog.debug("ProcessDefinition for processDef:" + sNewProcDefName + " is null");
			}
		} catch (Exception e) {
			sysTaskLog.error("Exception: " + e.getMessage(), e);
		} finally {
			// Runs on success and failure alike, so the connection obtained above is always handed
			// back to DBManagement.
			DBManagement.CloseConnection(con);
		}
		sysTaskLog.trace("updateAllDefProcessesForToVersion finished");
	}

	/**
	 * Funkcja uaktualnia procesy ze starej wersji pakietu z wskazanym wersji
	 *
	 * @param sPkgId - identyfikator pakietu procesu
	 * @param sProcessDefId - typ procesu
	 * @param iFromVersion - wersja pakietu dla którego procesy zostana uaktualnione
	 * @param iToVersion - wersja pakietu do której procesy powinny zostac uaktualnione
	 */
	public static void updateAllDefProcessesFromToVersion(String sPkgId, String sProcessDefId, int iFromVersion, int iToVersion) {
		sysTaskLog.trace("updateAllDefProcessesFromToVersion");
		Connection con = null;
		try {
			String sNewProcDefName = sPkgId + "#" + iToVersion + "#" + sProcessDefId;
			String sProcessDefinition = "";
			con = DBManagement.ConnectToDB();
			String sQuerry = "select " + NativeDatabase.getSharkObjectIdColumnName() + " from processdefinitions where name = ?";
			if (!con.isClosed()) {
				ResultSet rs = null;
				PreparedStatement st = null;
				st = con.prepareStatement(sQuerry);
				st.setString(1, sNewProcDefName);
				rs = st.executeQuery();
				if (rs.next()) {
					sProcessDefinition = rs.getString(NativeDatabase.getSharkObjectIdColumnName());
				}
				rs.close();
				st.close();
			}

			// The same guard as the single-version method: with no target definition id, no
			// version is touched.
			if (sProcessDefinition != null && sProcessDefinition.compareToIgnoreCase("") != 0) {
				// The range is half-open: from 2 to 5 migrates versions 2, 3 and 4 into version 5.
				// When iFromVersion is not below iToVersion, nothing is updated.
				for (int i = iFromVersion; i < iToVersion; i++) {
					String sOldProcDefName = sPkgId + "#" + i + "#" + sProcessDefId;
					// The target definition id is the same for every iteration; only the old name
					// bound to the second parameter changes per version.
					sQuerry = "update processes set pdefname = ? , processdefinition = '" + sProcessDefinition + "' where pdefname = ?";
					if (!con.isClosed()) {
						PreparedStatement st = null;
						st = con.prepareStatement(sQuerry);
						st.setString(1, sNewProcDefName);
						st.setString(2, sOldProcDefName);
						sysTaskLog.debug("Start querry");
						sysTaskLog.debug("Querry: " + sQuerry);
						st.execute();
						sysTaskLog.debug("Querry completed");
						st.close();
						sysTaskLog.debug("End Querry");
					}
					sQuerry = "update assignmentstable set activityprocessdefname = ? where activityprocessdefname = ?";
					if (!con.isClosed()) {
						PreparedStatement st = null;
						st = con.prepareStatement(sQuerry);
						st.setString(1, sNewProcDefName);
						st.setString(2, sOldProcDefName);
						sysTaskLog.debug("Start querry");
						sysTaskLog.debug("Querry: " + sQuerry);
						st.execute();
						sysTaskLog.debug("Querry completed");
						st.close();
						sysTaskLog.debug("End Querry");
					}
					sQuerry = "update activities set pdefname = ? where pdefname = ?";
					if (!con.isClosed()) {
						PreparedStatement st = null;
						st = con.prepareStatement(sQuerry);
						st.setString(1, sNewProcDefName);
						st.setString(2, sOldProcDefName);
						sysTaskLog.debug("Start querry");
						sysTaskLog.debug("Querry: " + sQuerry);
						st.execute();
						sysTaskLog.debug("Querry completed");
						st.close();
						sysTaskLog.debug("End Querry");
					}
				}
			} else {
				sysTaskLog.debug("ProcessDefinition for processDef:" + sNewProcDefName + " is null");
			}
		} catch (Exception e) {
			sysTaskLog.error("Exception: " + e.getMessage(), e);
		} finally {
			DBManagement.CloseConnection(con);
		}
		sysTaskLog.trace("updateAllDefProcessesFromToVersion finished");
	}

	/**
	 * Funkcja uaktualnia procesy ze starej wersji pakietu do aktualnej
	 *
	 * @param sPkgId - identyfikator pakietu procesu
	 * @param sProcessDefId - typ procesu
	 * @param iFromVersion - wersja pakietu od której procesy zostana uaktualnione
	 */
	public static void updateAllDefProcessesFromVersion(String sPkgId, String sProcessDefId, int iFromVersion) {
		sysTaskLog.trace("updateAllDefProcessesFromVersion");
		try {
			// The current package version comes from the Shark package administration and becomes
			// the exclusive upper bound for updateAllDefProcessesFromToVersion.
			PackageAdministration pa = Shark.getInstance().getAdminInterface().getPackageAdministration();
			String sPkgVersion = pa.getCurrentPackageVersion(sPkgId);
			// The version string must be a plain integer; otherwise the parse throws, the
			// exception is logged and nothing is migrated.
			int iCurrentVersion = new Integer(sPkgVersion).intValue();
			updateAllDefProcessesFromToVersion(sPkgId, sProcessDefId, iFromVersion, iCurrentVersion);
		} catch (Exception e) {
			sysTaskLog.error("Exception: " + e.getMessage(), e);
		}
		sysTaskLog.trace("updateAllDefProcessesFromVersion finished");
	}

	/**
	 * Funkcja uaktualnia procesy wszystkich typów stworzonych na starej wersji pakietu do aktualnej
	 *
	 * @param sPkgId - identyfikator pakietu procesu
	 * @param iFromVersion - wersja od ktorej procesy zostana uaktualnione
	 */
	public static void updateAllProcessesFromVersion(String sPkgId, int iFromVersion) {
		sysTaskLog.trace("updateAllProcessesFromVersion");
		try {
			String sProcessDefId = "";
			PackageAdministration pa = Shark.getInstance().getAdminInterface().getPackageAdministration();
			String sPkgVersion = pa.getCurrentPackageVersion(sPkgId);
			// Supplies the list of process types whose names are used as process definition ids
			// below.
			DBManagement dbm = new DBManagement();
			int iCurrentVersion = new Integer(sPkgVersion).intValue();
			// Every known process type is tried against this package; types with no definition
			// under the target name find no row and are skipped inside the called method.
			ArrayList alAllProcessDefIds = dbm.GetAllProcessTypes();
			for (int i = 0; i < alAllProcessDefIds.size(); i++) {
				ProcessTypesTable processType = (ProcessTypesTable) alAllProcessDefIds.get(i);
				sProcessDefId = processType.getSProcessTypeName();
				// Each type opens and closes its own connection in the called method, so a failure
				// for one type is logged there and the loop continues with the next.
				updateAllDefProcessesFromToVersion(sPkgId, sProcessDefId, iFromVersion, iCurrentVersion);
			}
		} catch (Exception e) {
			sysTaskLog.error("Exception: " + e.getMessage(), e);
		}
		sysTaskLog.trace("updateAllProcessesFromVersion finished");
	}

	/**
	 * Funkcja uaktualnia procesy wszystkich typów stworzonych na starej wersji pakietu do wskazanej
	 *
	 * @param sPkgId - identyfikator pakietu procesu
	 * @param iFromVersion - wersja od ktorej procesy zostana uaktualnione
	 * @param iToVersion - wersja do ktorej procesy powinny byc zaktualizowane
	 */
	public static void updateAllProcessesFromToVersion(String sPkgId, int iFromVersion, int iToVersion) {
		sysTaskLog.trace("updateAllProcessesFromToVersion");
		try {
			String sProcessDefId = "";
			DBManagement dbm = new DBManagement();
			// The same as updateAllProcessesFromVersion, except that the caller supplies the
			// exclusive upper version instead of the current package version.
			ArrayList alAllProcessDefIds = dbm.GetAllProcessTypes();
			for (int i = 0; i < alAllProcessDefIds.size(); i++) {
				ProcessTypesTable processType = (ProcessTypesTable) alAllProcessDefIds.get(i);
				sProcessDefId = processType.getSProcessTypeName();
				updateAllDefProcessesFromToVersion(sPkgId, sProcessDefId, iFromVersion, iToVersion);
			}
		} catch (Exception e) {
			sysTaskLog.error("Exception: " + e.getMessage(), e);
		}
		sysTaskLog.trace("updateAllProcessesFromToVersion finished");
	}

	/**
	 * The map is keyed by process definition id, and each value lists the process instance ids to
	 * move to toVersion. The package id is resolved per definition, and all work runs in one
	 * Hibernate transaction, so a runtime exception from either step rolls back every definition
	 * and propagates to the caller.
	 */
	public static void updateProcessesToVersion(
			final Map<String, List<String>> processesMap, final int toVersion) throws Exception {
		sysTaskLog.trace("updateProcessesFromToVersion");
		// The Shark instance persistence manager is taken once and shared by every definition,
		// because it creates and stores the added variables.
		final PersistentManagerInterface pmgr = SharkEngineManager.getInstance().getInstancePersistenceManager();

		TransactionTemplate tx = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		tx.execute(new TransactionCallbackWithoutResult() {

			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				for (String processDefId : processesMap.keySet()) {
					String pkgId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
					List<String> processIds = processesMap.get(processDefId);
					// The target name uses the package id resolved for this definition, for
					// example "pkg#4#order" when toVersion is 4.
					String targetProcDefName = pkgId + "#" + toVersion + "#" + processDefId;

					// The context step runs before the rows are rewritten, so each process is
					// still linked to its source definition when its base package is looked up by
					// process id.
					updateProcessContextAndActivityContext(toVersion, pmgr, processDefId, pkgId, processIds);
					updateProcessesInstances(processIds, targetProcDefName);
				}
			}
		});

		sysTaskLog.trace("updateProcessesFromToVersion finished");
	}

	/**
	 * Adds to each listed process the variables that the toVersion definition declares and the
	 * process's current definition lacks. Each new variable is stored once for the process and
	 * once for every qualifying activity, all inside one Shark transaction. Variables that exist
	 * only in the old definition are left untouched. Any failure is rethrown as
	 * UpdateContextException.
	 */
	private static void updateProcessContextAndActivityContext(
			final int toVersion, final PersistentManagerInterface pmgr,
			final String processDefId, final String pkgId, List<String> processIds) {
		SharkTransactionTemplate tx = new SharkTransactionTemplate();
		try {
			tx.execute(new SharkTransactionCallbackWithoutResult() {

				@Override
				public void doInSharkTransactionWithoutResult(SharkTransaction sharkTx, TransactionStatus status) throws Exception {
					// The target package is loaded once per call, because every listed process
					// shares the same definition id and target version.
					org.enhydra.shark.xpdl.elements.Package newPackage =
							XpdlPackageManager.getInstance().getPackage(pkgId, String.valueOf(toVersion));

					for (String processId : processIds) {
						org.enhydra.shark.xpdl.elements.Package basePackage =
								XpdlPackageManager.getInstance().getPackageByProcessId(sharkTx, processId);
						WorkflowProcess baseProcess = basePackage.getWorkflowProcess(processDefId);
						WorkflowProcess newProcess = newPackage.getWorkflowProcess(processDefId);

						Map<String, DataField> baseVariables = baseProcess.getAllVariables();
						Map<String, DataField> newVariables = newProcess.getAllVariables();

						// Activity ids are gathered against the new process definition, so
						// activity types are judged by the target version.
						List<String> activitiesId = getActivitiesIdInProcess(sharkTx, processId, newProcess);

						for (String newVariable : newVariables.keySet()) {
							// A variable is added only when the base definition does not declare
							// it and it is not already persisted, so running the migration again
							// does not create duplicates.
							if (!baseVariables.containsKey(newVariable)) {
								if (!(variableExist(pmgr, processId, newVariable, sharkTx))) {
									DataField dataField = newVariables.get(newVariable);
									// The same initial value object is stored for the process
									// variable and for every activity copy created below.
									Object value = SharkUtilities.getInitialValue(dataField, false);

									ProcessVariablePersistenceInterface processVariable =
											pmgr.createProcessVariable();
									processVariable.setProcessId(processId);
									processVariable.setDefinitionId(newVariable);
									processVariable.setValue(value);

									// The process variable is persisted before its activity
									// copies, inside the Shark transaction passed to the callback.
									pmgr.persist(processVariable, true, sharkTx);

									for (String activityId : activitiesId) {
										ActivityVariablePersistenceInterface activityVariable =
												pmgr.createActivityVariable();
										activityVariable.setActivityId(activityId);
										activityVariable.setDefinitionId(newVariable);
										activityVariable.setValue(value);

										pmgr.persist(activityVariable, true, sharkTx);
									}
								}
							}
						}
					}


				}
			});
		} catch (Exception e) {
			throw new UpdateContextException("Error while updating process and activity context", e);
		}
	}

	/**
	 * Asks the persistence manager for this process's variables filtered to the single given name;
	 * a non-empty result means the variable is already stored.
	 */
	protected static boolean variableExist(PersistentManagerInterface pmgr, String processId, String newVariable,
                                  SharkTransaction sharkTx) throws PersistenceException {
		List variables = pmgr.getProcessVariables(processId, Lists.newArrayList(newVariable), sharkTx);
		return !variables.isEmpty();
	}

	/**
	 * Lists the ids of the process's activities whose type, taken from their definition in
	 * workflowProcess, qualifies them to receive copies of new variables.
	 */
	private static List<String> getActivitiesIdInProcess(SharkTransaction sharkTx, String processId,
                                                        WorkflowProcess workflowProcess) throws BaseException {
		List<String> activitiesId = Lists.newArrayList();
		WfActivityInternal act;
		int type;

		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
		// Activities come from the finder by process id; each is then resolved through Shark
		// within sharkTx to read its definition.
		List<Activity> activities = activityFinder.findByProcessId(processId);

		for (Activity activity : activities) {
			act = SharkUtilities.getActivity(sharkTx, processId, activity.getActivityId());
			type = SharkUtilities.getActivityDefinition(sharkTx, act, workflowProcess, null).getActivityType();
			// activity types 0 and 4 get no variable copies
			if (type != 0 && type != 4) {
				activitiesId.add(activity.getActivityId());
			}
		}

		return activitiesId;
	}

	/**
	 * Rewrites only the listed instances. The target definition id is looked up first, and if no
	 * row is found, nothing is updated. setMaxResults(1) keeps uniqueResult from failing when
	 * several rows share the name. The result is cast to BigDecimal, which is the form in which
	 * the id is then bound.
	 */
	private static void updateProcessesInstances(List<String> processIds, String targetProcDefName) {
		String querry = "select " + NativeDatabase.getSharkObjectIdColumnName() + " from processdefinitions where name = :name";
		QueryExecutor qe = ComponentFactory.getQueryExecutor();
		SQLQuery sqlQuery = qe.createSQLQuery(querry);
		sqlQuery.setString("name", targetProcDefName);
		sqlQuery.setMaxResults(1);
		BigDecimal procDefId = (BigDecimal) sqlQuery.uniqueResult();

		if (procDefId != null) {
			// processes rows are matched by their id, while assignments and activities are matched
			// by their process id columns, so all three tables move together for the same instance
			// list.
			querry = "update processes set pdefname = :pdefname, processdefinition = :processdefinition where id IN(:processIds)";
			sqlQuery = qe.createSQLQuery(querry);
			sqlQuery.setString("pdefname", targetProcDefName);
			sqlQuery.setBigDecimal("processdefinition", procDefId);
			sqlQuery.setParameterList("processIds", processIds);
			sqlQuery.executeUpdate();

			querry = "update assignmentstable set activityprocessdefname = :activityprocessdefname where activityprocessid IN (:activityprocessid)";
			sqlQuery = qe.createSQLQuery(querry);
			sqlQuery.setString("activityprocessdefname", targetProcDefName);
			sqlQuery.setParameterList("activityprocessid", processIds);
			sqlQuery.executeUpdate();

			querry = "update activities set pdefname = :pdefname where processid IN (:processid)";
			sqlQuery = qe.createSQLQuery(querry);
			sqlQuery.setString("pdefname", targetProcDefName);
			sqlQuery.setParameterList("processid", processIds);
			sqlQuery.executeUpdate();
		}
	}

	/**
	 * Moves every instance of every process defined in packageVersion of packageId to toVersion,
	 * in one Hibernate transaction. For each workflow process, it collects the instance ids on the
	 * source definition, adds the new variables to them, and then rewrites all rows that still
	 * carry the source name. Exceptions propagate to the caller.
	 */
	public static void updateAllProcessesToVersion(
            final String packageId, final String packageVersion, final int toVersion) throws Exception {
		sysTaskLog.trace("updateAllProcessesToVersion");
		final PersistentManagerInterface pmgr = SharkEngineManager.getInstance().getInstancePersistenceManager();
		org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackage(packageId, packageVersion);
		// The process list comes from the source package version, so only processes defined there
		// are migrated.
		List<WorkflowProcess> processes = XpdlPackageManager.getInstance().getAllWorkflowProcessesForPackage(pack);
		
		TransactionTemplate tx = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		tx.execute(new TransactionCallbackWithoutResult() {

			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				for (WorkflowProcess process : processes) {
					String sourceProcDefName = packageId + "#" + packageVersion + "#" + process.getId();
					// Instance ids are collected by the source definition's name before any row is
					// rewritten; afterwards they would no longer match.
					List<String> processesId = getProcessesId(sourceProcDefName);
					
					// Uses the parsed package's own id for loading the target package, while the
					// definition names below use the packageId argument.
					updateProcessContextAndActivityContext(toVersion, pmgr, process.getId(), pack.getId(), processesId);
					
					String targetProcDefName = packageId + "#" + toVersion + "#" + process.getId();
					updateAllProcessesInstances(sourceProcDefName, targetProcDefName);
				}
			}
		});

		sysTaskLog.trace("updateProcessesFromToVersion finished");
	}

	/**
	 * Rewrites every row still carrying the source definition name, in its own
	 * TransactionTemplate. Under Spring's default propagation, this joins the surrounding
	 * transaction when called from updateAllProcessesToVersion. If the target definition id is
	 * missing, nothing is changed.
	 */
	private static void updateAllProcessesInstances(
			final String sourceProcDefName, final String targetProcDefName) {

		TransactionTemplate tx = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		tx.execute(new TransactionCallbackWithoutResult() {

			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				String querry = "select " + NativeDatabase.getSharkObjectIdColumnName() + " from processdefinitions where name = :name";
				QueryExecutor qe = ComponentFactory.getQueryExecutor();
				SQLQuery sqlQuery = qe.createSQLQuery(querry);
				sqlQuery.setString("name", targetProcDefName);
				sqlQuery.setMaxResults(1);
				BigDecimal procDefId = (BigDecimal) sqlQuery.uniqueResult();

				if (procDefId != null) {
					// Matched by definition name rather than by instance ids, so this also moves
					// instances created on the source definition after getProcessesId ran within
					// the same transaction.
					querry = "update processes set pdefname = :pdefname, processdefinition = :processdefinition where pdefname = :sourceProcDefName";
					sqlQuery = qe.createSQLQuery(querry);
					sqlQuery.setString("pdefname", targetProcDefName);
					sqlQuery.setBigDecimal("processdefinition", procDefId);
					sqlQuery.setString("sourceProcDefName", sourceProcDefName);
					sqlQuery.executeUpdate();

					querry = "update assignmentstable set activityprocessdefname = :activityprocessdefname where activityprocessdefname = :oldactivityprocessdefname";
					sqlQuery = qe.createSQLQuery(querry);
					sqlQuery.setString("activityprocessdefname", targetProcDefName);
					sqlQuery.setString("oldactivityprocessdefname", sourceProcDefName);
					sqlQuery.executeUpdate();

					querry = "update activities set pdefname = :pdefname where pdefname = :sourceProcDefName";
					sqlQuery = qe.createSQLQuery(querry);
					sqlQuery.setString("pdefname", targetProcDefName);
					sqlQuery.setString("sourceProcDefName", sourceProcDefName);
					sqlQuery.executeUpdate();
				}
			}
		});
	}

	/**
	 * Returns the ids, read as strings, of process instances whose definition is the one with the
	 * given name. Guava's Lists.transform returns a view, so each id is read from its row map when
	 * it is accessed.
	 */
	private static List<String> getProcessesId(String procDefName) {
		SQLFinder sqlFinder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		// The subquery resolves the definition name to its object id, so processes are matched on
		// the processdefinition column rather than on pdefname.
		builder.setQuery("select id from processes where processdefinition = (select " + NativeDatabase.getSharkObjectIdColumnName() + " from processdefinitions where name = :name)");
		builder.addScalar("id", StandardBasicTypes.STRING);
		builder.setParameter("name", procDefName);
		List<Map<String, Object>> processes = sqlFinder.find(builder);
		List<String> processesId = Lists.transform(processes, new Function<Map<String, Object>, String>() {

			@Override
			public String apply(Map<String, Object> input) {
				return (String) input.get("id");
			}
		});
		return processesId;
	}

	/**
	 * Closes each package version from iFromVersion to iToVersion inclusive. Zero is a default: a
	 * from value of 0 becomes 1, and a to value of 0 becomes the current version. So with 0 and 0
	 * and a current version of 4, versions 1 to 4 are closed.
	 */
	public static void closePackages(String sPkgId, int iFromVersion,
			int iToVersion) {
		sysTaskLog.trace("closePackages");
		try {
			PackageAdministration pa = Shark.getInstance().getAdminInterface().getPackageAdministration();
			String sPkgVersion = pa.getCurrentPackageVersion(sPkgId);
			// The user name comes from the Shark property SchedulerToolAgent.sharkUsername with
			// double quotes removed. If the property is absent, the call throws, and the outer
			// catch logs it before any package is closed.
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			pa.connect(username);
			if (iFromVersion == 0) {
				iFromVersion = 1;
			}
			if (iToVersion == 0) {
				iToVersion = new Integer(sPkgVersion).intValue();
			}
			// The upper bound is inclusive; each version is closed on its own, so a version that
			// is in use or has active processes is logged and the loop continues with the next.
			for (int i = iFromVersion; i < iToVersion + 1; i++) {
				try {
					pa.closePackage(sPkgId, new Integer(i).toString());
					// The XPDL cache is refreshed after each successful close, not once at the
					// end.
					pa.refreshXPDLCache();
					sysTaskLog.info("Package closed succesful: Package:" + sPkgId + " Version:" + i);
				} catch (BaseException e) {
					sysTaskLog.error("Package close failed: Package:" + sPkgId + " Version:" + i + " Exception:" + e.getMessage(), e);
				} catch (PackageInUse e) {
					sysTaskLog.error("Package in use, close failed: Package:" + sPkgId + " Version:" + i + " Exception:" + e.getMessage(), e);
				} catch (PackageHasActiveProcesses e) {
					sysTaskLog.error("Package in use, close failed: Package:" + sPkgId + " Version:" + i + " Exception:" + e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			sysTaskLog.error("Exception: " + e.getMessage(), e);
		}
		sysTaskLog.trace("closePackages finished");
	}

	/**
	 * Schedules a one-shot task five seconds ahead that opens a connection, runs a select over the
	 * activities table, reads at most the first row and logs the elapsed milliseconds. The method
	 * logs "OK" and returns before the task runs.
	 */
	public static void TestQuery() {
		try {
			for (int i = 0; i < 1; i++) {
				final int fi = i;
				// new Timer() starts a non-daemon thread; the task cancels the timer when it has
				// finished.
				final Timer timerProcessDeadLine = new Timer();
				// Delay in milliseconds passed to Timer.schedule, so the task runs once 5000 ms
				// after scheduling.
				long lProcessDeadLineDelay = 5000;
				timerProcessDeadLine.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							Connection fcon = null;
							try {
								fcon = DBManagement.ConnectToDB();
								String sQuerry = "Select * from activities";

								if (!fcon.isClosed()) {
									sysTaskLog.debug("Start query: " + fi);
									// The measured time covers creating the statement, executing
									// it, reading the first row and closing; the forced garbage
									// collection runs after dtEnd and is not counted.
									Date dt = new Date();
									ResultSet rs = null;
									Statement st = null;
									st = fcon.createStatement();
									rs = st.executeQuery(sQuerry);
									if (rs.next()) {
									}
									rs.close();
									st.clearBatch();
									st.close();
									Date dtEnd = new Date();
									Runtime.getRuntime().gc();
									sysTaskLog.debug("Time: " + fi + " :" + (dtEnd.getTime() - dt.getTime()));
								}
							} catch (Exception e) {
								sysTaskLog.error("Exception: " + e.getMessage(), e);
							} finally {
								DBManagement.CloseConnection(fcon);
							}
						} catch (Exception e) {
							sysTaskLog.error("Exception: " + e.getMessage(), e);
						} finally {
							timerProcessDeadLine.cancel();
						}
					}
				}, lProcessDeadLineDelay);
			}
			sysTaskLog.debug("OK");
		} catch (Exception e) {
			sysTaskLog.error("Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Funkcja importujaca package ze wskazanego adresu do Xpdlcache
	 * @param sUrl - adres pliku pakietu
	 */
	public static void loadPackage(String sUrl) {
		try {
			sysTaskLog.trace("loadPackage:" + sUrl);
			XpdlPackageManager.getInstance().loadPackage(sUrl);
			sysTaskLog.trace("loadPackage finished");
		} catch (PackageInvalid pi) {
			// For an invalid package, the exception's cause is logged as the message, followed by
			// the exception itself.
			sysTaskLog.error(pi.getCause(), pi);
		} catch (XpdlPackageValidationException e) {
			sysTaskLog.error("error in package validation:" + e.getMessage(), e);
		}catch (Exception e) {
			sysTaskLog.error("error in loadPackage:" + e.getMessage(), e);
		}
	}

}
