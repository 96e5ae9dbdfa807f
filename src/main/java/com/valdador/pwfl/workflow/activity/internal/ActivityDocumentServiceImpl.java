/*
 * Manages links between archive files and processes or activities. These links are stored as
 * ActivityDocument rows through Hibernate and mirrored as pending ActivityDocumentDo entities in
 * an ExtendedSharkTransaction. A link with a null activity belongs to the whole process, and the
 * process-and-activity lookups also match it. Deleting a link removes the Hibernate row and, when
 * a Shark transaction is active, the matching pending entities. Rewriting copies links to a target
 * activity by adding new entities to the transaction, with duplicates per file skipped when source
 * activities are given. The exists checks widen a user to the people they substitute or to unit
 * members, then run one native count query.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.google.common.collect.Lists;
import com.lutris.appserver.server.sql.DatabaseManagerException;
import com.lutris.appserver.server.sql.ObjectIdException;
import com.valdador.plugin.framework.service.Provides;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentDao;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service ("activityDocumentService")
@Provides(ActivityDocumentService.class)
public class ActivityDocumentServiceImpl extends EditableServiceImpl<ActivityDocument, Long, ActivityDocumentDao> implements ActivityDocumentService {
	

	@Autowired 
	HibernateTransactionManager htm;
	
	@Autowired
	private InternalSharkTransactionManager txManager;

	@Autowired
	private ActivityFinder af;
	
	@Autowired
	private DocumentService ds;

	@Autowired
	private SubstitutionFinder substitutionFinder;
	
	
	// Setter injection fills the dao field inherited from EditableServiceImpl, which
	// updateActivityDocument and the finder calls here use.
	@Autowired
	public void setDao(ActivityDocumentDao dao) {
		this.dao = dao;
	}
	
	public void updateActivityDocument(ActivityDocument ad) {
		dao.update(ad);
	}

	@Transactional
	public boolean hasDocuments(ActivityEntity act) {
		// The match is by equality on the activity entity, so process-level links with a null
		// activity do not count.
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.add(Restrictions.eq("activity", act));
		if (findByCriteria(dc).isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	@Transactional
	public void detachDocument(final Long fileId, final String processId) {
		
		// Loads the document and delegates; the overload below asserts that the document is not
		// null.
		WfDocument doc = ds.getDocument(fileId);
		detachDocument(doc, processId);
		
	}

	@Override
	@Transactional
	public void detachDocument(WfDocument document, String processId) {
		Assert.notNull(document);
		// Only opened activities are visited. Process-level links are removed on the first visit,
		// because each call also matches a null activity. With no opened activities, nothing is
		// detached at all.
		List<Activity> opened = af.findOpenedActivities(processId);
		for (Activity activity : opened) {
			detachDocumentFromActivity(document, processId, activity.getActivityId());
		}
	}

	@Override
	@Transactional
	public void detachDocumentFromActivity(WfDocument document, String processId, String activityId) {
		Assert.notNull(document);
		detachDocumentFromActivity(Long.valueOf(document.getFile().getId()), processId, activityId);
	}
	
	@Override
	@Transactional
	public void detachDocumentFromActivity(final Long fileId, final String processId, final String activityId){
			// Wraps the single id in a list so that one query path serves both the single-file and
			// the many-file cases.
			detachDocumentsFromActivity(Lists.newArrayList(fileId), processId, activityId);
	}

	@Override
	@Transactional
	public void detachDocumentsFromActivity(final List<Long> fileIds, final String processId, final String activityId){
		
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("process", "process");
		// A left outer join keeps links with no activity in the result. For links (f1,P,A1),
		// (f1,P,null) and (f1,P,A2), a call with [f1], P and A1 deletes the first two and keeps
		// A2.
		dc.createAlias("activity", "activity", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("file", "file");

		dc.add(Restrictions.eq("process.processId", processId));
		dc.add(
				Restrictions.disjunction()
					.add(Restrictions.eq("activity.activityId", activityId))
					.add(Restrictions.isNull("activity"))
			  );
		dc.add(Restrictions.in("file.id", fileIds));
		
		List<ActivityDocument> ads = findByCriteria(dc);
		for(ActivityDocument ad : ads) {
			// Each link goes through this class's delete, so matching pending Shark entities are
			// removed as well.
			delete(ad);
		}
	}
	
	// REQUIRES_NEW runs this in its own transaction, committed apart from the caller's. Every link
	// of the process is deleted, activity-level links included.
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void detachAllDocumentsFromProcess(String processId) {
		
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		
		List<ActivityDocument> ads = findByCriteria(dc);
		for (ActivityDocument ad : ads) {
			delete(ad);
		}
		
	}


	/**
	 * Usuwanie dokumentu powoduje automatyczne odpięcie wszystkich procesów i zadań.
	 * Wymaga jednak aby wszystkie operacje usuwające leciały w tej samej transakcji.
	 * Ta zalezność jest odwrócona. bo w tym miejscu inkaplustujemy w niskopoziomową strukturę co moze byc rozumiane jako 
	 * błąd projektowy :). 
	 * Działa to tylko w kontekscie przekazywanej transakcji dlatego tutaj sprawdzamy czy za komponentem stoi jakaś transakcja, 
	 * usuwamy dokument odpięty w tej samej. Jeżeli nie ma to nic nie robimy.
	 * 
	 */
	public void delete(ActivityDocument ad) {
		super.delete(ad);
		
		if (txManager.isSharkTransactionActive()) {
			ExtendedSharkTransaction estx = txManager.getSharkTransaction();
			List<ActivityDocumentDo> entities = estx.getEntities(ActivityDocumentDo.class);
			for (ActivityDocumentDo actDocDO : entities) {
				// Only pending entities of the same link (file, process and activity, or none) are
				// removed; links of the file to other activities or processes stay.
				if (actDocDO.getFileId().equals(ad.getFile().getId()) && actDocDO.getProcessId().equals(ad.getProcess().getProcessId())
						&& StringUtils.defaultString(actDocDO.getActivityId()).equals(ad.getActivity() == null ? "" : ad.getActivity().getActivityId())) {
					// Example: the link (file 7, process P, no activity) matches the entity (7, P,
					// null), because both activity sides become the empty string.
					estx.deleteEntity(actDocDO);
				}
			}
		}
		
	}


	@Override
	@Transactional
	public List<ActivityDocument> getActivityDocuments(Long fileId) {
		// An empty joins array means no association is fetch-joined.
		return getActivityDocuments(fileId, new String[]{});		
	}


	@Override
	@Transactional
	public List<ActivityDocument> getActivityDocuments(Long fileId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("file", "file");
		dc.add(Restrictions.eq("file.id", fileId));

		// Each name is a property path of ActivityDocument loaded eagerly in the same query;
		// "process", for example, brings the process with each link.
		for(String join: joins)
			dc.setFetchMode(join, FetchMode.JOIN);
		
		return findByCriteria(dc);			
	}
	
	
	@Transactional
	public List<ActivityDocument> getActivityDocuments(String processId, String activityId, String... joins) {
		// Returns the links to the given activity plus the process-level links of the process,
		// using the same matching as detachDocumentsFromActivity.
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("process", "process");
		dc.createAlias("activity", "activity", JoinType.LEFT_OUTER_JOIN);
		dc.add(Restrictions.eq("process.processId", processId));
		Disjunction or = Restrictions.disjunction();
		or.add(Restrictions.eq("activity.activityId", activityId));
		or.add(Restrictions.isNull("activity"));
		dc.add(or);
		for(String join: joins)
			dc.setFetchMode(join, FetchMode.JOIN);
		return findByCriteria(dc);
	}

	

	@Override
	@SharkTransactional
	public void rewriteProcessDocuments(String processId, String newActivityId, List<String> prevActivities, SharkTransaction st) {
		// The source and target process are the same; the documents of prevActivities are copied
		// to newActivityId after the plain transaction is converted to its extended form.
		rewriteProcessDocuments(processId, prevActivities, processId, newActivityId, SharkTransactionInternalUtils.getAsExtendedSharkTransaction(st));
	}
	

	
	@SharkTransactional
	public void rewriteProcessDocuments(String sourceProcess, List<String> sourceActivities, String targetProcess, String targetActivity, ExtendedSharkTransaction tx) {

		// The body runs in a Hibernate session from TransactionWrapper, since the non-empty branch
		// also reads stored links. Checked exceptions are handed to Exceptions.rethrow with
		// ServiceException::new.
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> Exceptions.rethrow(() -> {
			// With no source activities, every entity in the transaction of the source process
			// whose activity id is blank is copied.
			if(sourceActivities.isEmpty()) {
				//jezeli zrodlowe aktywnosci sa puste bierzemy pod uwage tylko te bez przypisanego activityId
				List<ActivityDocumentDo> docs = tx.getEntities(ActivityDocumentDo.class);
				for (ActivityDocumentDo doc : docs) {
					// Unlike the other branch, this one does no deduplication by file id.
					if(StringUtils.isBlank(doc.getActivityId()) && !hasDifferentProcessId(sourceProcess, doc)){
						attachDocumentToActivity(tx, doc, targetProcess, targetActivity);
					}
				}
			} else {
				// The fileIds set is shared across all source activities, so each file is attached
				// once, from the first activity that has it. For A1 with {f1,f2} and A2 with
				// {f2,f3}, the target gets f1, f2 and f3 once each.
				Set<Long> fileIds = new HashSet<Long>();
				for(String activityId : sourceActivities){
					List<ActivityDocumentDo> docs = this.getDocumentsFromActivity(sourceProcess, activityId, tx);
					for(ActivityDocumentDo doc: docs){
						Long fileId = doc.getFileId();
						if(!fileIds.contains(fileId)){
							fileIds.add(fileId);
							attachDocumentToActivity(tx, doc, targetProcess, targetActivity);
						}
					}
				}
			}
		}, ServiceException::new));
	}


	private void attachDocumentToActivity(
			ExtendedSharkTransaction st, 
			ActivityDocumentDo doc, 
			String processId, 
			String activityId) throws ObjectIdException, DatabaseManagerException {
		// The copy keeps the user, file, version and date of the source, and takes the target
		// process and activity.
		final ActivityDocumentDo add = new ActivityDocumentDo(
			processId, 
			activityId, 
			doc.getUserId(), 
			doc.getFileId(), 
			doc.getFileVersionId(), 
			doc.getDate(),
			false
		);
		
		// Both engine object ids are resolved through the same transaction before the entity is
		// queued in it.
		add.setProcId(SharkTransactionInternalUtils.getProcessObjectId(processId, st));
		add.setActId(SharkTransactionInternalUtils.getActivityObjectId(processId, activityId, st));
		
		st.addEntity(add);
	}
	
	
	
	
	private List<ActivityDocumentDo> getDocumentsFromActivity(
			final String processId, 
			final String activityId, 
			ExtendedSharkTransaction st) {
		List<ActivityDocumentDo> docs = st.getEntities(ActivityDocumentDo.class);
		
		List<ActivityDocumentDo> toRemove = new ArrayList<>();
		for (ActivityDocumentDo activityDocumentDo : docs) {
			// Entities kept are those of this process whose activity id is blank or equal to
			// activityId, so pending process-level entities are included.
			if(hasDifferentProcessId(processId, activityDocumentDo) || hasDifferentActivityId(activityId, activityDocumentDo))
				toRemove.add(activityDocumentDo);
		}
		
		// usuwamy zalaczniki nie odnoszace sie do danego procesu i <strong>ewentualnie</strong> aktywnosci
		docs.removeAll(toRemove);
		
		// pobieramy z hibernate zalaczniki przypiete do aktywnosci
		List<ActivityDocument> aDocs = getDocumentsAttachedToActivity(processId, activityId);
		
		// lacze zalaczniki hibernate z zalacznikami w shark
		mergeDocs(aDocs, docs);

		
		// The result holds the pending entities plus any stored links whose file id is not already
		// pending.
		return docs;
	}

	
	private boolean hasDifferentProcessId(String processId, ActivityDocumentDo activityDocumentDo) {
		return !activityDocumentDo.getProcessId().equals(processId);
	}
	

	private boolean hasDifferentActivityId(String activityId, ActivityDocumentDo activityDocumentDo) {
		// A blank activity id never counts as different, which is why process-level entities pass
		// the filter.
		return StringUtils.isNotBlank(activityDocumentDo.getActivityId()) && !activityDocumentDo.getActivityId().equals(activityId);
	}
	

	
	private List<ActivityDocument> getDocumentsAttachedToActivity(final String processId, final String activityId) {
		
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("process", "process");
		// An inner join here leaves out process-level links, unlike the public lookups.
		dc.createAlias("activity", "activity");
		dc.add(Restrictions.eq("process.processId", processId));
		dc.add(Restrictions.eq("activity.activityId", activityId));
		return findByCriteria(dc);
	}
	

	private void mergeDocs(List<ActivityDocument> aDocs, List<ActivityDocumentDo> docs) {
		// A pending entity wins over a stored link for the same file. With pending f1 at version 3
		// and stored f1 at version 2 plus f2, the result is the pending f1 plus f2 built from the
		// store.
		Set<Long> fileIds = new HashSet<Long>();
		for (ActivityDocumentDo doc : docs)
			fileIds.add(doc.getFileId());
		
		for(ActivityDocument doc : aDocs) {
			if(!fileIds.contains(doc.getFile().getId())) {
				try {
					// getActivity() is non-null here, because the source query joined activity
					// with an inner join.
					ActivityDocumentDo ad = new ActivityDocumentDo(
							doc.getProcess().getProcessId(), 
							doc.getActivity().getActivityId(), 
							doc.getUser().getObjectId(), 
							doc.getFile().getId(), 
							doc.getVersion().getId(), 
							doc.getDate(), 
							false);
							docs.add(ad);
				} catch (Exception e) {
					// Checked exceptions from building the entity are wrapped in RuntimeException,
					// so that the method signature needs no throws clause.
					throw new RuntimeException(e);
				}
			}
		}
	}

	
	
	@Transactional
	public ActivityDocument getActivityDocument(long fileId, String activityId) {
		// Returns the first match or null. No ordering is set, so if several processes link the
		// file to this activity id, which one comes back is not fixed.
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("file", "file");
		dc.createAlias("activity", "activity");
		dc.add(Restrictions.eq("file.id", fileId));
		dc.add(Restrictions.eq("activity.activityId", activityId));
		dc.setFetchMode("user", FetchMode.JOIN);
		List<ActivityDocument> docs = findByCriteria(dc);
		if (docs.isEmpty()) {
			return null;
		}
		
		return docs.get(0);
	}
	
	@Transactional
	public ActivityDocument getOnlyProcessDocument(long fileId, String processId){
		// Matches only the process-level link of the file, the one with no activity; the user is
		// fetch-joined.
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("file", "file");
		dc.createAlias("process", "process");
		dc.add(Restrictions.eq("file.id", fileId));
		dc.add(Restrictions.eq("process.processId", processId));
		dc.add(Restrictions.isNull("activity"));
		dc.setFetchMode("user", FetchMode.JOIN);
		List<ActivityDocument> docs = findByCriteria(dc);
		if (docs.isEmpty()) {
			return null;
		}
		
		return docs.get(0);
	}

	@Override
	@Transactional(readOnly = true)
	public boolean existsFileIdForUserTasks(Long fileId, String userName) {
		return existsFileIdForUsersTasks(fileId, List.of(userName));
	}

	@Override
	@Transactional(readOnly = true)
	public boolean existsFileIdForUserTasksWithSubstitutions(Long fileId, String userName) {
		// A substitution counts when its start is at or before now and its finish at or after now,
		// both in epoch milliseconds. If B is asked about while substituting for A, the tasks of
		// both A and B are checked.
		long now = System.currentTimeMillis();
		DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
		dc.createAlias("substitute", "substitute");
		dc.add(Restrictions.eq("substitute.userName", userName));
		dc.add(Restrictions.le("lStartDate", now));
		dc.add(Restrictions.ge("lFinishDate", now));
		Set<String> users = new HashSet<>();
		users.add(userName);
		substitutionFinder.findByCriteria(dc).forEach(substitution -> users.add(substitution.getSubstituted().getUserName()));
		return existsFileIdForUsersTasks(fileId, users);
	}

	@Override
	@Transactional(readOnly = true)
	public boolean existsFileIdForOrganizationalUnitTasks(Long fileId, String userName) {
		List<String> symbols = new ArrayList<>();
		// A user in no unit gives an empty symbol list, and so the answer false.
		for (OrganizationalUnit unit : FinderFactory.getOrganizationalUnitFinder().findByUserName(userName)) {
			symbols.add(unit.getSymbol());
		}
		return existsFileIdForOrganizationalUnitsTasks(fileId, symbols);
	}

	@Override
	@Transactional(readOnly = true)
	public boolean existsFileIdForSubordinateOrganizationalUnitsTasks(Long fileId, String userName) {
		Set<String> symbols = new HashSet<>();
		// The set removes repeated unit symbols before they are copied into a list.
		FinderFactory.getOrganizationalUnitFinder().getSubOrganizationalUnitsForUser(userName).forEach(unit -> symbols.add(unit.getSymbol()));
		return existsFileIdForOrganizationalUnitsTasks(fileId, new ArrayList<>(symbols));
	}

	private boolean existsFileIdForOrganizationalUnitsTasks(Long fileId, List<String> symbols) {
		// An empty symbol list returns false before any lookup or query runs.
		if (symbols.isEmpty()) {
			return false;
		}
		List<String> users = new ArrayList<>();
		// If the units have no users, the empty list makes the users check return false.
		FinderFactory.getUserFinder().findByOUs(symbols).forEach(user -> users.add(user.getUserName()));
		return existsFileIdForUsersTasks(fileId, users);
	}

	/**
	 * The file's links (pm_activity_document, by the process's object id) to processes whose
	 * activities one of the users performs or was assigned.
	 */
	private boolean existsFileIdForUsersTasks(Long fileId, Collection<String> users) {
		// An empty collection returns false without running the query.
		if (users.isEmpty()) {
			return false;
		}
		// The column name for the process object id depends on the database, so it is concatenated
		// into the SQL. The file id and user names stay bound parameters.
		String objectId = NativeDatabase.getSharkObjectIdColumnName();
		String query = "select count(*) from pm_activity_document d join processes p on p." + objectId + " = d.process"
				+ " join activities a on a.processid = p.id left join assignmentstable ast on ast.activityid = a.id"
				+ " where d.fileid = :fileId and (a.resourceid in (:users) or ast.resourceid in (:users))";
		// A row counts when a user is the activity's resource or appears in one of its
		// assignments. The left join keeps activities that have no assignment; any count above
		// zero gives true.
		return TransactionWrapper.get().doInHibernateTransaction(session -> ((Number) session.createNativeQuery(query)
				.setParameter("fileId", fileId).setParameterList("users", users).uniqueResult()).longValue() > 0);
	}
}
