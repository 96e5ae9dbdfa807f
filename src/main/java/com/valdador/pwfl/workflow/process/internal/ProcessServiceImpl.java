/*
 * Spring service for workflow process instances and definitions, backed by a Hibernate DAO and the
 * Shark workflow engine. Creating, starting, aborting and reading or writing a process context all
 * work on Shark WfProcess objects, and the Shark-bound methods take the current transaction from
 * sharkTxManager. Bulk deletion runs each process in its own Hibernate transaction, then removes
 * the deleted ones from the search index. Process type listings merge XPDL package definitions
 * with stored ProcessData values for icon, colour and abbreviation. Search-index updates after an
 * abort happen only when the ELASTIC experimental feature is on.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.ProcessIndexesSynchronization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.locale.ProcessLocale;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.indexer.workflow.process.cache.DeletedProcessesCache;
import com.valdador.pwfl.search.sql.NativeSQLOrder;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingService;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.IndexType;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDao;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDataTranslation;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessDefinitionDao;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessDocumentClassDao;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessIndex;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.process.exception.FailedBulkProcessDeleteException;
import com.valdador.pwfl.workflow.process.indexer.ProcessIndexingService;
import com.valdador.pwfl.workflow.process.indexer.ProcessIndexingWrapper;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Setter;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.Participants;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.glowroot.agent.api.Instrumentation;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Registered as the primary ProcessService bean, so it wins when several beans implement that
 * interface. Its DAO arrives through setDao and is stored in the inherited dao field.
 */
@Service("processService")
@Primary
public class ProcessServiceImpl extends BaseFinderImpl<Process, Long, ProcessDao> implements ProcessService {

	private static final Logger log = LoggerFactory.getLogger(ProcessServiceImpl.class);
	
	@Autowired
	protected SharkTransactionManager sharkTxManager;
	
	/**
	 * The inherited finder methods, such as findByCriteria in getProcess, and the index-table
	 * cleanup in delete both use the dao stored here.
	 */
	@Autowired
	public void setDao(ProcessDao dao) {
		this.dao = dao;
	}

	@Autowired
	private ProcessDefinitionDao pdDao;

	@Autowired
	private com.valdador.pwfl.workflow.process.ProcessBuilder pb;
	
	@Autowired
	private ActivityDocumentService ads;
	
	@Autowired
	private ActivityFinder activityFinder;

	@Autowired
	private ProcessDocumentClassDao procDefDocClassDao;
	
	@Autowired
	private QueryExecutor queryExecutor;

	@Autowired
	private ProcessIndexingService processIndexingService;

	@Autowired
	private ActivityIndexingService activityIndexingService;

	@Autowired
	@Setter
	private ProcessDataService processDataService;

	@Autowired
	private Experimental experimental;

	@Autowired
	private MessageHelperBean messageHelper;

	/**
	 * deleteProcesses hands every id to this cache before any deletion starts.
	 */
	@Autowired
	private DeletedProcessesCache deletedProcessesCache;
	
	/**
	 * Created per service instance rather than injected. getProcessTypes reads package definitions
	 * from it.
	 */
	private final ProcessTypeFinder processTypeFinder = new ProcessTypeFinder();

	@Autowired
	private RoleFinder roleFinder;
	
	/**
	 * Any exception from building, checked or not, is logged together with the definition and
	 * rethrown as a ServiceException. On success the new process id is returned.
	 */
	@Override
	@SharkTransactional
	public String createProcess(ProcessBuilderDefinition pbd) {
		try {
			return pb.build(pbd).getProcessId();
		} catch (Exception e) {
			log.error("Błąd podczas tworzenia procesu: {}", pbd, e);
			throw new ServiceException(e);
		}
	}

	@Override
	public CreateProcessResult createProcessWithResult(ProcessBuilderDefinition pbd) {
		// A direct call on this would bypass the Spring proxy and its @SharkTransactional
		// handling, so the service instance is taken from ServiceFactory.
		String processId = ServiceFactory.getProcessService().createProcess(pbd);
		// Only the first activity assigned to the creator is recorded. For example, with
		// activities [a7, a9] the result holds a7, and with none it carries only the process id.
		List<Activity> acts = activityFinder.findActivitiesAssignedToUserFromProcess(pbd.getCreator(), processId);
		CreateProcessResult cpr = new CreateProcessResult(processId);
		if (!acts.isEmpty()) {
			cpr.setActivityId(acts.get(0).getActivityId());
		}
		return cpr;
	}
	
