/*
 * Reads workflow assignments and tasks from the internal database using filter maps, and moves a
 * task from one user to another in the Shark engine. The three query methods rename known criteria
 * keys to column names and turn the remaining entries into a where clause with getCriteria. Column
 * and sort-direction names are checked by safeColumn and safeOrder before they are joined into
 * SQL. updateAssignmentsByCriteria aborts the current activity and starts a copy. It carries over
 * the documents, gives back the previous assignees, hands an assignment to the new user and
 * updates the acceptance variables. Everything runs in one transaction, which is committed at the
 * end or rolled back on failure.
 */
package com.talrarex.util.extension.admProcess.changeUser;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.enhydra.shark.transaction.ChangeUserTransaction;
import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.valdador.cuf.util.CufServiceFactory;
import com.valdador.cuf.xpdl.XPDLService;
import com.valdador.cuf.xpdl.definition.CheckAcceptation;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.springframework.context.i18n.LocaleContextHolder;

public class AssignmentManager 
{

	
public static Logger log = Logger.getLogger(AssignmentManager.class);
	
	
	public static List<Map<String,String>> getAllActivitiesByCriteria(Map<String, String> criteria, Map<String, String>customKeys, String orderProperty, String order) throws Exception
	{
		List<Map<String,String>>results = new ArrayList<Map<String,String>>();
		Connection con = null;
		// The caller's map is changed in place. The chooser's typed query text is dropped so it
		// does not become a column filter.
		if (criteria.containsKey("act_id")) {
			criteria.put("activityid", criteria.get("act_id").toString());
			criteria.remove("act_id");
		}
		if (criteria.containsKey("resourceid")) {
			criteria.put("assignmentstable.resourceid", criteria.get("resourceid").toString());	
			criteria.remove("resourceid");
		}
		if (criteria.containsKey("GetDataChooserContentServlet_parameter_query")) {
			criteria.remove("GetDataChooserContentServlet_parameter_query");
		}
		/*nazewnictwo kolumn w bazie w niektorych przypadkach sie zmienia dlatego potrzeba dopasowad nazwy kolumn*/
		if ("act_id".equalsIgnoreCase(orderProperty))
		{
			orderProperty = "activityid";
		}
		if ("resourceid".equalsIgnoreCase(orderProperty))
		{
			orderProperty = "assignmentstable.resourceid";
		}
		
		try
		{
			con = InternalDataBase.connect();
			ArrayList<HashMap<String, String>> out = null;
			String query = null;
			String formCriteria = getCriteria(criteria);
			String formColumns = getColumns(customKeys);
			// The language filter comes from the current locale. It starts the clause with "where"
			// when getCriteria returned nothing, and is joined with "and" otherwise.
			if(formCriteria.isEmpty())
				formCriteria += " where pm_process_translation.language = '"+LocaleContextHolder.getLocale().getLanguage()+"'";
			else
				formCriteria += " and pm_process_translation.language = '"+LocaleContextHolder.getLocale().getLanguage()+"'";
			
			// The selected columns are the keys of customKeys, joined by getColumns. The order-by
			// column and direction pass through safeColumn and safeOrder first.
			query = "select distinct " + formColumns + " " +
					"from assignmentstable "+
					"join processes on processes.id=assignmentstable.activityprocessid "+
					"join pm_process_translation on pm_process_translation.processid=processes.id "+
					"join activities on activities.id = assignmentstable.activityid "+
					formCriteria+(Tools.isNullOrEmpty(orderProperty) ? "" : " order by "+safeColumn(orderProperty)+" "+safeOrder(order));
			out = InternalDataBase.executeQuery(con, query);
	         
			if (results.isEmpty()) 
			{
				for (HashMap<String, String> result : out) {                                           
						results.add(result);
				}
			}
		}
			
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Runs on success and on failure, so the connection is released before the exception
			// reaches the caller.
			InternalDataBase.distconnect(con);
		}
		return results;
	}
	
	public static List<Map<String,String>> getAllActivitiesByUser(Map<String, String> criteria, Map<String, String>customKeys, String orderProperty, String order) throws Exception
	{
		List<Map<String,String>>results = new ArrayList<Map<String,String>>();
		Connection con = null;
		try
		{
			if (criteria.containsKey("act_id")) {
				String sTmpActId = criteria.get("act_id").toString();
				criteria.remove("act_id");
				criteria.put("activityid", sTmpActId);
			}
			if (criteria.containsKey("resourceid")) {
				String sTmpUser = criteria.get("resourceid").toString();
				criteria.remove("resourceid");
				criteria.put("assignmentstable.resourceid", sTmpUser);
			}
			if (criteria.containsKey("GetDataChooserContentServlet_parameter_query")) {
				criteria.remove("GetDataChooserContentServlet_parameter_query");
			}
			// Sortowanie po kolumnie z tabeli przypisan lub uzytkownikow
			if (!Tools.isNullOrEmpty(orderProperty))
			{
				// Sorting on resourceid uses the assignments table, and any other property uses
				// the user table. For example, "lastname" becomes "usertable.lastname".
				if (orderProperty.equalsIgnoreCase("resourceid"))
					orderProperty = "assignmentstable." + orderProperty;
				else
					orderProperty = "usertable." + orderProperty;
			}
			con = InternalDataBase.connect();
			ArrayList<HashMap<String, String>> out = null;
			String query = null;
			String formCriteria = getCriteria(criteria);
			String formColumns = getColumns(customKeys);
			
			// The subquery applies the criteria to pick resource ids. The outer query then returns
			// every assignment row of those resources, with the user's first and last name.
			query = "select distinct usertable.firstname, usertable.lastname, " + formColumns + " " +
					"from assignmentstable "+
					"join usertable on usertable.userid=assignmentstable.resourceid "+
					" where assignmentstable.resourceid in "+
					"(select assignmentstable.resourceid from assignmentstable "+
					"join processes on activityprocessid=processes.id "+
					"join activities ON activities.id = assignmentstable.activityid "+
					formCriteria+")"+(Tools.isNullOrEmpty(orderProperty) ? "" : " order by "+safeColumn(orderProperty)+" "+safeOrder(order));
			out = InternalDataBase.executeQuery(con, query);
	         
			if (results.isEmpty()) 
			{
				for (HashMap<String, String> result : out) {                                           
						results.add(result);
				}
			}
		}
			
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			InternalDataBase.distconnect(con);
		}
		return results;
	}
	
	public static List<Map<String,String>> getAllActivityNameByCriteria(Map<String, String> criteria, String orderProperty, String order) throws Exception
	{
		List<Map<String,String>>results = new ArrayList<Map<String,String>>();
		Connection con = null;
		if (criteria.containsKey("act_id")) {
			String sTmpActId = criteria.get("act_id").toString();
			criteria.remove("act_id");
			criteria.put("activityid", sTmpActId);
		}
		// The task-name filter key is mapped to the activities' name column.
		if (criteria.containsKey("nazwazadania")) {
			String sTmpName = criteria.get("nazwazadania").toString();
			criteria.remove("nazwazadania");
			criteria.put("name", sTmpName);
		}
		if (criteria.containsKey("GetDataChooserContentServlet_parameter_query")) {
			criteria.remove("GetDataChooserContentServlet_parameter_query");
		}
		
		try
		{
			con = InternalDataBase.connect();
			ArrayList<HashMap<String, String>> out = null;
			String query = null;
			String formCriteria = getCriteria(criteria);
			
			// The join column comes from NativeDatabase, so its name follows the database in use.
			// The subquery picks the activities whose assignments match the criteria.
			query = "select distinct name, activitydefinitionid from activities join assignmentstable on activities."+
					NativeDatabase.getSharkObjectIdColumnName()+"=assignmentstable.activity "+
					" where assignmentstable.activity in (select activity from assignmentstable join processes on activityprocessid=processes.id "+
					formCriteria+")"+(Tools.isNullOrEmpty(orderProperty) ? "" : " order by "+safeColumn(orderProperty)+" "+safeOrder(order));
			out = InternalDataBase.executeQuery(con, query);
	         
			if (results.isEmpty()) 
			{
				for (HashMap<String, String> result : out) {                                           
						results.add(result);
				}
			}
		}
			
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			InternalDataBase.distconnect(con);
		}
		return results;
	}
	
	/**
	 * Builds the where clause in the map's iteration order. The first entry with a non-empty value
	 * opens it with "where" and later entries add "and". Entries with empty values are skipped,
	 * and an empty map or all-empty values give an empty string.
	 */
	private static String getCriteria(Map<String, String> criteria) {
		
		String result = "";
		if(!criteria.isEmpty()){
			
			for (Entry<String, String> singleCrit : criteria.entrySet()) {
				
				if (result.isEmpty()) {
					
					String column = safeColumn(singleCrit.getKey());
					String val = singleCrit.getValue();
					if(!val.isEmpty())
					{
						// Podwojenie apostrofow, aby wartosc nie wychodzila poza literal SQL
						val = val.replace("'", "''");
						// A value with * or % becomes a like pattern, with * turned into %. For
						// example, "Kow*" gives like 'Kow%', and a value without either gives an
						// equality test.
						if (val.contains("*")||val.contains("%")) {
							
							val = val.replace('*', '%');
							result += " where " + column + " like '" + val + "' ";
							
						} else {
							result += " where " + column + " = '" + val + "' ";
						}
					}
				} else {
					String column = safeColumn(singleCrit.getKey());
					String val = singleCrit.getValue();
					if(!val.isEmpty())
					{
						val = val.replace("'", "''");
						if (val.contains("*") || val.contains("%")) {
							
							val = val.replace('*', '%');
							result += " and " + column + " like '" + val + "' ";
							
						} else {
							result += " and " + column + " = '" + val + "' ";
						}
						
					}
						
				}
				
			}
			
		}
		
		
		return result;
	}
	/**
	 * Joins the map's keys with ", ". A key equal to resourceid in any case is prefixed with
	 * "assignmentstable.", and the key keeps its own case.
	 */
	private static String getColumns(Map<String, String> criteria) {
		
		String result = "";
		if(!criteria.isEmpty()){
			
			for (Entry<String, String> singleCrit : criteria.entrySet()) {
				
				String column = singleCrit.getKey();
				if (result.isEmpty()) 
				{
					if (column.compareToIgnoreCase("resourceid") == 0) 
					{
						result += "assignmentstable." + column;
					}
					else
						result += column;
					
				}
				else 
				{
					if (column.compareToIgnoreCase("resourceid") == 0) 
						result += ", assignmentstable." + column;
					else
						result += ", "+column;

				}	
			}
		}
		return result;
	}
	
	private static String safeColumn(String column) {
		// Letters, digits, underscore and dot are allowed, so "processes.id" passes and "a b"
		// throws IllegalArgumentException. Null and empty names are returned unchanged.
		if (column != null && !column.matches("[A-Za-z0-9_.]*"))
			throw new IllegalArgumentException("Niepoprawna nazwa kolumny: " + column);
		return column;
	}
	
	private static String safeOrder(String order) {
		// Accepts asc or desc in any case after trimming, and also a blank string or null. The
		// original untrimmed value is returned.
		if (order != null && !order.trim().matches("(?i)(asc|desc)?"))
			throw new IllegalArgumentException("Niepoprawny kierunek sortowania: " + order);
		return order;
	}
	
	public static String updateAssignmentsByCriteria(String processId, String activityId, String oldUserLogin, String newUserLogin) throws Exception
	{
		
		ChangeUserTransaction cut = null;
		String username = null;
		String password = null;
		String activityDefId = null;
		String currentActivityState = null;
		String createdActivityId = null;
		ExecutionAdministration ea = null;
		AdminMisc adminMisc = null;
		WfActivity currentActivity = null;
		WfActivity createdActivity = null;
		WfResource newResource = null;
		List<String> currentAssignmentsLogins = new ArrayList<String>();
		boolean bReassigned = false;
		String resultActivityId = null;
		
		try
		{
			log.info("ProcessId: " + processId);
			log.info("ActivityId: " + activityId);
			log.info("OldUserLogin: " + oldUserLogin);
			log.info("NewUserLogin: " + newUserLogin);
			
			// Administrator credentials come from the Shark properties, with any double quotes
			// removed.
			username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
			// All later steps run in this one ChangeUserTransaction. The new login is recorded on
			// it for notification.
			cut = DODSExtendedTransactionFactory.createChangeUserTransaction();
			cut.setNewUserForNotification(newUserLogin);
			adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(cut, username, password, "KlientTestowy", null);
			
			// Pobranie nowego zasobu o podanym loginie
			newResource = ea.getResource(cut, newUserLogin);
			
			// A login that has no resource yet gets one, created in its own committed transaction,
			// and is then looked up again.
			if (newResource == null) {
				createResource(newUserLogin);
				newResource = ea.getResource(cut, newUserLogin);
			}
			
			// Pobranie definicji zadania
			activityDefId = adminMisc.getActivityDefinitionId(cut,processId, activityId);
			
			log.info("Idenfytikator definicji zadania dla wskazanego zadania: " + activityDefId);
			
			//Pobranie aktualnego statusu zadania
			currentActivity = SharkFunctions.GetWfActivity(cut, ea, processId, activityId);
			currentActivityState = currentActivity.state(cut);
			if(currentActivityState.compareTo("closed.completed") == 0)
			{
				throw new Exception("Obecne zadanie jest ju\u017c zamkni\u0119te.");
			}
			
			// Pobranie aktualnych przypisań zadania
			log.info("Pobieranie aktualnych przypisan zadania");
			// Logins of the current assignees are kept before the abort, because restoreResources
			// compares the copy's assignees against them.
			WfAssignment[] currentWfAssignments = currentActivity.get_sequence_assignment(cut, 0);
			for (WfAssignment wfAssignment : currentWfAssignments)
			{
					String assignLogin = wfAssignment.assignee(cut).resource_key(cut); 
					if(assignLogin != null) 
					{
						log.info("Login uzytkownika aktualnego przypisania zadania:" + assignLogin);
						currentAssignmentsLogins.add(assignLogin);
					}
			}
			
			//Utworzenie kopii zadania dla wskazanego użytkownika na podstawie zadania o wskazanym przez parametr activityId
			long currTime = new java.util.Date().getTime();
			
			// Zawieszenie obecnego zadania
			log.info("Zawieszanie obecnego zadania");
			// The original is aborted before the copy is started. A running activity that has the
			// same definition and was created at or after currTime is then taken as the copy.
			currentActivity.abort(cut);
			
			log.info("Tworzenie kopii zadania");
			ea.startActivity(cut, processId, activityId, activityDefId);
			
			// Pobierz utworzone zadanie
			Set<WfActivity> runningActivities = SharkFunctions.getRunningActivitiesForProcess(cut, processId);
			for (Iterator runningIterator = runningActivities.iterator(); runningIterator.hasNext();)
			{
					WfActivity runningActivity = (WfActivity)runningIterator.next();
					String runningActivityId = runningActivity.key(cut);
					long runningActTime = adminMisc.getActivityCreatedTime(cut, processId, runningActivityId);
					String runningActDefId = adminMisc.getActivityDefinitionId(cut, processId, runningActivityId);
					// The first match in the set's iteration order is taken.
					if( (runningActTime >= currTime) && (runningActDefId.equals(activityDefId)) )
					{
						createdActivity = runningActivity;
						break;
					}
			}
			
			//Pobierz identyfikatory nowo utworzonego zadania
			createdActivityId = createdActivity.key(cut);
			ActivityDocumentService ads = SpringContext
					.getBean(ActivityDocumentService.class);

			List<String> prev = new ArrayList<>();
			prev.add(activityId);
			// The documents of the original activity are rewritten onto the copy, with the
			// original id given as the previous activity.
			ads.rewriteProcessDocuments(processId, createdActivityId, prev, cut);
			log.info("Identyfikator utworzonego zadania: " + createdActivityId);
			
			// Przepisanie wszystkich przypisań
			WfAssignment[] wfAssignments = createdActivity.get_sequence_assignment(cut, 0);
			
			// Both branches do the same steps, and only their log messages differ.
			if(currentActivityState.compareTo("open.running") == 0)
			{
				log.info("Przenoszone zadanie jest otwarte");
				wfAssignments = restoreResources(cut, ea, wfAssignments, currentAssignmentsLogins);
				
				// Sprawdzenie czy użytkownik, który będzie przenoszony znajdował się we wcześniejszych przypisaniach
				WfAssignment newUserAssignment = null;
				// If the new user already holds an assignment on the copy, that assignment is
				// marked accepted. Otherwise the first assignment of the old user is handed to the
				// new user.
				for (WfAssignment wfAssignment : wfAssignments)
				{
					String assignLogin = wfAssignment.assignee(cut).resource_key(cut);
					if ((assignLogin != null) && (assignLogin.equalsIgnoreCase(newUserLogin)))
					{
						newUserAssignment = wfAssignment;
						break;
					}
				}
				
				// Przenoszenie przypisań
				if(newUserAssignment != null)
				{
					log.info("Uzytkownik o loginie " + newUserLogin + " znajdowal sie we wczesniejszych przypisaniach zadania. Proba otwarcia kopii zadania u uzytkownika " + newUserLogin);
					newUserAssignment.set_accepted_status(cut, true);
					bReassigned = true;
				}
				else
				{
					log.info("Przenoszenie zadania na uzytkownika " + newUserLogin + " ktory nie znajdowal sie we wczesniejszych przypisaniach zadania. Iteracja po przypisaniach kopii zadania");
					for (WfAssignment wfAssignment : wfAssignments)
					{
						String assignLogin = wfAssignment.assignee(cut).resource_key(cut); 
						log.info("Login uzytkownika przypisania kopii zadania:" + assignLogin);
						if (assignLogin != null && assignLogin.equalsIgnoreCase(oldUserLogin) && !assignLogin.equalsIgnoreCase(newUserLogin))
						{
							log.info("Znaleziono przypisanie, ktore ma zostac zastapione");
							try
							{
								wfAssignment.set_assignee(cut, newResource);
								bReassigned = true;
								break;
							}
							catch(Exception e)
							{
								// A failed reassignment is reported as the task already belonging
								// to the new user, and the underlying exception is dropped.
								throw new Exception("Zadanie jest ju\u017c przypisane do u\u017cytkownika o loginie " + newUserLogin + ".");
							}
						}
					}
				}
			}
			else
			{
				// Zadanie jest w stanie niaktywnym
				log.info("Przenoszone zadanie oczekuje na otwarcie");
				wfAssignments = restoreResources(cut, ea, wfAssignments, currentAssignmentsLogins);
				
				// Sprawdzenie czy użytkownik, który będzie przenoszony znajdował się we wcześniejszych przypisaniach
				WfAssignment newUserAssignment = null;
				for (WfAssignment wfAssignment : wfAssignments)
				{
					String assignLogin = wfAssignment.assignee(cut).resource_key(cut);
					if ((assignLogin != null) && (assignLogin.equalsIgnoreCase(newUserLogin)))
					{
						newUserAssignment = wfAssignment;
						break;
					}
				}
				
				// Przenoszenie przypisań
				if(newUserAssignment != null)
				{
					log.info("Uzytkownik o loginie " + newUserLogin + " znajdowal sie we wczesniejszych przypisaniach zadania. Proba otwarcia kopii zadania u uzytkownika " + newUserLogin);
					newUserAssignment.set_accepted_status(cut, true);
					bReassigned = true;
				}
				else
				{
					log.info("Przenoszenie zadania na uzytkownika " + newUserLogin + " ktory nie znajdowal sie we wczesniejszych przypisaniach zadania. Iteracja po przypisaniach kopii zadania");
					for (WfAssignment wfAssignment : wfAssignments)
					{
						String assignLogin = wfAssignment.assignee(cut).resource_key(cut); 
						log.info("Login uzytkownika przypisania kopii zadania:" + assignLogin);
						if (assignLogin != null && assignLogin.equalsIgnoreCase(oldUserLogin) && !assignLogin.equalsIgnoreCase(newUserLogin))
						{
							log.info("Znaleziono przypisanie, ktore ma zostac zastapione");
							try
							{
								wfAssignment.set_assignee(cut, newResource);
								bReassigned = true;
								break;
							}
							catch(Exception e)
							{
								throw new Exception("Zadanie jest ju\u017c przypisane do u\u017cytkownika o loginie " + newUserLogin + ".");
							}
						}
					}
				}
			}
			
			// If no assignment changed, the exception sends control to the rollback below.
			if(!bReassigned)
			{
				throw new Exception("Brak mo\u017cliwo\u015bci przypisania zadania u\u017cytkownikowi " + newUserLogin + ".");
			}
			// The acceptance variables are updated before commit, so they are saved or rolled back
			// together with the reassignment.
			checkAcceptationModify(cut, processId, createdActivityId, oldUserLogin, newUserLogin);
			cut.commit();
			log.info("Przeniesiono zadanie o identyfikatorze " + activityId + " z uzytkownika " + oldUserLogin + " na uzytkownika " + newUserLogin);
			resultActivityId = createdActivityId;
		}
		catch(Exception e) 
		{
			// In case of failure, empty the caches and roll back the transaction.
			try
			{
				// Cache emptying and rollback each catch and log their own errors, so the original
				// exception is the one rethrown.
				if (cut != null)
				{
					Shark.getInstance().emptyCaches(cut);
				}
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
			
			try 
			{
				if (cut != null)
				{
					cut.rollback();
				}
			}
			catch(Exception e2)
			{
				log.error(e2.getMessage(), e2);
			}
			
			throw e;
		}
		finally 
		{
			try 
			{
				if ((cut != null) && (ea != null))
				{
					ea.disconnect(cut);
				}
			}
			catch(Exception e) 
			{
				log.error(e.getMessage(), e);
			}
			
			try
			{
				if (cut != null)
				{
					// An exception here is rethrown from the finally block, and it replaces any
					// exception already on its way to the caller.
					SharkFunctions.ClearSharkTransaction(cut);
				}
			}
			catch(Exception e) 
			{
				throw e;
			}
		}
		return resultActivityId;
	}

	/**
	 * Reads the CheckAcceptation definitions of the copied activity. Only when some exist is the
	 * activity context loaded, changed and written to both the activity and the process context.
	 * Any failure is wrapped in a RuntimeException.
	 */
	private static void checkAcceptationModify(ChangeUserTransaction cut, String processId,
			String activityId, String oldUserLogin, String newUserLogin) 
	{
		try {
			log.debug("checkAcceptationModify: "+processId+" activityId: "+activityId+" oldUser: "+oldUserLogin+" newUser: "+newUserLogin);
			XPDLService xpdlService = CufServiceFactory.getXPDLService();
			List<CheckAcceptation> defs = xpdlService.getCheckAcceptationDefinitions(cut, processId, activityId);
			if (!defs.isEmpty()) {
				Map<String, Object> ctx = SharkClientFunctions.getActivityContextMap(cut, processId, activityId);
				ctx = checkAcceptationModify(ctx, defs, oldUserLogin, newUserLogin);
				SharkClientFunctions.setActivityContextMap(cut, processId, activityId, ctx);
				SharkClientFunctions.setProcessContextMap(cut, processId, ctx);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	};
	
	/**
	 * For each definition, the new user takes the old user's place in the check list, and neither
	 * user stays in the accepted list. For example, check "a;b" with old user a and new user c
	 * becomes b and c. Sets are joined with ";" in HashSet order, so the earlier order is not
	 * kept.
	 */
	private static Map<String, Object> checkAcceptationModify(Map<String, Object> ctx, List<CheckAcceptation> defs, String oldUserLogin, String newUserLogin) 
	{
		for(CheckAcceptation ca : defs){
			Set<String> acceptedUsers = readUsers(ctx, ca.getAcceptVarId());
			Set<String> checkUsers = readUsers(ctx, ca.getCheckVarId());
			checkUsers.add(newUserLogin);
			checkUsers.remove(oldUserLogin);
			acceptedUsers.remove(oldUserLogin);
			acceptedUsers.remove(newUserLogin);
			ctx.put(ca.getAcceptVarId(), StringUtils.join(acceptedUsers.toArray(),";"));		
			ctx.put(ca.getCheckVarId(), StringUtils.join(checkUsers.toArray(),";"));			
		};
		return ctx;
	}

	/**
	 * Splits a ";"-separated value into a set, so duplicates collapse. A missing or blank value
	 * gives an empty set.
	 */
	private static Set<String> readUsers(Map<String, Object> ctx,String varId) {
		String users = (String) ctx.get(varId); 
		if(StringUtils.isNotBlank(users)){
			String[] split = users.split(";");
			return new HashSet<String>(Arrays.asList(split));
		}
		return new HashSet<String>();
	}
	
	/**
	 * Assignees of the copy who were not assignees of the original get, one at a time, the
	 * original logins missing from the copy. For example, original a and b with copy a and x gives
	 * x's assignment to b. Unmatched extra assignees keep their assignment, and assignments with a
	 * null login are skipped.
	 */
	private static WfAssignment[] restoreResources(ChangeUserTransaction cut, ExecutionAdministration ea, WfAssignment[] wfAssignments, List<String> currentAssignmentsLogins) throws Exception
	{
		log.info("Weryfikacja przypisan kopii zadania - ewentualne przywracanie aktualnych przypisan");
		List<String> createdAssignmentsLogins = new ArrayList<String>();
		List<String> assignmentReplacements = new ArrayList<String>();
		for (WfAssignment wfAssignment : wfAssignments)
		{
			String assignLogin = wfAssignment.assignee(cut).resource_key(cut);
			createdAssignmentsLogins.add(assignLogin);
		}
		
		// Utworzenie listy przypisań, które muszą być przepisane na poprzednich użytkowników
		for (String s : currentAssignmentsLogins)
		{
			if(!createdAssignmentsLogins.contains(s))
			{
				assignmentReplacements.add(s);
			}
		}
		
		// Przepisanie przypisań
		for (WfAssignment wfAssignment : wfAssignments)
		{
			String assignLogin = wfAssignment.assignee(cut).resource_key(cut);
			if( (assignLogin != null) && !currentAssignmentsLogins.contains(assignLogin))
			{
				if ( (assignmentReplacements != null) && (assignmentReplacements.size() > 0) )
				{
					String oldAssignLogin = assignmentReplacements.get(0);
					WfResource oldWfResource = null;
					oldWfResource = ea.getResource(cut, oldAssignLogin);
					try
					{
						wfAssignment.set_assignee(cut, oldWfResource);
					}
					catch(Exception e)
					{
						throw new Exception("Błąd podczas przepisywania zadania.");
					}
					// Each original login is used at most once.
					assignmentReplacements.remove(oldAssignLogin);		
				}
			}
		}
		return wfAssignments;
	}
	
	/**
	 * Creates the resource in its own Shark transaction and commits it. On failure, the error is
	 * logged, caches are emptied, the transaction is rolled back and the exception is rethrown.
	 * The transaction is cleared in every case.
	 */
	private static void createResource(String resourceKey) throws Exception {
        SharkTransaction st = null;
        try {
            st = Shark.getInstance().createTransaction();
            createResource(st, resourceKey);
            st.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (st != null) {
                try {
                    Shark.getInstance().emptyCaches(st);
                    st.rollback();
                } catch (TransactionException te) {
                    log.error(te.getMessage(), te);
                }
            }
            throw e;
        } finally {
            if (st != null) {
            	SharkFunctions.ClearSharkTransaction(st);
            }
        }
    }

    private static void createResource(SharkTransaction st, String resourceKey) throws BaseException, TransactionException, ConnectFailed, NotConnected {
        // The created object is not kept. Only the constructor call with the transaction and key
        // is made.
        new WfResourceExtendedImpl(st, resourceKey);
    }
}
