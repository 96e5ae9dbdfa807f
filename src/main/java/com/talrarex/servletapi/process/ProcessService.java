/*
 * Performs process actions for the servlet API in two ways: through the Shark engine, signed in
 * with a service account from Shark's properties, to create a process or find a user's open
 * activity, and through Hibernate on the activities, assignments and comments tables for checks
 * and comments. Creation checks the create right, then builds, fills and starts the process in one
 * Shark transaction. Adding a comment needs an open activity assigned to the user; removing one
 * loads the comment, confirms the user is assigned to its still-open activity, then deletes it in
 * a second transaction.
 */
package com.talrarex.servletapi.process;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.servletapi.util.CustomException;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jxl.common.Logger;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class ProcessService {

	private static Logger log = Logger.getLogger(ProcessService.class);
	
	public String createProcessWithCheckRights(String processDefId, String userId, Map<String,String> variables) throws Exception {
		
		// The rights check runs before any Shark work; only a grant leads to creation, otherwise
		// "no rights" is thrown.
		if (canCreateProcess(processDefId, userId)) {
			return createProcess(processDefId, userId, variables);
		} 
		else {
			throw new Exception("no rights");
		}
		
	}
	
	public List<Map<String, Object>> getOpenActivities(String processId) throws Exception {
		Session hs = null;
    	Transaction tx = null;
		try {
			hs = HibernateUtil.getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();

			// Every column of each open activity comes back as a column-name to value map; states
			// below 1000006 count as open, the same bound isActivityOpen uses.
			SQLQuery sql = hs.createSQLQuery(
					"select * from activities where processid=:processId and state<1000006 ");
			
			sql.setString("processId", processId);
			sql.setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);

			List<Map<String, Object>> list = sql.list();
			tx.commit();
			return list;
		} 
		catch(Exception exc) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(exc, exc);
			throw exc;
		}
		finally {
			if(hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}
	
	public String getOpenActivityIdFromProcess(String processId, String userId) throws Exception {
		SharkTransaction st = null;
		try {
			st = Shark.getInstance().createTransaction();
			
			// Connects with the account in SchedulerToolAgent.sharkUsername and sharkPassword,
			// double quotes stripped, not as userId; the user only filters the activities found.
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");

			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(st, username, password, "KlientTestowy", null);
			WfProcess wfProcess = ea.getProcess(st, processId);
			// Tries running, then not started, then suspended, stopping at the first state that
			// has any; e.g. a process with none running and two not started offers just those two.
			WfActivityIterator wai = wfProcess.get_activities_in_state(st,"open.running");
			
			int actCount = wai.how_many(st);
			
			if (actCount == 0) {
				wai = wfProcess.get_activities_in_state(st, "open.not_running.not_started");
				actCount = wai.how_many(st);
				if (actCount == 0) {
					wai = wfProcess.get_activities_in_state(st, "open.not_running.suspended");
					actCount = wai.how_many(st);
				}
			}
			
			if (actCount == 0) {
				ea.disconnect(st);
				throw new Exception("no tasks");
			}
			else {
				WfActivity act = null;
				// Takes the first activity in the chosen state that is assigned to userId; later
				// states are not tried when none in this state is the user's, which ends in "no
				// tasks".
				for (int i = 0; i < actCount; i++) {
					WfActivity candidate = wai.get_next_object(st);
					if (isUserAssignendToActivity(userId, processId, candidate.key())) {
						act = candidate;
						break;
					}
				}
				
				if (act == null) {
					ea.disconnect(st);
					throw new Exception("no tasks");
				}
				else {
					ea.disconnect(st);
					// Commits only on success; every path reaches finally, which unlocks the
					// processes locked in this transaction and releases it.
					st.commit();
					return act.key();
				}
			}
			

		} catch (Exception ex) {
			throw ex;
		} 
		finally {
			Shark.getInstance().unlockProcesses(st);
			st.release();
		}
	}
	
	private String createProcess(String processDefId, String userId, Map<String,String> variables) throws Exception {
		String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
		String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
		SharkTransaction sharkTransaction = null;
		WfProcess proc = null;
		String processId = null;
	
		try {
			
			// Shark creates the process from the id of the package defining processDefId together
			// with the definition id.
			org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
			sharkTransaction = Shark.getInstance().createTransaction();
			
			SharkConnection sConn = null;
			try {
				sConn = Shark.getInstance().getSharkConnection();
				sConn.connect(sharkTransaction, username, password, "KlientTestowy", null);
				proc = sConn.createProcess(sharkTransaction, pack.getId(), processDefId);
			} 
			finally {
				sConn.disconnect(sharkTransaction);
			}

			
			Tools.SetDefaultVariablesForCreateProcess(sharkTransaction, userId, proc, processDefId, pack);
			
			// The context is read after the defaults are set and the caller's variables are laid
			// over it, so a name in both keeps the caller's value.
			Map<String, String> processContextMap = proc.process_context(sharkTransaction);
			processContextMap.putAll(variables);
			
			proc.set_process_context(sharkTransaction, processContextMap);
			// Variables are set before start, then written to the database in the same
			// transaction, which commits only after both steps succeed.
			proc.start(sharkTransaction);
			
			DBManagement dbManagament = new DBManagement();
			dbManagament.SaveVariableValuesToDB(sharkTransaction, pack, proc, null);
			
			processId = proc.key(sharkTransaction);

			sharkTransaction.commit();
			
			return processId;
		} catch (Exception e) {
			// A CustomException anywhere in the cause chain is rethrown unwrapped so the caller
			// sees its own message; other failures are rethrown as caught.
			Throwable t = getCause(e, CustomException.class);
			if (t != null) {
				CustomException ce = (CustomException)t;
				log.error(ce, ce);
				throw ce;
			}
			else {
				log.error(e, e);
				throw e;
			}
		} 
		finally {
			if (sharkTransaction != null) {
				SharkFunctions.ClearSharkTransaction(sharkTransaction);
			}
		}	
	}
	
	/**
	 * Walks the cause chain recursively; e.g. a RuntimeException caused by a CustomException
	 * returns the CustomException, and null means no link matched.
	 */
	public Throwable getCause(Throwable throwable, Class<?> expect){
        if(throwable != null){
            if(expect.isInstance(throwable)){
                return throwable;
            }
            else{
                return getCause(throwable.getCause(), expect);
            }
        }
        return null;
    }
	
	private boolean canCreateProcess(String processDefId, String userId) throws SQLException {
		// Only 0 grants the right, checked under system.workflow.processes.create followed by the
		// definition id.
		int right = Authorization.checkRight("system.workflow.processes.create."+processDefId, userId, false, false);
		if (right != 0) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public void addCommentToProcess(String processId, String comment, String userId) throws Exception {
		
		
		CommentsTable ct = new CommentsTable();
		// Throws "no tasks" when the user has no open assigned activity; the comment goes to the
		// activity found, timestamped in milliseconds.
		String actId = getOpenActivityIdFromProcess(processId, userId);
		
		if (isUserAssignendToActivity(userId, processId, actId)) {
			ct.setActivityId(actId);
			ct.setProcessId(processId);
			ct.setComment(comment);
			ct.setTimestamp(new Date().getTime());
			ct.setUserId(userId);

			DBManagement dbm = new DBManagement();
			dbm.addComments(ct);
		}
		else {
			throw new Exception("no tasks");
		}
	}
	
	public boolean isActivityOpen(String activityId) throws Exception {
		Session hs = null;

		Transaction tx = null;
		try {
			hs = HibernateUtil.getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();

			// Gives true only when a row for the id has a state below 1000006; an unknown id
			// returns false just as a closed one does.
			SQLQuery sql = hs.createSQLQuery(
					"select state from activities where id=:actId and state<1000006 ");
			
			sql.setString("actId", activityId);

			List list = sql.list();
			tx.commit();
			if (list == null || list.isEmpty()) {
				return false;
			}
		} 
		catch(Exception exc) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(exc, exc);
			throw exc;
		}
		finally {
			if(hs != null && hs.isOpen()) {
				hs.close();
			}
		}
		return true;
	}
	
	public boolean isUserAssignendToActivity(String userId, String processId, String activityId) throws Exception {
		Session hs = null;

		Transaction tx = null;
		try {
			hs = HibernateUtil.getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();

			String query = "select count(*) from assignmentstable where ";
			query += "activityid=:activityId and ";
			query += "activityprocessid=:processId and ";
			query += "resourceid=:userId ";
			SQLQuery sql = hs.createSQLQuery(query);
			
			sql.setString("activityId", activityId);
			sql.setString("processId", processId);
			sql.setString("userId", userId);

			// The native count is cast to BigInteger; 0 means no assignment, any other count
			// returns true.
			BigInteger count = (BigInteger)sql.uniqueResult();
			tx.commit();
			if (count.intValue() == 0) {
				return false;
			}
		} 
		catch(Exception exc) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(exc, exc);
			throw exc;
		}
		finally {
			if(hs != null && hs.isOpen()) {
				hs.close();
			}
		}
		return true;
	}
	
	/**
	 * Either true or an exception: "no rights" if the user is not assigned, "activity is closed"
	 * if the activity is no longer open; false is never returned.
	 */
	public boolean canUserRightToRemoveComment(String userId, String processId, String activityId) throws Exception {
		if (isUserAssignendToActivity(userId, processId, activityId)){
			if (isActivityOpen(activityId)){
				return true;
			}
			else{
				throw new Exception("activity is closed");
			}
		}
		else{
			throw new Exception("no rights");
		}
	}
	
	public void removeCommentFromProcess(String processId, String userId, Long commentId) throws Exception {
		Session hs = null;
		Transaction tx = null;
		try {
			hs = HibernateUtil.getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();
			
			String activityId = null;
			CommentsTable ct = null;
			// -1 picks the user's newest comment on the process by timestamp instead of an id;
			// either way a missing comment throws "no comments".
			if (commentId != -1){
				ct = hs.get(CommentsTable.class, commentId);
				if (ct == null){
					throw new Exception("no comments");
				}
				else {
					activityId = ct.getActivityId();
				}
			}
			else {
				
				Criteria crit = hs.createCriteria(CommentsTable.class);
				crit.add(Restrictions.eq("userId", userId));
				crit.add(Restrictions.eq("processId", processId));
				crit.addOrder(Order.desc("timestamp"));
				crit.setMaxResults(1);
				ct = (CommentsTable) crit.uniqueResult();
				if (ct != null){
					activityId = ct.getActivityId();
				}
				else {
					throw new Exception("no comments");
				}
			}

			// The lookup commits before the rights checks, which open and close sessions of their
			// own.
			tx.commit();
			
			if (canUserRightToRemoveComment(userId, processId, activityId)){
				// So the delete runs with a newly obtained current session and transaction, and hs
				// points to it for the finally below.
				hs = HibernateUtil.getSessionFactory().getCurrentSession();
				tx = hs.beginTransaction();

				hs.delete(ct);
				tx.commit();
			}


		} 
		catch(Exception exc) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(exc, exc);
			throw exc;
		}
		finally {
			if(hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}
}