	@Override
	@SharkTransactional
	public void startProcess(String processId) {
		// A null or blank id fails with IllegalArgumentException before any engine call.
		Assert.hasText(processId, "Process id is required");

		SharkTransaction tx = sharkTxManager.getSharkTransaction();

		try {
			// The "does not exist" ServiceException thrown in this block is caught below and
			// rewrapped as "Could not start", with the original as its cause.
			WfProcess wfProcess = SharkFunctions.getWfProcess(tx, processId);
			if (wfProcess == null) {
				throw new ServiceException("Process [" + processId + "] does not exists!");
			}
			wfProcess.start(tx);
		} catch (Exception e) {
			throw new ServiceException("Could not start process [" + processId + "]", e);
		}
	}

	@Override
	@Transactional
	public void deleteProcess(String processId) {
		// A single delete reuses the bulk path. Any failure, including
		// FailedBulkProcessDeleteException, is wrapped in a ServiceException with a localized
		// message.
		final List<String> processIds = Arrays.asList(processId);
		try {
			deleteProcesses(processIds);
		} catch (Exception e) {
			throw new ServiceException(messageHelper.getMessage("process.delete.failure.message"), e);
		}
	}

	/**
	 * Rejects a null or empty id. If the engine no longer returns the process, it logs and returns
	 * without error, so deleting the same id twice is harmless.
	 */
	private void delete(String processId) throws BaseException, NotConnected {
		if ((processId == null) || processId.isEmpty()) {
			throw new IllegalArgumentException("ProcessId is null");
		}
		try {
			WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(processId);
			if (wfProcess == null) {
				log.info("The process [processId: " + processId + "] no longer exist.");
				return;
			}

			// A process whose state starts with "open" is aborted first, because the last step
			// calls deleteClosedProcess. Processes already in any other state skip the abort.
			if (wfProcess.state().startsWith("open")) {
				log.info("Aborting process.");
				wfProcess.abort();
			}
			log.info("Deleting process:" + processId);
			// Removes the process's rows from the index table, then its document attachments, then
			// its locale, and deletes the engine record last.
			dao.deleteProcessDataFromIdxTable(processId);
			ads.detachAllDocumentsFromProcess(processId);
			ProcessLocale.deleteProcessLocale(processId);
			SharkUtils.getExecutionAdministration().deleteClosedProcess(processId);
		} catch (Exception e1) {
			log.warn("Can't delete process." + e1.getLocalizedMessage(), e1);
			throw new ServiceException(e1);
		}
	}

