/*
 * Reads workflow process and activity rows, along with their variable data, deadlines and
 * assignments, using native SQL on the current Hibernate session, and maps each row into a meta
 * bean through alias-to-bean transformers. Callers pass the object-id and version column names,
 * which are spliced into the SQL text, while values are bound as parameters. Activities are paged
 * by object id: the count methods size the work, getActivityMetas returns the next ordered batch
 * above an offset, and the range methods then fetch dependent rows for the batch's first-to-last
 * object id span. The by-ids variants do the same lookups keyed by string ids instead of object
 * ids. Most methods time their database call and log the duration at trace level.
 */
package com.valdador.pwfl.indexer.workflow.finder;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.workflow.activities.ActivityAssignmentMeta;
import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.activities.ActivityDeadlineMeta;
import com.talrarex.database.workflow.activities.ActivityMeta;
import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.pwfl.administration.scheduledtask.logging.ScheduledTaskLoggerFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class WorkflowIndexingMetaFinder {

	/**
	 * Class logger used for the per-query timing lines at trace level.
	 */
	private final static Logger log = LoggerFactory.getLogger(WorkflowIndexingMetaFinder.class);
	/**
	 * Second logger, obtained from the scheduled-task history factory, so the same timing lines
	 * also appear in the task history log. It is not written by getActivitiesAlreadyIndexedSize or
	 * by the two methods that do no timing.
	 */
	private final Logger taskLog = ScheduledTaskLoggerFactory.getHistoryLogger();

	/**
	 * Every query uses getCurrentSession on this factory, so this class never opens or closes
	 * sessions itself.
	 */
	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * Finds activities size bigger than passed offset
	 * 
	 * @param offset
	 *            Current state offset
	 */
	public int getActivitiesSize(Long offset, String objectIdColumn, String bundleName) {
		// The measured span includes building the SQL text, executing it and converting the
		// result, not just the database round trip.
		Instant start = Instant.now();
		// Counts activities whose object id is strictly above the offset; for example, offset 100
		// counts ids 101 and up. Only the offset is bound, and the column name is part of the
		// text.
		String query = "SELECT count(*) FROM activities WHERE " + objectIdColumn + " > :offset ";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		// Hibernate's setLong takes a primitive long, so a null offset fails with a
		// NullPointerException when it is unboxed.
		sqlQuery.setLong("offset", offset);

		// count(*) comes back as a driver-specific numeric type, so toString and parseInt turn it
		// into an int. A count above Integer.MAX_VALUE would throw NumberFormatException here.
		int size = Integer.parseInt(sqlQuery.list().get(0).toString());

		Instant finish = Instant.now();

		// String concatenation builds the message even when trace is disabled; bundleName is put
		// directly in front of the method name with no separator.
		log.trace(bundleName + "getActivitiesSize from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getActivitiesSize from DB: " + Duration.between(start, finish).toMillis() + "ms");

		return size;
	}

	/**
	 * Finds activities size smaller or equal than passed to activity id
	 * 
	 * @param toActivityId
	 *            To activity (incl.) id
	 */
	public int getActivitiesAlreadyIndexedSize(Long toActivityId, String objectIdColumn, String bundleName) {
		Instant start = Instant.now();
		// Counts ids in the half-open span (0, toActivityId]; for example, toActivityId 50 counts
		// ids 1 to 50. Together with getActivitiesSize(50) this covers every activity with a
		// positive object id, with no overlap.
		String query = "SELECT count(*) FROM activities WHERE " + objectIdColumn + " > 0 AND " + objectIdColumn
				+ " <= :toActivityId ";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("toActivityId", toActivityId);

		int size = Integer.parseInt(sqlQuery.list().get(0).toString());

		Instant finish = Instant.now();

		log.trace(bundleName + "getActivitiesAlreadyIndexedSize from DB: " + Duration.between(start, finish).toMillis()
				+ "ms");

		return size;
	}

	/**
	 * Finds rows for process metas in database.
	 * 
	 * @param processIds
	 *            List of process ids
	 * @return List of processes
	 */

	public List<ProcessMeta> getProcessMetas(List<Long> processIds, String objectIdColumn, String objectVersionColumn,
			String bundleName) {
		Instant start = Instant.now();
		// Inner joins to definitions and states drop any process that has no matching definition
		// or state row. Every alias must equal a ProcessMeta property and a scalar name in
		// addProcessMetaScalars, otherwise the transformer cannot set it.
		String query = "SELECT p." + objectIdColumn + " as objectId, "
				+ "p.id as processId, pd.packageid as packageId, pd.processdefinitionid as processDefinitionId, pd.processdefinitionversion as processDefinitionVersion, "
				+ "ps.name as processState, p.created as createdTime, p.started as startedTime, p.laststatetime as lastStateTime, p.limittime "
				+ "as limitTime, p.resourcerequesterid as resourceRequesterId, p." + objectVersionColumn
				+ " as objectVersion, p.name as name, " + "p.description as description FROM processes p"
				+ " INNER JOIN processdefinitions pd ON p.processdefinition = pd." + objectIdColumn
				+ " INNER JOIN processstates ps ON ps." + objectIdColumn + " = p.state " + "WHERE p." + objectIdColumn
				+ " IN (:processIds)";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		// setParameterList expands the named parameter into one bound placeholder per list
		// element, so the number of ids sets the size of the IN list.
		sqlQuery.setParameterList("processIds", processIds);

		// Scalars must be declared before list is called. Once any scalar is declared, only
		// declared aliases are returned, and their Java types decide which setter signature
		// aliasToBean must find.
		addProcessMetaScalars(sqlQuery);
		// aliasToBean creates one ProcessMeta per row and calls the setter named by each alias; a
		// type mismatch between scalar and property fails at this mapping step.
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ProcessMeta.class));

		List<ProcessMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace(bundleName + "getProcessMetas from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getProcessMetas from DB: " + Duration.between(start, finish).toMillis() + "ms");

		return result;
	}

	/**
	 * Finds rows for process metas in database by process ids (strings)
	 * 
	 * @param processIds
	 *            List of process ids
	 * @return List of processes
	 */

	public List<ProcessMeta> getProcessMetasByIds(List<String> processIds, String objectIdColumn,
			String objectVersionColumn, String bundleName) {
		Instant start = Instant.now();
		// Same columns and joins as getProcessMetas, but filtered on the string process id column
		// instead of the object id.
		String query = "SELECT p." + objectIdColumn + " as objectId, "
				+ "p.id as processId, pd.packageid as packageId, pd.processdefinitionid as processDefinitionId, pd.processdefinitionversion as processDefinitionVersion, "
				+ "ps.name as processState, p.created as createdTime, p.started as startedTime, p.laststatetime as lastStateTime, p.limittime "
				+ "as limitTime, p.resourcerequesterid as resourceRequesterId, p." + objectVersionColumn
				+ " as objectVersion, p.name as name, " + "p.description as description FROM processes p"
				+ " INNER JOIN processdefinitions pd ON p.processdefinition = pd." + objectIdColumn
				+ " INNER JOIN processstates ps ON ps." + objectIdColumn + " = p.state " + "WHERE p." + "id"
				+ " IN (:processIds)";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("processIds", processIds);

		addProcessMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ProcessMeta.class));

		List<ProcessMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace(bundleName + "getProcessMetasByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(
				bundleName + "getProcessMetasByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");

		return result;
	}

	/**
	 * Finds rows for process data in database.
	 * 
	 * @param processIds
	 *            List of process ids
	 * @return List of process data
	 */
	public List<ProcessDataMeta> getProcessDatas(List<Long> processIds, String bundleName) {
		Instant start = Instant.now();
		// Process variable rows are filtered directly on the process foreign key, which holds
		// process object ids. No join is needed, so no object-id column parameter is taken.
		String query = "SELECT pd.variabledefinitionid as variableDefinitionId, "
				+ "pd.variablevaluevchar as variableValueVChar, pd.variablevaluedbl as variableValueDbl, "
				+ "pd.variablevaluelong as variableValueLong, pd.variablevaluedate as variableValueDate, pd.variablevaluebool as variableValueBool, pd.process as process "
				+ "FROM processdata pd " + "WHERE pd.process IN (:processIds)";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("processIds", processIds);

		// Both helpers are required: the shared variable-value scalars plus the process key.
		// Leaving either out would leave those bean properties unset, because undeclared aliases
		// are not returned.
		addWorkflowDataMetaScalars(sqlQuery);
		addProcessDataMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ProcessDataMeta.class));

		List<ProcessDataMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace(bundleName + "getProcessDatas from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getProcessDatas from DB: " + Duration.between(start, finish).toMillis() + "ms");

		return result;
	}

	/**
	 * Finds rows for process data in database by process ids (strings)
	 * 
	 * @param processIds
	 *            List of process ids
	 * @return List of process data
	 */
	public List<ProcessDataMeta> getProcessDatasByIds(List<String> processIds, String objectIdColumn,
			String bundleName) {
		Instant start = Instant.now();
		// The join maps string process ids to object ids. Because the WHERE clause tests p.id,
		// variable rows whose process did not match are excluded, so the left join yields only
		// matched rows.
		String query = "SELECT pd.variabledefinitionid as variableDefinitionId, "
				+ "pd.variablevaluevchar as variableValueVChar, pd.variablevaluedbl as variableValueDbl, "
				+ "pd.variablevaluelong as variableValueLong, pd.variablevaluedate as variableValueDate, pd.variablevaluebool as variableValueBool, pd.process as process "
				+ "FROM processdata pd " + "LEFT JOIN processes p on pd.process = p." + objectIdColumn + " "
				+ "WHERE p." + "id" + " IN (:processIds)";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("processIds", processIds);

		addWorkflowDataMetaScalars(sqlQuery);
		addProcessDataMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ProcessDataMeta.class));

		List<ProcessDataMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace(
				bundleName + "getProcessDatasByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(
				bundleName + "getProcessDatasByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");

		return result;
	}

	/**
	 * Finds rows for activity metas in database.
	 * 
	 * @param batchSize
	 *            Batch size
	 * @param offset
	 *            The lowest object id of next processed element
	 * @return List of activities
	 */
	public List<ActivityMeta> getActivityMetas(Integer batchSize, Long offset, String objectIdColumn,
			String objectVersionColumn, String bundleName) {
		Instant start = Instant.now();
		// Activities above the offset, joined with their state name and sorted ascending by object
		// id. The sort makes the row limit keep the lowest ids, so the caller can pass the last
		// returned object id as the next offset. For example, offset 0 with batch 3 over ids 5, 7,
		// 9, 11 returns 5, 7, 9, and the next call uses offset 9.
		String query = "SELECT a." + objectIdColumn + " as objectId, "
				+ "a.process as process, a.processid as processId, a.id as activityId, a.activitydefinitionid as activityDefinitionId, "
				+ "ast.name as activityState, a.resourceid as resourceId, " + "a.activated as activatedTime, "
				+ "a.laststatetime as lastStateTime, a." + objectVersionColumn + " as objectVersion, a.performer as performer, "
				+ "a.name as name, a.description as description " + "FROM activities a"
				+ " INNER JOIN activitystates ast ON ast." + objectIdColumn + " = a.state" + " WHERE a."
				+ objectIdColumn + " > :offset " + " ORDER BY a." + objectIdColumn;

		// The database-specific implementation adds the row limit for batchSize. This must run
		// after the full text, including ORDER BY, has been built, so the limit applies to the
		// sorted rows.
		query = NativeDatabase.getImplementation().getLimitQuery(query, batchSize);

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		// Only the offset is bound here; batchSize is already part of the SQL text from the limit
		// step.
		sqlQuery.setLong("offset", offset);

		addActivityMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityMeta.class));

		List<ActivityMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace(bundleName + "getActivityMetas from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getActivityMetas from DB: " + Duration.between(start, finish).toMillis() + "ms");

		return result;
	}

	/**
	 * Finds rows for activity metas of the given process definition in database.
	 * 
	 * @param packageId
	 *            Package identifier of the process definition
	 * @param processDefId
	 *            Identifier of the process definition
	 * @param batchSize
	 *            Batch size
	 * @param offset
	 *            The lowest object id of next processed element
	 * @return List of activities
	 */
	public List<ActivityMeta> getActivityMetasForDefinition(String packageId, String processDefId, Integer batchSize,
			Long offset, String objectIdColumn, String objectVersionColumn, String bundleName) {
		Instant start = Instant.now();
		// Same batch paging as getActivityMetas, restricted through the process and definition
		// joins to one package and process definition. Activities whose process or definition row
		// is missing are dropped by the inner joins.
		String query = "SELECT a." + objectIdColumn + " as objectId, "
				+ "a.process as process, a.processid as processId, a.id as activityId, a.activitydefinitionid as activityDefinitionId, "
				+ "ast.name as activityState, a.resourceid as resourceId, " + "a.activated as activatedTime, "
				+ "a.laststatetime as lastStateTime, a." + objectVersionColumn + " as objectVersion, a.performer as performer, "
				+ "a.name as name, a.description as description " + "FROM activities a"
				+ " INNER JOIN processes p ON a.process = p." + objectIdColumn
				+ " INNER JOIN processdefinitions pd ON p.processdefinition = pd." + objectIdColumn
				+ " INNER JOIN activitystates ast ON ast." + objectIdColumn + " = a.state" + " WHERE a."
				+ objectIdColumn + " > :offset " + "AND pd.packageid = :packageId "
				+ "AND pd.processdefinitionid = :processDefId" + " ORDER BY a." + objectIdColumn;

		// The limit is applied after the definition filter, so a batch holds up to batchSize
		// activities of that definition, and their object ids may have gaps where other
		// definitions' activities lie.
		query = NativeDatabase.getImplementation().getLimitQuery(query, batchSize);

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("offset", offset);
		// Both the package id and the process definition id must match; the version is not
		// filtered, so activities of every version of that definition are included.
		sqlQuery.setString("packageId", packageId);
		sqlQuery.setString("processDefId", processDefId);

		addActivityMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityMeta.class));

		List<ActivityMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace(bundleName + "getActivityMetas from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getActivityMetas from DB: " + Duration.between(start, finish).toMillis() + "ms");

		return result;
	}

	/**
	 * Finds rows for activity metas in database by activity ids (strings)
	 * 
	 * @param activityIds
	 *            List of activity ids
	 * @return List of activities
	 */

	public List<ActivityMeta> getActivityMetasByIds(List<String> activityIds, String objectIdColumn,
			String objectVersionColumn, String bundleName) {
		Instant start = Instant.now();
		// Lookup by string activity id, with no ORDER BY and no limit, so the size of the result
		// is bounded only by the id list and its order is not defined by the SQL.
		String query = "SELECT a." + objectIdColumn + " as objectId, "
				+ "a.process as process, a.processid as processId, a.id as activityId, a.activitydefinitionid as activityDefinitionId, "
				+ "ast.name as activityState, a.resourceid as resourceId, " + "a.activated as activatedTime, "
				+ "a.laststatetime as lastStateTime, a." + objectVersionColumn + " as objectVersion, a.performer as performer, "
				+ "a.name as name, a.description as description FROM activities a"
				+ " INNER JOIN activitystates ast ON ast." + objectIdColumn + " = a.state" + " WHERE a.id IN (:activityIds)";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("activityIds", activityIds);

		addActivityMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityMeta.class));

		List<ActivityMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace(
				bundleName + "getActivityMetasByIds from DB: " + Duration.between(start, finish).toMillis()
						+ "ms");
		taskLog.trace(
				bundleName + "getActivityMetasByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");

		return result;
	}

	/**
	 * Finds rows for activity data in database.
	 * 
	 * @param firstActivityObjectId
	 *            Lowest object id of the activity
	 * @param lastActivityObjectId
	 *            Highest object id of the activity
	 * @return List of activity data
	 */
	public List<ActivityDataMeta> getActivityDataForBundle(Long firstActivityObjectId, Long lastActivityObjectId,
			String bundleName) {
		Instant start = Instant.now();
		// Inclusive on both ends; first 10 and last 20 include activities 10 and 20. For a
		// getActivityMetas batch the span holds exactly that batch's activities, because the batch
		// is the lowest consecutive run of ids above the offset.
		String query = "SELECT ad.variabledefinitionid as variableDefinitionId, "
				+ "ad.variablevaluevchar as variableValueVChar, ad.variablevaluedbl as variableValueDbl, "
				+ "ad.variablevaluelong as variableValueLong, ad.variablevaluedate as variableValueDate, "
				+ "ad.variablevaluebool as variableValueBool, ad.activity as activity " + "FROM activitydata ad "
				+ "WHERE ad.activity >= :firstActivityObjectId " + "AND ad.activity <= :lastActivityObjectId ";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		// Both bounds are unboxed by setLong, so either one being null throws a
		// NullPointerException.
		sqlQuery.setLong("firstActivityObjectId", firstActivityObjectId);
		sqlQuery.setLong("lastActivityObjectId", lastActivityObjectId);

		addWorkflowDataMetaScalars(sqlQuery);
		addActivityDataMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityDataMeta.class));

		List<ActivityDataMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		// Placeholder form: SLF4J formats the arguments only when trace is enabled, although the
		// duration is still computed beforehand.
		log.trace("{}getActivityDataForBundle ({} - {}) from DB: {} ms", bundleName,
				firstActivityObjectId, lastActivityObjectId, Duration.between(start, finish).toMillis());
		taskLog.trace("{}getActivityDataForBundle ({} - {}) from DB: {} ms", bundleName,
				firstActivityObjectId, lastActivityObjectId, Duration.between(start, finish).toMillis());

		return result;
	}

	/**
	 * Finds rows for activity data of the given process definition in database.
	 * 
	 * @param packageId
	 *            Package identifier of the process definition
	 * @param processDefId
	 *            Identifier of the process definition
	 * @param firstActivityObjectId
	 *            Lowest object id of the activity
	 * @param lastActivityObjectId
	 *            Highest object id of the activity
	 * @return List of activity data
	 */
	public List<ActivityDataMeta> getActivityDataForDefinitionBundle(String packageId, String processDefId,
			Long firstActivityObjectId, Long lastActivityObjectId, String objectIdColumn, String bundleName) {
		Instant start = Instant.now();
		// An object-id span from a definition batch can contain other definitions' activities, so
		// the joins and the package and definition conditions remove their data. Because the WHERE
		// clause tests pd columns, rows whose join chain did not match are excluded even though
		// the joins are left joins.
		String query = "SELECT ad.variabledefinitionid as variableDefinitionId, "
				+ "ad.variablevaluevchar as variableValueVChar, ad.variablevaluedbl as variableValueDbl, "
				+ "ad.variablevaluelong as variableValueLong, ad.variablevaluedate as variableValueDate, "
				+ "ad.variablevaluebool as variableValueBool, ad.activity as activity FROM activitydata ad "
				+ "LEFT JOIN activities a on ad.activity = a." + objectIdColumn + " " + "LEFT JOIN processes p on a.process = p." + objectIdColumn + " "
				+ "LEFT JOIN processdefinitions pd on p.processdefinition = pd." + objectIdColumn + " "
				+ "WHERE ad.activity >= :firstActivityObjectId "
				+ "AND ad.activity <= :lastActivityObjectId " + "AND pd.packageid = :packageId "
				+ "AND pd.processdefinitionid = :processDefId";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("firstActivityObjectId", firstActivityObjectId);
		sqlQuery.setLong("lastActivityObjectId", lastActivityObjectId);
		sqlQuery.setString("packageId", packageId);
		sqlQuery.setString("processDefId", processDefId);

		addWorkflowDataMetaScalars(sqlQuery);
		addActivityDataMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityDataMeta.class));

		List<ActivityDataMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace("{}getActivityDataForDefinitionBundle ({}, {}, {} - {}) from DB: {} ms", bundleName, packageId,
				processDefId, firstActivityObjectId, lastActivityObjectId, Duration.between(start, finish).toMillis());
		taskLog.trace("{}getActivityDataForDefinitionBundle ({}, {}, {} - {}) from DB: {} ms", bundleName, packageId,
				processDefId, firstActivityObjectId, lastActivityObjectId, Duration.between(start, finish).toMillis());
		
		return result;
	}

	/**
	 * Finds rows for activity data in database by activity ids (strings)
	 * 
	 * @param activityIds
	 *            List of activity ids
	 * @return List of activity data
	 */
	public List<ActivityDataMeta> getActivityDataForBundleByIds(List<String> activityIds, String objectIdColumn,
			String bundleName) {
		Instant start = Instant.now();
		// Joins each data row to its activity so the filter can use string activity ids. Rows
		// whose activity key does not match a row are excluded by the WHERE clause on a.id.
		String query = "SELECT ad.variabledefinitionid as variableDefinitionId, "
				+ "ad.variablevaluevchar as variableValueVChar, ad.variablevaluedbl as variableValueDbl, "
				+ "ad.variablevaluelong as variableValueLong, ad.variablevaluedate as variableValueDate, "
				+ "ad.variablevaluebool as variableValueBool, ad.activity as activity FROM activitydata ad "
				+ "LEFT JOIN activities a on ad.activity = a." + objectIdColumn + " " + "WHERE a." + "id" + " IN (:activityIds)";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("activityIds", activityIds);

		addWorkflowDataMetaScalars(sqlQuery);
		addActivityDataMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityDataMeta.class));

		List<ActivityDataMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace("{}getActivityDataForBundleByIds from DB: {} ms", bundleName,
				Duration.between(start, finish).toMillis());
		taskLog.trace("{}getActivityDataForBundleByIds from DB: {} ms", bundleName,
				Duration.between(start, finish).toMillis());

		return result;
	}

	/**
	 * Finds rows for activity deadlines in database.
	 * 
	 * @param firstActivityObjectId
	 *            Lowest object id of the activity
	 * @param lastActivityObjectId
	 *            Highest object id of the activity
	 * @return List of activity deadlines
	 */
	public List<ActivityDeadlineMeta> getDeadlineMetaForBundle(Long firstActivityObjectId, Long lastActivityObjectId,
			String bundleName) {
		Instant start = Instant.now();
		// Deadline rows for every activity object id in the inclusive span, in no defined order;
		// an activity with several deadlines gives several rows.
		String query = "SELECT d.activity as activity, d.exceptionname as exceptionName, "
				+ "d.timelimit as timeLimit FROM deadlines d " + "WHERE d.activity >= :firstActivityObjectId "
				+ "AND d.activity <= :lastActivityObjectId ";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("firstActivityObjectId", firstActivityObjectId);
		sqlQuery.setLong("lastActivityObjectId", lastActivityObjectId);

		addDeadlineMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityDeadlineMeta.class));

		List<ActivityDeadlineMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace(
				bundleName + "getDeadlineMetaForBundle from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(
				bundleName + "getDeadlineMetaForBundle from DB: " + Duration.between(start, finish).toMillis() + "ms");

		return result;
	}

	/**
	 * Finds rows for activity deadlines in database by activity ids (strings)
	 * 
	 * @param activityIds
	 *            List of activity ids
	 * @return List of activity deadlines
	 */
	public List<ActivityDeadlineMeta> getDeadlineMetaForBundleByIds(List<String> activityIds, String objectIdColumn,
			String bundleName) {
		Instant start = Instant.now();
		// Maps string activity ids to object ids through the join, then keeps only deadlines of
		// the listed activities.
		String query = "SELECT d.activity as activity, d.exceptionname as exceptionName, "
				+ "d.timelimit as timeLimit FROM deadlines d " + "LEFT JOIN activities a on d.activity = a."
				+ objectIdColumn + " WHERE a." + "id" + " IN (:activityIds)";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("activityIds", activityIds);

		addDeadlineMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityDeadlineMeta.class));

		List<ActivityDeadlineMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace(bundleName + "getDeadlineMetaForBundleByIds from DB: "
				+ Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getDeadlineMetaForBundleByIds from DB: "
				+ Duration.between(start, finish).toMillis() + "ms");

		return result;
	}

	/**
	 * Finds rows for activity assignments in database.
	 * 
	 * @param firstActivityObjectId
	 *            Lowest object id of the activity
	 * @param lastActivityObjectId
	 *            Highest object id of the activity
	 * @return List of activity assignments
	 */
	public List<ActivityAssignmentMeta> getAssignmentMetaForBundle(Long firstActivityObjectId,
			Long lastActivityObjectId, String bundleName) {
		Instant start = Instant.now();
		// Assignment rows for the inclusive span; one activity can have several resources and
		// therefore several rows.
		String query = "SELECT at.activity as activity, at.resourceid as resourceId "
				+ "FROM assignmentstable at WHERE at.activity >= :firstActivityObjectId "
				+ "AND at.activity <= :lastActivityObjectId ";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("firstActivityObjectId", firstActivityObjectId);
		sqlQuery.setLong("lastActivityObjectId", lastActivityObjectId);

		addAssignmentMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityAssignmentMeta.class));

		List<ActivityAssignmentMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace(bundleName + "getAssignmentMetaForBundle from DB: "
				+ Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getAssignmentMetaForBundle from DB: "
				+ Duration.between(start, finish).toMillis() + "ms");

		return result;
	}

	/**
	 * Finds rows for activity assignments in database by activity ids (strings)
	 * 
	 * @param activityIds
	 *            List of activity ids
	 * @return List of activity assignments
	 */
	public List<ActivityAssignmentMeta> getAssignmentMetaForBundleByIds(List<String> activityIds, String objectIdColumn,
			String bundleName) {
		Instant start = Instant.now();
		// Same string-id filtering as the other by-ids methods, applied to assignments through a
		// join on the activity object id.
		String query = "SELECT at.activity as activity, at.resourceid as resourceId "
				+ "FROM assignmentstable at LEFT JOIN activities a on at.activity = a." + objectIdColumn + " "
				+ "WHERE a." + "id" + " IN (:activityIds)";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("activityIds", activityIds);

		addAssignmentMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityAssignmentMeta.class));

		List<ActivityAssignmentMeta> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace(bundleName + "getAssignmentMetaForBundleByIds from DB: "
				+ Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getAssignmentMetaForBundleByIds from DB: "
				+ Duration.between(start, finish).toMillis() + "ms");

		return result;

	}

	/**
	 * 2 * (DISTINCT(ActivityDefinitionId) shards + DISTINCT(ActivityDefinitionId,
	 * ProcessDefinitionId)) shards
	 */
	public Long getMinimumShardsParameterValue() {
		// The object-id column name comes from NativeDatabase rather than from a parameter and is
		// lowercased before being spliced into the join conditions.
		String objectIdColumn = StringUtils.lowerCase(NativeDatabase.getSharkObjectIdColumnName());
		
		// Doubles and sums two counts: distinct activity definitions, and distinct (process
		// definition, activity definition) pairs. For example, 4 definitions and 6 pairs give 2*4
		// + 2*6 = 20. UNION ALL keeps both rows even when the counts are equal, whereas UNION
		// would merge 5 and 5 into a single row.
		String query = "select sum(shards * 2) as minShards from ("
				+ "select count(distinct activitydefinitionid) as shards from activities "
				+ "UNION ALL "
				+ "select count(*) from ("
				+ "select pd.processdefinitionid, a.activitydefinitionid from activities a "
				+ "join processes p on a.process = p."+ objectIdColumn + " "
				+ "join processdefinitions pd on p.processdefinition = pd."+ objectIdColumn + " "
				+ "group by pd.processdefinitionid, a.activitydefinitionid"
				+ ") tmp"
				+ ") tmp2";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		// Declaring minShards as LONG makes the driver's numeric sum arrive as a Long, so the cast
		// below holds whatever type the database returns.
		sqlQuery.addScalar("minShards", StandardBasicTypes.LONG);
		// Marks loaded results read-only in the session; the query only aggregates.
		sqlQuery.setReadOnly(true);

		// The outer SELECT always produces exactly one row, so uniqueResult does not throw for
		// having several results; it returns null only if the sum itself is null.
		return (Long) sqlQuery.uniqueResult();
	}

	/**
	 * Finds all previous activities' object ids
	 * @param processObjectId
	 *            Process object id
	 * @param activityObjectId
	 *            Activity object id
	 */
	public List<Long> getPreviousActivitiesObjectIds(Long processObjectId, Long activityObjectId, String objectIdColumn,
			String bundleName) {
		Instant start = Instant.now();
		// Activities of the same process with a smaller object id, newest first. For a process
		// with activities 3, 8 and 12, passing 12 yields [8, 3], and passing 3 yields an empty
		// list.
		String query = "SELECT a." + objectIdColumn + " as objectId FROM activities a WHERE a." + objectIdColumn
				+ " < :activityObjectId " + "AND a.process = :processObjectId ORDER BY a." + objectIdColumn + " DESC";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);

		sqlQuery.setLong("processObjectId", processObjectId);
		sqlQuery.setLong("activityObjectId", activityObjectId);
		// With a single declared scalar, each list element is a Long rather than an Object array.
		sqlQuery.addScalar("objectId", StandardBasicTypes.LONG);

		List<Long> result = sqlQuery.list();

		Instant finish = Instant.now();

		log.trace(bundleName + "getPreviousActivitiesIds from DB: " + Duration.between(start, finish).toMillis()
				+ "ms");
		taskLog.trace(bundleName + "getPreviousActivitiesIds from DB: "
				+ Duration.between(start, finish).toMillis() + "ms");

		return result;
	}
	
	/**
	 * Finds all previous activities' ids
	 * @param processObjectId
	 *            Process object id
	 * @param activityObjectId
	 *            Activity object id
	 */
	public List<String> getPreviousActivitiesIds(Long processObjectId, Long activityObjectId, String objectIdColumn) {
		// Same filter and order as getPreviousActivitiesObjectIds, but it returns string activity
		// ids, and the call is not timed or logged.
		String query = "SELECT a." + "id" + " as activityId FROM activities a WHERE a." + objectIdColumn
				+ " < :activityObjectId " + "AND a.process = :processObjectId ORDER BY a." + objectIdColumn + " DESC";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);

		sqlQuery.setLong("processObjectId", processObjectId);
		sqlQuery.setLong("activityObjectId", activityObjectId);
		// A single STRING scalar makes the list elements Strings, matching the List<String> return
		// type.
		sqlQuery.addScalar("activityId", StandardBasicTypes.STRING);

		return sqlQuery.list();
	}

	/**
	 * Adds scalars to process metas query.
	 * 
	 * @param sqlQuery
	 *            Native SQL query
	 */
	private void addProcessMetaScalars(SQLQuery sqlQuery) {
		// Types here set the bean's setter types: the time columns are read as LONG and
		// objectVersion as INTEGER. The names must match the aliases in both process meta queries.
		sqlQuery.addScalar("objectId", StandardBasicTypes.LONG);
		sqlQuery.addScalar("processId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("packageId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("processDefinitionId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("processDefinitionVersion", StandardBasicTypes.STRING);
		sqlQuery.addScalar("processState", StandardBasicTypes.STRING);
		sqlQuery.addScalar("createdTime", StandardBasicTypes.LONG);
		sqlQuery.addScalar("startedTime", StandardBasicTypes.LONG);
		sqlQuery.addScalar("lastStateTime", StandardBasicTypes.LONG);
		sqlQuery.addScalar("limitTime", StandardBasicTypes.LONG);
		sqlQuery.addScalar("resourceRequesterId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("objectVersion", StandardBasicTypes.INTEGER);
		sqlQuery.addScalar("name", StandardBasicTypes.STRING);
		sqlQuery.addScalar("description", StandardBasicTypes.STRING);
	}

	/**
	 * Adds scalars to workflow data metas query.
	 * 
	 * @param sqlQuery
	 *            Native SQL query
	 */
	private void addWorkflowDataMetaScalars(SQLQuery sqlQuery) {
		// Shared by the process and activity data queries, which use identical value aliases. The
		// boolean value column is read as a STRING, and the date column as a TIMESTAMP.
		sqlQuery.addScalar("variableDefinitionId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("variableValueVChar", StandardBasicTypes.STRING);
		sqlQuery.addScalar("variableValueDbl", StandardBasicTypes.DOUBLE);
		sqlQuery.addScalar("variableValueLong", StandardBasicTypes.LONG);
		sqlQuery.addScalar("variableValueDate", StandardBasicTypes.TIMESTAMP);
		sqlQuery.addScalar("variableValueBool", StandardBasicTypes.STRING);
	}

	/**
	 * Adds scalars to process data metas query.
	 * 
	 * @param sqlQuery
	 *            Native SQL query
	 */
	private void addProcessDataMetaScalars(SQLQuery sqlQuery) {
		// Process foreign key, read as an object id so data rows can be grouped under their
		// process.
		sqlQuery.addScalar("process", StandardBasicTypes.LONG);
	}

	/**
	 * Adds scalars to activity data metas query.
	 * 
	 * @param sqlQuery
	 *            Native SQL query
	 */
	private void addActivityDataMetaScalars(SQLQuery sqlQuery) {
		// Activity foreign key, read as an object id so data rows can be matched to activities in
		// a batch.
		sqlQuery.addScalar("activity", StandardBasicTypes.LONG);
	}

	/**
	 * Adds scalars to activity metas query.
	 * 
	 * @param sqlQuery
	 *            Native SQL query
	 */
	private void addActivityMetaScalars(SQLQuery sqlQuery) {
		// Used by all three activity meta queries. objectId holds the paging key, and process
		// holds the owning process's object id, which getPreviousActivitiesObjectIds takes as
		// input.
		sqlQuery.addScalar("objectId", StandardBasicTypes.LONG);
		sqlQuery.addScalar("process", StandardBasicTypes.LONG);
		sqlQuery.addScalar("processId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("activityId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("activityDefinitionId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("activityState", StandardBasicTypes.STRING);
		sqlQuery.addScalar("resourceId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("activatedTime", StandardBasicTypes.LONG);
		sqlQuery.addScalar("lastStateTime", StandardBasicTypes.LONG);
		sqlQuery.addScalar("objectVersion", StandardBasicTypes.INTEGER);
		sqlQuery.addScalar("performer", StandardBasicTypes.STRING);
		sqlQuery.addScalar("name", StandardBasicTypes.STRING);
		sqlQuery.addScalar("description", StandardBasicTypes.STRING);
	}

	/**
	 * Adds scalars to deadline metas query.
	 * 
	 * @param sqlQuery
	 *            Native SQL query
	 */
	private void addDeadlineMetaScalars(SQLQuery sqlQuery) {
		// The activity key ties each deadline to a batch activity; timeLimit is read as a LONG.
		sqlQuery.addScalar("activity", StandardBasicTypes.LONG);
		sqlQuery.addScalar("exceptionName", StandardBasicTypes.STRING);
		sqlQuery.addScalar("timeLimit", StandardBasicTypes.LONG);
	}

	/**
	 * Adds scalars to assignment metas query.
	 * 
	 * @param sqlQuery
	 *            Native SQL query
	 */
	private void addAssignmentMetaScalars(SQLQuery sqlQuery) {
		// Each row pairs one activity object id with one resource id.
		sqlQuery.addScalar("activity", StandardBasicTypes.LONG);
		sqlQuery.addScalar("resourceId", StandardBasicTypes.STRING);
	}
}