	@Override
	@Transactional
	public void deleteProcesses(final List<String> processIds) {
		// Duplicate ids are collapsed, so ["p1","p1","p2"] deletes two processes. Because the ids
		// sit in a HashSet, they are processed in hash order, not input order.
		final Set<String> uniqueProcessIds = new HashSet<>(processIds);
		final List<String> successful = new ArrayList<>();
		final List<String> unSuccessful = new ArrayList<>();
		try {
			// All ids go to the cache up front, before the first deletion, including ids whose
			// deletion later fails.
			deletedProcessesCache.cache(new ArrayList<>(uniqueProcessIds));
			for (String processId : uniqueProcessIds) {
				log.info("Deleting process: {}", processId);
				try {
					// Each process is deleted in its own new Hibernate transaction. An exception
					// for one id is caught and recorded, and the loop moves on to the remaining
					// ids.
					TransactionWrapper.get().doInNewHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
						Sneaky.throwing(() -> {
							delete(processId);
							// An id is added to successful only after delete returns without
							// throwing.
							successful.add(processId);
						});
					});
				} catch (Exception e) {
					unSuccessful.add(processId);
					log.error("Błąd podczas usuwania procesu: " + processId, e);
				}
			}
			// Only successfully deleted ids are removed from the search index, together with their
			// activities. Failed ids stay indexed.
			processIndexingService.deleteWithActivitiesSync(successful);
		} catch (Exception e) {
			log.error("Błąd podczas usuwania procesów", e);
			throw new ServiceException(e);
		}

		// Failures are reported together after the index cleanup. For example, with p1, p2 and p3
		// where p2 fails, p1 and p3 are deleted and unindexed, then an exception naming p2 is
		// thrown. It is thrown outside the try block, so it is not rewrapped as ServiceException.
		if (!unSuccessful.isEmpty()) {
			throw new FailedBulkProcessDeleteException(unSuccessful);
		}
	}

	@Override
	@Transactional
	public Process getProcess(String processId, String... joins) {

		// Matches ProcessEntity rows by processId. Each name in joins switches that association to
		// an eager JOIN fetch, so it loads in the same query.
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessEntity.class);
		dc.add(Restrictions.eq("processId", processId));
		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}

		List<Process> processes = findByCriteria(dc);
		// Returns null when nothing matches. If several rows match, only the first is returned.
		if ((processes == null) || processes.isEmpty()) {
			return null;
		}
		return processes.get(0);
	}

	@Override
	@SharkTransactional
	@Instrumentation.TraceEntry(timer = "Getting process context", message = "Getting process context [{{0}}]")
	public Map<String, Object> getProcessContext(String processId) {
		Map<String, Object> context = null;
		SharkTransaction st = this.sharkTxManager.getSharkTransaction();
		try {
			// Reads the context inside the current Shark transaction. Any failure becomes a
			// ServiceException.
			WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(st, processId);
			context = wfProcess.process_context(st);
		} catch (Exception e) {
			throw new ServiceException("Nie udało się pobrać kontekstu procesu", e);
		}
		return context;
	}

	@Override
	@SharkTransactional
	@Instrumentation.TraceEntry(timer = "Setting process context", message = "Setting process context [{{0}}]")
	public void setProcessContext(String processId, Map<String, Object> contextMap) {
		ExtendedSharkTransaction st = this.sharkTxManager.getSharkTransaction();
		try {
			WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(st, processId);

			// Trims string values in place, which changes the caller's map. For example, " 12 " is
			// saved as "12".
			prepareContextMap(contextMap);

			wfProcess.set_process_context(st, contextMap);
			// After the context is written, an index synchronization is registered on the
			// transaction and an asynchronous re-index is queued, both tied to the same
			// transaction.
			st.addTransactionSynchronization(new ProcessIndexesSynchronization(processId));
			ProcessIndexingWrapper.get().appendIndexAsync(st, processId);
		} catch (Exception e) {
			throw new ServiceException("Nie udało się zapisać kontekstu procesu", e);
		}

	}

	/**
	 * Only String values are trimmed. Null values fail the instanceof check and, like every other
	 * type, are left unchanged.
	 */
	private void prepareContextMap(Map<String, Object> contextMap) {
		for (Map.Entry<String, Object> entry : contextMap.entrySet()) {
			if (entry.getValue() instanceof String) {
				entry.setValue(((String) entry.getValue()).trim());
			}
		}
	}

	@Override
	@Transactional
	public ProcessDefinition getProcessDefinition(String processDefId) {

		// Several rows can share a definition id. Ordering on the processdefinitioncreated column
		// decides which one is returned first, and an empty result gives null.
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessDefinition.class);
		dc.add(Restrictions.eq("processDefinitionId", processDefId));
		dc.addOrder(new NativeSQLOrder("processdefinitioncreated", false));
		List<ProcessDefinition> processes = pdDao.findByCriteria(dc);
		if (processes.isEmpty()) {
			return null;
		}
		return processes.get(0);
	}

	@Override
	public List<ProcessType> getAllProcessTypes(boolean allVersions) {
		// A null id filter means types are not restricted by definition id.
		return getProcessTypes(allVersions, null);
	}

	private Map<PackageDetailsKey, List<ProcessDetails>> filterLatestVersions(
			Map<PackageDetailsKey, List<ProcessDetails>> processDefMap) {
		Map<PackageDetailsKey, List<ProcessDetails>> latestPackages = new HashMap<>();
		processDefMap.forEach((details, packageIds) -> {
			final Optional<Map.Entry<PackageDetailsKey, List<ProcessDetails>>> currentLatestPackage = latestPackages
					.entrySet().stream().filter(entry -> details.getPackageId().equals(entry.getKey().getPackageId()))
					.findFirst();
			if (currentLatestPackage.isPresent()) {
				final PackageDetailsKey currentPackage = currentLatestPackage.get().getKey();
				final Long currentLatestVersion = Long.parseLong(currentPackage.getPackageVersion());
				final Long version = Long.parseLong(details.getPackageVersion());
				if (currentLatestVersion < version) {
					latestPackages.remove(currentPackage);
					latestPackages.put(details, packageIds);
				}
			} else {
				latestPackages.put(details, packageIds);
			}
		});
		return latestPackages;
	}

	@Override
	public List<ProcessType> getProcessTypesForUser(String userName) {
		// Lists only the latest definition versions and runs one right check per type. The allowed
		// types are sorted by name into a LinkedList.
		return getAllProcessTypes(false).stream()
				.filter(processType -> hasRightToProcess(processType.getProcessDefId(), userName))
				.sorted(Comparator.comparing(ProcessType::getName)).collect(Collectors.toCollection(LinkedList::new));
	}

	private boolean hasRightToProcess(String processDefId, String userName) {
		try {
			// The right path is the create right under workflow processes, extended with the
			// definition id. A checkRight result of 0 counts as granted, and an SQLException
			// becomes a ServiceException.
			final String rightLevel = RightTreeBuilder.builder().system().workflow().processes().create()
					.custom(processDefId).build();
			return Authorization.checkRight(rightLevel, userName, false, false) == 0;
		} catch (SQLException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public List<ActivityType> getActivityTypes(String processDefId) {
		// Returns one ActivityType per XPDL activity, in declaration order, built from the
		// activity's name and id.
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		Activities activities = wp.getActivities();
		List<ActivityType> acts = new ArrayList<>();
		for (int i = 0; i < activities.size(); i++) {
			org.enhydra.shark.xpdl.elements.Activity activity = (org.enhydra.shark.xpdl.elements.Activity) activities.get(i);
			ActivityType at = new ActivityType(activity.getName(), activity.getId());
			log.info(activity.getPerformer());
			acts.add(at);
		}
		return acts;
	}

	@Override
	public List<WfParticipant> getParticipantsFromProcess(String processDefId) {
		// Looks up a role for each activity using the package id, definition id and activity id.
		// Activities with no role add nothing. Duplicates are skipped by WfParticipant equality,
		// so roles keep the order in which they first appear.
		String packageId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(processDefId);
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		List<WfParticipant> roles = new ArrayList<WfParticipant>();
		Activities acts = wp.getActivities();

		for (int i = 0; i < acts.size(); i++) {
			org.enhydra.shark.xpdl.elements.Activity act = (org.enhydra.shark.xpdl.elements.Activity) acts.get(i);
			Role role = roleFinder.findByActivity(packageId, processDefId, act.getId());
			if (role != null) {
				WfParticipant pa = new WfParticipant(role.getRoleId(), role.getRoleName());
				if (!roles.contains(pa)) {
					roles.add(pa);
				}
				
			}
		}

		return roles;
	}

	@Override
	public Map<String, List<ActivityType>> getRoleActivityMap(String processDefId) {
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		Activities activities = wp.getActivities();
		// Groups activities by their performer string; a null performer becomes a null HashMap
		// key.
		Map<String, List<ActivityType>> acts = new HashMap<String, List<ActivityType>>();
		for (int i = 0; i < activities.size(); i++) {
			org.enhydra.shark.xpdl.elements.Activity activity = (org.enhydra.shark.xpdl.elements.Activity) activities.get(i);
			ActivityType at = new ActivityType(activity.getName(), activity.getId());
			String p = activity.getPerformer();
			if (acts.containsKey(p)) {
				acts.get(p).add(at);
			} else {
				List<ActivityType> list = new ArrayList<ActivityType>();
				list.add(at);
				acts.put(activity.getPerformer(), list);
			}
		}
		// Adds every declared participant that has no activity as a key with an empty list. For
		// example, performers A, A, B and participants A, B, C give A with two entries, B with one
		// and C with none.
		Participants parts = wp.getParticipants();
		for (int i = 0; i < parts.size(); i++) {
			Participant p = (Participant) parts.get(i);
			String id = p.getId();
			if (!acts.containsKey(id)) {
				acts.put(id, new ArrayList<ActivityType>());
			}
		}
		return acts;
	}

	@Override
	public List<ProcessIndex> getProcessIndexes(String processDefId) {
		List<ProcessIndex> indexes = new ArrayList<ProcessIndex>();
		org.enhydra.shark.xpdl.elements.Package p = XpdlPackageManager.getInstance()
				.getPackageByProcessDefinitionId(processDefId);
		// Produces one ProcessIndex per data field of the definition. Its type comes from passing
		// the field's Java type name to IndexType.fromString.
		WorkflowProcess wp = p.getWorkflowProcess(processDefId);
		DataFields dfs = wp.getDataFields();

		for (int i = 0; i < dfs.size(); i++) {
			DataField df = (DataField) dfs.get(i);
			String id = df.getId();
			String name = df.getName();
			String dt = df.getDataType().getJavaType();
			IndexType it = IndexType.fromString(dt);
			ProcessIndex index = new ProcessIndex(id, name, it);
			indexes.add(index);
		}

		return indexes;
	}

	@Override
	@Transactional
	public List<ProcessDocumentClass> getProcessDefDocumentClasses(String processDefId) {
		// Returns every document-class link whose processDefId equals the given id, which may be
		// an empty list.
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessDocumentClass.class);
		dc.add(Restrictions.eq("processDefId", processDefId));
		return procDefDocClassDao.findByCriteria(dc);
	}

	@Override
	@Transactional
	public ProcessDocumentClass addDocClassToProcess(String processDefId, DocumentClass docClass) {
		// Builds the link, saves it through the DAO and returns the saved object.
		ProcessDocumentClass pddc = new ProcessDocumentClass();
		pddc.setProcessDefId(processDefId);
		pddc.setDocclass(docClass);
		procDefDocClassDao.save(pddc);
		return pddc;
	}

	@Override
	@Transactional
	public void deleteDocClassFromProcess(Long procDocClassId) {
		// Loads the link by its id and then deletes that loaded entity.
		ProcessDocumentClass procDefDoc = procDefDocClassDao.get(procDocClassId);
		procDefDocClassDao.delete(procDefDoc);
	}

	@Override
	@Transactional
	public void deleteDocClassFromAllProcesses(Long docClassId) {
		// Bulk HQL delete that removes every link to the document class in a single statement,
		// without loading the entities.
		Query q = queryExecutor.createQuery("delete from ProcessDocumentClass where docclass=:docClassId");
		q.setLong("docClassId", docClassId);
		q.executeUpdate();
	}

	@Override
	public void abort(String processId) {
		// Aborts with group set to false, so the search index is updated straight away.
		this.abort(processId, false);
	}

	@Override
	public void abort(String processId, boolean group) {
		try {
			WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(processId);
			
			if (!wfProcess.state().startsWith("open")) {
				log.info("Nie można anulować procesu który nie został uruchomiony.");
				throw new ServiceException(
						MessageHelper.getMessage("Nie_mozna_anulowac_procesu_ktory_nie_zostal_uruchomiony"));
			}
			log.info("Aborting process.");
			wfProcess.abort();
			if (!group) {
				abortProcessAndActivitiesInElastic(processId);
			}
		} catch (Exception e) {
			throw new ServiceException(
					String.format(MessageHelper.getMessage("Nie_udalo_sie_anulowac_procesu"), processId), e);
		}
	}

	@Override
	public void abortGroupInElastic(List<String> processIds) {
		
		// Checks only the ELASTIC experimental feature. The single-process path below also
		// requires the ELASTIC_ENABLED system property.
		if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
			return;
		}
				
		// Maps each process id to the ids of its activities. All activities are indexed in one
		// call before the processes, both with the flag true.
		Map<String, List<String>> activitiesMap = new HashMap<>();
		for (String processId : processIds) {
			final List<Activity> activities = activityFinder.findByProcessId(processId);
			activitiesMap.put(processId, activities.stream()
					.map(Activity::getActivityId)
					.collect(Collectors.toList()));
		}
		activityIndexingService.indexSync(activitiesMap, true);
		processIndexingService.indexSync(processIds, true);
	}

	private void abortProcessAndActivitiesInElastic(String processId) {
		// Returns early unless both the experimental feature and the ELASTIC_ENABLED system
		// property are on.
		if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)
				|| !SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED)) {
			return;
		}
		final List<Activity> activities = activityFinder.findByProcessId(processId);
		// Indexes each activity one at a time, and indexes the process itself after all of them.
		for (Activity activity : activities) {
			activityIndexingService.indexSync(processId, activity.getActivityId(), true, false);
		}
		processIndexingService.indexSync(processId, true);
	}
	
	@Override
	public List<ProcessType> getProcessTypesForProcessDefIds(List<String> processDefIds) {
		return getProcessTypes(false, processDefIds);
	}

	/**
	 * The icon, colour and abbreviation lists, abbreviations with their translations, are loaded
	 * once and searched in memory for each definition. With allVersions, one definition id can
	 * appear under several package versions. readedProcIds keeps only the first one met in the
	 * map's iteration order.
	 */
	private List<ProcessType> getProcessTypes(boolean allVersions, List<String> processDefIds) {
		Set<String> readedProcIds = new HashSet<>();
		List<ProcessType> processTypes = new LinkedList<>();
		Locale locale = LocaleContextHolder.getLocale();
		Map<PackageDetailsKey, List<ProcessDetails>> processDefMap = processTypeFinder.getAllProcessDefinitions(allVersions);

		final List<ProcessData> processIcons = processDataService.findByProperty("processFieldName", "icon", null,
				null);
		final List<ProcessData> processColors = processDataService.findByProperty("processFieldName", "iconColor",
				null, null);
		final List<ProcessData> processAbbreviations = processDataService.findByProperty("processFieldName",
				"processAbbreviation", null, null, "translations");

		for (Map.Entry<PackageDetailsKey, List<ProcessDetails>> processDefEntry : processDefMap.entrySet()) {
			String packageId = processDefEntry.getKey().getPackageId();
			List<ProcessDetails> processDetailsList = processDefEntry.getValue();
			Stream<ProcessDetails> processDetailsStream = processDetailsList.stream();
			// A null processDefIds applies no filter, while an empty list filters out every
			// definition.
			if (processDefIds != null) {
				processDetailsStream = processDetailsStream.filter(
						processDetails -> processDefIds.contains(processDetails.getProcessDefinitionId()));
			}
			processDetailsStream.forEach(processDetails -> {
				if (!readedProcIds.contains(processDetails.getProcessDefinitionId())) {
					// każda definicja procesu przetwarzana jest tylko raz
					readedProcIds.add(processDetails.getProcessDefinitionId());
					String processDefName = PackageTranslationHelper.getProcessName(packageId,
							processDetails.getProcessDefinitionId());
					String processDefDescription = PackageTranslationHelper.getProcessDescription(packageId,
							processDetails.getProcessDefinitionId());
					// When no non-null stored value exists, the icon falls back to DOCUMENT and
					// the colour to BLUE.
					String icon = findValueForProcessDataStream(processIcons.stream(),
							processDetails.getProcessDefinitionId())
									.orElse(DivanteIcon.DOCUMENT.getCode());
					String color = findValueForProcessDataStream(processColors.stream(),
							processDetails.getProcessDefinitionId()).orElse(DivanteColor.BLUE.getCode());
					
					String abbreviation = findValueForProcessDataStream(processAbbreviations.stream(),
							processDetails.getProcessDefinitionId()).orElse(null);
					// The translated abbreviation falls back to the base abbreviation. A non-null
					// abbreviation means the list holds an entry for this definition, so get()
					// finds one. Translations match the locale's language tag case-insensitively,
					// so "pl-PL" matches "pl-pl" but not "pl".
					String translatedAbbreviation = abbreviation;
					if (abbreviation != null) {
						Optional<ProcessDataTranslation> abbreviationTranslation = processAbbreviations.stream()
								.filter(processData -> processData.getProcessTypeName()
										.equals(processDetails.getProcessDefinitionId()))
								.findFirst().get().getTranslations().stream()
								.filter(translation -> translation.getLocale().equalsIgnoreCase(locale.toLanguageTag()))
								.findFirst();
						if (abbreviationTranslation.isPresent()) {
							translatedAbbreviation = abbreviationTranslation.get().getValue();
						}
					}
					
					ProcessType processType = new ProcessType(processDefName, processDetails.getProcessDefinitionId());
					processType.setDescription(processDefDescription);
					processType.setPackageId(packageId);
					processType.setIcon(icon);
					processType.setIconColor(color);
					processType.setAbbreviation(abbreviation);
					processType.setTranslatedAbbreviation(translatedAbbreviation);
					processTypes.add(processType);
				}
			});
		}
		return processTypes;
	}

	/**
	 * Returns the value of the first entry whose processTypeName equals the id and whose value is
	 * not null, or empty if none. The stream is consumed, so callers pass a fresh list.stream() on
	 * every call.
	 */
	private Optional<String> findValueForProcessDataStream(Stream<ProcessData> processDataStream,
			String processDefinitionId) {
		return processDataStream
				.filter(processData -> processData.getProcessTypeName().equals(processDefinitionId))
				.map(ProcessData::getProcessFieldValue)
				.filter(Objects::nonNull)
				.findFirst();
	}
}
