/*
 * Builds a paged result for a stored advanced-search view. getViewData loads the view and checks
 * the user's rights. It then runs getViewResults under the class lock to get one page of matches
 * and the total, passed back through the static count field. Each match becomes a Process holding
 * its variables and, unless a flag turns them off, its comments, attached files and activity
 * history. getViewParams is a separate path: it lists the view's active variables with their
 * current values and a normalised type name taken from the process definition or a built-in table.
 */
package com.talrarex.servletapi.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;
import com.talrarex.servletapi.archive.File;
import com.talrarex.servletapi.process.Process;
import com.talrarex.servletapi.util.ServletTools;
import com.talrarex.servletapi.util.ViewParam;
import com.talrarex.struts.action.ShowVariablesAction;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.workflowData.ActivityData;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import jxl.common.Logger;

import org.apache.struts.action.DynaActionForm;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.context.i18n.LocaleContextHolder;

public class ViewService {

	private static Logger log = Logger.getLogger(ViewService.class);
	/**
	 * Shared by the static helpers and getViewData; getViewResults declares a local instance of
	 * the same name and uses that instead.
	 */
	private static DBManagement dbm = new DBManagement();
	/**
	 * These three flags default to false, so getViewData loads everything unless a caller sets
	 * them before the call; they are per instance, unlike count.
	 */
	private boolean withoutComments;
	private boolean withoutFiles;
	private boolean withoutHistory;

	/**
	 * Static, so one value is shared by every instance and call; getViewResults writes the total
	 * match count here and getViewData reads it right after, both under the class lock.
	 */
	private static int count = 0;

	/**
	 * Throws IllegalArgumentException when no view has this id or checkRightsToView refuses the
	 * user. start and limit go straight to the search: zero or less means no offset and no page
	 * limit. For example, start 20 and limit 10 returns matches 21 to 30, while count still holds
	 * the total number of matches.
	 */
	public ViewData getViewData(Long viewId, String userId, int start, int limit, Map<String, AdvanceSearchVariableTable> filters) throws BaseException, SQLException {
		UserSearchViewTable view = dbm.getUserSearchView(String.valueOf(viewId)); 
		if (view == null) {
			throw new IllegalArgumentException("view not found");
		}
		if (!checkRightsToView(userId, viewId)) {
			throw new IllegalArgumentException("no rights");
		}
		ArrayList<AdvanceSearchResult> viewResults;
		int iCount;
		// Without the lock, another thread's search could overwrite count between the two
		// statements, and this page would report that other search's total.
		synchronized (ViewService.class) {
			viewResults = getViewResults(userId, viewId, start, limit, filters);
			iCount = count;
		}
		List<Comment> comments = null;

		
		ViewData viewData = new ViewData();
		viewData.setCount(iCount);
		viewData.setDescription(view.getViewDescr());
		viewData.setName(view.getViewName());
		
		List<Process> processes = new ArrayList<Process>();
		for (AdvanceSearchResult asr: viewResults) {
			Process p = new Process();
			
			p.setProcessId(asr.getProcessId());
			Map<String, String> variables = new HashMap<String, String>();
			// Variable names are map keys, so if a result carries the same name twice the later
			// value replaces the earlier one.
			for (AdvanceSearchResult.AdvanceVariable av: asr.getAlVariables()){
				variables.put(av.getName(), av.getValue());
			}
			p.setMVariables(variables);
			if(!withoutComments){
				comments = ServiceFactory.getCommentService()
						.getCommentsForProcess(p.getProcessId());
			}
			// When withoutComments is set this passes null, whereas files and history below fall
			// back to an empty list.
			p.setComments(comments);
			List<File> files = new ArrayList<File>();
			if(!withoutFiles){
				files = getAllFilesForProcess(p.getProcessId());
			}
			p.setFiles(files);
			List<Activity> acts = new ArrayList<Activity>();
			if(!withoutHistory){
				acts = getAllActivitiesForProcess(p.getProcessId());
			}
			p.setHistory(acts);
			processes.add(p);
		}
		viewData.setProcesses(processes);
		return viewData;
	}
	
	/**
	 * Makes one Activity per entry returned by HistoryVariable.getProcessHistory, in that order.
	 * The numeric activity state is turned into a display name by Tools.ChangeStateName.
	 */
	public static List<Activity> getAllActivitiesForProcess(String processId)
			throws BaseException {
		HistoryVariable history[] = HistoryVariable
				.getProcessHistory(processId);
		
		List<Activity> acts = new ArrayList<Activity>();
		
		for (HistoryVariable hv: history){
			Activity act = new Activity();
			act.setName(hv.getActivityName());
			act.setStartDate(hv.getActivityCreateTime());
			act.setEndDate(hv.getActivityFinishTime());
			act.setPerformerName(hv.getActivityPerformer());
			act.setStatus(Tools.ChangeStateName(Integer
					.valueOf(hv.getActivityState()), false));
			acts.add(act);
		}
		
		return acts;
	}
	
	/**
	 * Each document linked to the process becomes a File. Its id, class, sizes and names come from
	 * the stored file record, and a download link to ShowFile.do is built from the server
	 * settings.
	 */
	private static List<File> getAllFilesForProcess(String processId) {
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		List<WfDocument> wfDocs = documentFinder.getDocumentsFromProcess(processId);
		
		List<File> files = new ArrayList<File>();
		
		for ( WfDocument wfDoc : wfDocs ) {
	        File file = new File();
	        file.setClassId(wfDoc.getDocumentClassId());
	        file.setId(wfDoc.getFile().getId());
	        file.setUrl(ServletTools.getServerAddress()+":"+ServletTools.getServerPort()+ServletTools.getContextPath()+
            "/ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(wfDoc.getFile().getId())));
	        file.setFileName(wfDoc.getFile().getFullPath());
	        file.setName(wfDoc.getFile().getSystemFileName());
	        file.setDescription(wfDoc.getFile().getDescription());
	        file.setSize(wfDoc.getFile().getSize());
	        file.setOwnerId(wfDoc.getFile().getUploader());
	        files.add(file);
	    }
		
		
		return files;
	}


	
	/**
	 * Reads the DocIds entry of the process context as a comma-separated list of ids. A missing or
	 * empty entry gives an empty list.
	 */
	public static List<Long> getDocIdsFromProcess( String processId ) {

	WfProcess p = SharkFunctions.getWfProcess(processId);
	
	Map<String, String> map = SharkFunctions.GetProcessContext(p);
	List<Long> list = new ArrayList<Long>();
	
	if(map.containsKey("DocIds")) {
		
		String sDocIds = map.get("DocIds");
		if ( !Tools.isNullOrEmpty(sDocIds) ) {
			
			// "3,7" yields [3, 7]. Long.valueOf does not trim, so an entry written as "3, 7"
			// throws NumberFormatException on " 7".
			String[] aDocIds = sDocIds.split(",");
			for (String id : aDocIds ) {
				
				list.add(Long.valueOf(id));
				log.debug("Id: " + id);
			}
			
		}
	}
	
	return list;
}

	public static void getViewVariables(Long viewId ) {

		dbm.GetAllAdvanceSearchVariableInView(viewId.toString());
	}

	public static boolean checkRightsToView(String userId, Long viewId) throws SQLException {

		// A result of 0 grants access to every view with no list lookup. Any other result limits
		// the user to views listed for them under the "advanceSearch" source.
		int iAdmRight = Authorization.checkRight("System", userId, false, false);
		if (iAdmRight != 0) {			
			ArrayList<UserSearchViewTable> alUserViews = dbm.GetAllUserSearchViewsForUserSource(userId, "advanceSearch");
			boolean check = false;
			Iterator<UserSearchViewTable> it = alUserViews.iterator();
			while( it.hasNext() ){
				UserSearchViewTable object = it.next();
				if ( object.getId().equals(viewId) ) {
					check = true;
					break;
				}
			}
			return check;
		}
		
		return true;
		
	}
	

	/**
	 * Builds the search form from the stored view variables and runs the search with paging. Any
	 * exception is logged and then rethrown as an IllegalStateException.
	 */
	private static ArrayList<AdvanceSearchResult> getViewResults(String userId, Long viewId, int start, int limit, Map<String, AdvanceSearchVariableTable> filters) {
		log.debug("******************************SearchAdvanceUserViewAction********************");
		Date dPrevTimeStamp = new Date();
		DynaActionForm advanceSearchForm = null;
		I18N i18n = new I18N(LocaleContextHolder.getLocale());
		
		ArrayList<AdvanceSearchResult> alResult = null;
		
		try {
			String userName = userId;
			// Defaults used when start or limit is zero or negative: an offset of 0 and a page
			// size large enough to act as no limit.
			int iPageSize = 99999999; 
			int iMaxPageSize = 0;
			int iOffset = 0;
			int iPageNr = 0;
			// No sort column or order is set anywhere below, so the search always gets 0 and an
			// empty column name.
			int iSortColumnNr = 0;
			int iSortOrderType = 0;
			String sSortColumnName = "";
			
			if ( start > 0 ){
				iOffset = start;
			}
			if ( limit > 0) {
				iPageSize = limit;
			}
			
			// This local instance hides the static dbm field for the rest of the method.
			DBManagement dbm = new DBManagement();
			HashMap<String, Integer> hmVariables = new HashMap<String, Integer>();
			HashMap<String, String> hmVariablesViewName = new HashMap<String, String>();
			HashMap<String, String> hmVariablesTypes = new HashMap<String, String>();
			HashMap<String, String> hmVariablesSubTypes = new HashMap<String, String>();
			HashMap<String, String[]> hmVariablesListValues = new HashMap<String, String[]>();
			HashMap<String, String[]> hmVariablesListKeys = new HashMap<String, String[]>();

			// These positions are slots in the searchVariable array and must match the fixed
			// indexes read further down: 0 is processType, 9 is taskName, 17 is procDefId and 18
			// taskDeadlineName, as the search reads them. Process variables take slots from 19 upward.
			hmVariables.put("processType", Integer.valueOf(0));
			hmVariables.put("procName", Integer.valueOf(1));
			hmVariables.put("procDescr", Integer.valueOf(2));
			hmVariables.put("procInitiator", Integer.valueOf(3));
			hmVariables.put("procStateSelect", Integer.valueOf(4));
			hmVariables.put("realizationPercent", Integer.valueOf(5));
			
			hmVariables.put("procStart", Integer.valueOf(6));
			hmVariables.put("procFinish", Integer.valueOf(7));
			hmVariables.put("processDeadline",  Integer.valueOf(8));
			hmVariables.put("taskName", Integer.valueOf(9));
			hmVariables.put("taskStateSelect", Integer.valueOf(10));
			
			hmVariables.put("taskUser", Integer.valueOf(11));
			hmVariables.put("taskStart", Integer.valueOf(12));
			hmVariables.put("taskFinish", Integer.valueOf(13));
			hmVariables.put("taskDeadline",  Integer.valueOf(14));
			hmVariables.put("onlyActiveTask",  Integer.valueOf(15));

			hmVariables.put("onlyLoggedUserTask",  Integer.valueOf(16));
			hmVariables.put("procDefId",  Integer.valueOf(17));
			hmVariables.put("taskDeadlineName",  Integer.valueOf(18));

			// Display labels for the built-in fields. taskDeadlineName has no label here, and it
			// has no type entry either, nor do onlyActiveTask and onlyLoggedUserTask. Those fields
			// therefore pick up null from these maps when the sorted list is built further down.
			hmVariablesViewName.put("processType", MessageHelper.getMessage("Typ_procesu"));
			hmVariablesViewName.put("procName", MessageHelper.getMessage("Nazwa_procesu"));
			hmVariablesViewName.put("procDescr", MessageHelper.getMessage("Opis_procesu"));
			hmVariablesViewName.put("procInitiator", MessageHelper.getMessage("Inicjator"));
			hmVariablesViewName.put("procStateSelect", MessageHelper.getMessage("Status_procesu"));
			hmVariablesViewName.put("realizationPercent", MessageHelper.getMessage("Procent_realizacji"));
			
			hmVariablesViewName.put("procStart", MessageHelper.getMessage("Data_rozpoczecia"));
			hmVariablesViewName.put("procFinish", MessageHelper.getMessage("Data_zakonczenia"));
			hmVariablesViewName.put("processDeadline", MessageHelper.getMessage("Przekroczenie_terminu_w_dn"));
			hmVariablesViewName.put("taskName", MessageHelper.getMessage("Nazwa_zadania"));
			hmVariablesViewName.put("taskStateSelect", MessageHelper.getMessage("Status_zadania") );
			
			hmVariablesViewName.put("taskUser", MessageHelper.getMessage("Uzytkownik"));
			hmVariablesViewName.put("taskStart", MessageHelper.getMessage("Data_rozpoczecia"));
			hmVariablesViewName.put("taskFinish", MessageHelper.getMessage("Data_zakonczenia"));
			hmVariablesViewName.put("taskDeadline", MessageHelper.getMessage("Przekroczenie_terminu_zadania_w_dn"));
			hmVariablesViewName.put("onlyActiveTask", MessageHelper.getMessage("Tylko_zadania_do_wykonania"));
			
			hmVariablesViewName.put("onlyLoggedUserTask", MessageHelper.getMessage("Tylko_moje_zadania"));
			hmVariablesViewName.put("procDefId", MessageHelper.getMessage("n_a"));

			hmVariablesTypes.put("processType", "STRING");
			hmVariablesTypes.put("procName", "STRING");
			hmVariablesTypes.put("procDescr", "STRING");
			hmVariablesTypes.put("procInitiator", "STRING");
			hmVariablesTypes.put("procStateSelect", "STRING");
			hmVariablesTypes.put("realizationPercent", "STRING");
			
			hmVariablesTypes.put("procStart", "DATE");
			hmVariablesTypes.put("procFinish", "DATE");
			hmVariablesTypes.put("processDeadline", "INTEGER");
			hmVariablesTypes.put("taskName", "STRING");
			hmVariablesTypes.put("taskStateSelect", "STRING");
			
			hmVariablesTypes.put("taskUser", "STRING");
			hmVariablesTypes.put("taskStart", "DATE");
			hmVariablesTypes.put("taskFinish", "DATE");
			hmVariablesTypes.put("taskDeadline", "INTEGER");
			hmVariablesTypes.put("procDefId", "STRING");

			// The value labels and the keys are parallel arrays matched by index, so the first
			// label pairs with "open.running". Keep both arrays the same length and order when
			// adding a state. Only procStateSelect is given the LISTBOX subtype.
			hmVariablesSubTypes.put("procStateSelect", "LISTBOX");
			hmVariablesListValues.put("procStateSelect", new String[] {MessageHelper.getMessage("Uruchomiony"), MessageHelper.getMessage("Oczekujacy_na_uruchomienie"), MessageHelper.getMessage("Zawieszony"), MessageHelper.getMessage("Zakonczony"), MessageHelper.getMessage("Przerwany"), MessageHelper.getMessage("Anulowany")});
			hmVariablesListValues.put("taskStateSelect", new String[] {MessageHelper.getMessage("Uruchomione"), MessageHelper.getMessage("Oczekujace_na_uruchomienie"), MessageHelper.getMessage("Zawieszone"),  MessageHelper.getMessage("Otwarte"), MessageHelper.getMessage("Zakonczone"), MessageHelper.getMessage("Przerwane"), MessageHelper.getMessage("Anulowane")});
			hmVariablesListKeys.put("procStateSelect", new String[] {"open.running", "open.not_running.not_started", "open.not_running.suspended", "closed.completed", "closed.terminated", "closed.aborted"});
			hmVariablesListKeys.put("taskStateSelect", new String[] {"open.running", "open.not_running.not_started", "open.not_running.suspended", "open%", "closed.completed", "closed.terminated", "closed.aborted"});


			// First free slot after the built-in fields 0 to 18. Each variable of the chosen
			// process definition takes the next slot, so with three variables they get 19, 20 and
			// 21.
			int iStartVarNr = 19;
			// Counts the stored view variables that found a slot in hmVariables; the fill-in step
			// below compares it with iStartVarNr.
			int iLicznik = 0;
			
			String m_sViewId = String.valueOf(viewId);
			if (m_sViewId != null){
				String sViewId = m_sViewId;
				
				UserSearchViewTable userSearchViewTable = dbm.getUserSearchView(sViewId); 

				AdvanceVariableForm[] searchVariable = null;
				ArrayList<AdvanceVariableForm> alSortedSearchVariableForm = new ArrayList<AdvanceVariableForm>(); 
				
				
				// advanceSearchForm is still null at this point, so a fresh form and an empty
				// array are always built.
				if (advanceSearchForm != null){
					searchVariable = (AdvanceVariableForm[])advanceSearchForm.get("variable");
				}
				else{
					advanceSearchForm = new DynaActionForm();
					// Every slot index, built-in or from process variables, has to fit below
					// CONST_INT_ADVANCE_FORM_SIZE. An index past the end throws, and the catch
					// below then rethrows it as an IllegalStateException.
					searchVariable = new AdvanceVariableForm[AdvanceVariableForm.CONST_INT_ADVANCE_FORM_SIZE];
					advanceSearchForm.getMap().put("variable", searchVariable);
				}

				// Filters are keyed by variable name and replace value, value2 and the uppercase
				// setting of the matching stored variable. Filter names that are not among the
				// view's variables have no effect.
				List<AdvanceSearchVariableTable> alAdvVariables = dbm.GetAllAdvanceSearchVariableInView(sViewId);
				if ( filters != null ) {
					for ( AdvanceSearchVariableTable as : alAdvVariables ) {
						if ( filters.containsKey(as.getName()) ) {
							as.setValue(filters.get(as.getName()).getValue());
							as.setValue2(filters.get(as.getName()).getValue2());
							as.setUppercase(filters.get(as.getName()).getUppercase());
						}
					}
				}

				

				String sProcDefId = "";
				org.enhydra.shark.xpdl.elements.WorkflowProcess wp = null;
				for (int i=0; i < alAdvVariables.size(); i++){
					AdvanceSearchVariableTable advSearchVariable = alAdvVariables.get(i);
					log.debug("Readed from DB:"+advSearchVariable.getName()+", "+advSearchVariable.getActive()+", "+advSearchVariable.getValue()+", "+advSearchVariable.getValue2()+", "+advSearchVariable.getSortType()+", "+advSearchVariable.getPosition()+","+advSearchVariable.getUppercase());
					String sName = advSearchVariable.getName();

					if ( (sName != null) &&(sName.compareToIgnoreCase("")!=0) ) {
						
						String variableViewName = "";
						String variableType = "";
						String variableSubType = "";
						// Names with no slot are skipped. Process variables get their slots only
						// when procDefId is reached, so a process variable listed before procDefId
						// is dropped.
						Integer iIntObj = hmVariables.get(sName);
						if ( iIntObj != null ){
							int iPos = iIntObj.intValue();

							if ( sName.compareToIgnoreCase("procDefId") == 0 ){
								String sValue = advSearchVariable.getValue();

								sProcDefId = sValue;
																				

								// wp stays null when no package holds this definition id, and then
								// no data field metadata is read for the variables that follow.
								org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(sValue);
								wp = (pack != null) ? pack.getWorkflowProcess( sProcDefId ) : null;

								
								// An empty or null procDefId adds no process-variable slots, so
								// only the built-in fields 0 to 18 can be filled.
								if ( (sValue != null) && (sValue.compareToIgnoreCase("")!=0) ){
									ShowVariablesAction showVariablesAction = new ShowVariablesAction();
									ArrayList alVariables = showVariablesAction.GetVarablesForProcess(sValue);

									for ( int p=0; p < alVariables.size(); p++ ){
										ActivityVariable actVar = (ActivityVariable)alVariables.get(p);
										if (actVar != null){
											// A variable whose name matches a built-in field, or
											// one already seen, replaces that mapping with the new
											// slot. The counter still moves on, so each returned
											// variable uses up one slot.
											hmVariables.put(actVar.getM_sVariableName(), Integer.valueOf(iStartVarNr));
											iStartVarNr++;
										}
									}
									int iSize = alVariables.size();
								
								}
								
							}

							// An existing form is reused, so when two stored variables share a
							// slot the later one's values replace the earlier one's.
							if (searchVariable[iPos] == null){
								searchVariable[iPos] = new AdvanceVariableForm();
							}
							iLicznik++;
							String sVariableName = advSearchVariable.getName();
							

							// With a known process definition, the data field's name, basic type,
							// SUBTYPE and VALUES replace the built-in metadata for this variable.
							if(wp!=null) {
								DataField dataField = wp.getDataField(sVariableName);	
								if(dataField!=null) {
									variableViewName = dataField.getName();
									ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
									DataType dtType = dataField.getDataType();
									variableType = dtType.getDataTypes().getBasicType().getType().toString();
									if( variableExtendedAttributes.containsElement("SUBTYPE")){
										ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
										variableSubType = ea.getVValue();
									}
									
									if( variableExtendedAttributes.containsElement("VALUES")){
										ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
										String sValues = ea.getVValue();

										// VALUES holds one option per line, and the same strings
										// serve as both labels and keys: "A\nB" gives ["A", "B"]
										// for both.
										String[] sVal = sValues.split("\n");
										
										// The lines are used as a list unless the text starts with
										// '<' and its first '>' is its last character. For
										// example, "<x>" clears the subtype instead, while "<a>b>"
										// is still split.
										if ( ( (sValues.indexOf('<') != 0) || (sValues.indexOf('>') != ( sValues.length() - 1 ) ) ) ){
	
											hmVariablesListValues.put( sVariableName, sVal );
											hmVariablesListKeys.put( sVariableName, sVal );
										}
										else {
											variableSubType = "";
										}
									}
									// Stored even when empty, so a data field without SUBTYPE
									// records "" for its name.
									hmVariablesSubTypes.put( sVariableName, variableSubType );										
								}
							}

							// The type is only replaced when the data field gave one. A name with
							// no data field and no built-in label ends up with a null view name.
							if ( variableType.compareToIgnoreCase("")!=0 ) {
								hmVariablesTypes.put( sVariableName, variableType );
							}
							if ( variableViewName.compareToIgnoreCase("")!=0 ) {
								hmVariablesViewName.put( sVariableName, variableViewName );
							}
							else{
								variableViewName = hmVariablesViewName.get( sVariableName );
							}
								
							searchVariable[iPos].setName(sVariableName);
							searchVariable[iPos].setViewname(variableViewName);
							searchVariable[iPos].setValue(advSearchVariable.getValue());
							searchVariable[iPos].setValue2(advSearchVariable.getValue2());
							searchVariable[iPos].setPosition(advSearchVariable.getPosition());
							searchVariable[iPos].setActive(advSearchVariable.getActive());								
							searchVariable[iPos].setSortType(advSearchVariable.getSortType());
							searchVariable[iPos].setUpperCase(advSearchVariable.getUppercase());
							// Collects only the forms filled from stored variables, in list order,
							// before sorting. The fill-in forms added below are not part of it.
							alSortedSearchVariableForm.add( searchVariable[iPos] );
							
						}
					}

				}
				// Unless the counter equals iStartVarNr, every empty slot below iStartVarNr gets a
				// form named after its field (the search reads the fields by name), so that range
				// of the array holds no null entries when passed to the search.
				if (iLicznik != iStartVarNr){
					String sVariableName = "";
					for (int t=0; t < iStartVarNr; t++){
						if (searchVariable[t] == null){
							searchVariable[t] = new AdvanceVariableForm();									
							sVariableName = MessageHelper.getMessage("n_a");									
							// Reverse lookup of the name that owns slot t. The comparison unboxes
							// the Integer, so it is numeric. If no name owns t, the form keeps the
							// "n_a" message text as its name.
							for (Map.Entry<String, Integer> entry : hmVariables.entrySet())
								if (entry.getValue() == t) sVariableName = entry.getKey();
							searchVariable[t].setName(sVariableName);
						}
					}
				}				

				AdvanceVariableListComp avc = new AdvanceVariableListComp();
				// The order comes entirely from AdvanceVariableListComp.
				Collections.sort(alSortedSearchVariableForm, avc);
				ArrayList<ActivityVariable> alSortedVariableList = new ArrayList<ActivityVariable>();
				for (int i = 0; i < alSortedSearchVariableForm.size(); i++){
					AdvanceVariableForm advSearchVariable = alSortedSearchVariableForm.get(i);

					// The check is case-sensitive, so only an active value of exactly "on" keeps a
					// variable.
					if ( ( advSearchVariable.getActive() != null ) && ( advSearchVariable.getActive().compareTo("on") == 0 ) ){
						
						String sName = advSearchVariable.getName();
						String sType = "STRING";
						String sSubType = "";
						String sViewName = "";
						String[] asValueList = null;
						String[] asKeyList = null;

						// Every name here came through hmVariables, so these branches always run.
						// A name missing from one of the other maps gets null rather than the
						// "STRING" and "" defaults.
						if ( hmVariables.containsKey(sName) ) {
							sViewName = hmVariablesViewName.get(sName);
						}
						if ( hmVariables.containsKey(sName) ) {
							sType = hmVariablesTypes.get(sName);
						}
						if ( hmVariables.containsKey(sName) ) {
							sSubType = hmVariablesSubTypes.get(sName);
						}
						if ( hmVariables.containsKey(sName) ) {
							asValueList = hmVariablesListValues.get(sName);
							asKeyList = hmVariablesListKeys.get(sName);
						}

						ActivityVariable actVar = new ActivityVariable(sName, sViewName, "");
						actVar.setM_sSubType(sSubType);
						actVar.setM_sVariableType(sType);
						actVar.setM_sValueList(asValueList);
						actVar.setM_sKeyList(asKeyList);
						
						
						alSortedVariableList.add(actVar);
						
					}
					
				}

				int iSortedVariable = alSortedVariableList.size();
								
				// Only "true", ignoring case, sets the flag; null or any other text leaves it
				// false.
				String sShowSearchResultOnResult = userSearchViewTable.getShowSearchResultOnResult();
				boolean bShowSearchResultOnResult = Boolean.FALSE;
				if ( (sShowSearchResultOnResult != null) && (sShowSearchResultOnResult.compareToIgnoreCase("true")==0) ){
					bShowSearchResultOnResult = Boolean.TRUE;
				}
				

				// The search puts its count query into vCountQuery at index 0, and that query is
				// then run to get the total across all pages. If the vector is left empty, get(0)
				// throws and the catch below reports it.
				Vector vCountQuery = new Vector();
				alResult = dbm.AdavanceProcessSearch(searchVariable, userName, iPageSize, iOffset, iSortOrderType, sSortColumnName, vCountQuery, false);
				if (alResult != null){
					String sCountQuery = (String)vCountQuery.get(0);
					iMaxPageSize = dbm.getSizeAdavanceProcessSearch(searchVariable, userName, sCountQuery);
				}
				else{
					iMaxPageSize = 0;
				}
				// Written on every successful pass, including 0 when the search returned null.
				// getViewData reads it under the same class lock.
				ViewService.count = iMaxPageSize;
				

				String sShowFormOnResult = userSearchViewTable.getShowFormOnResult();
				if ( (sShowFormOnResult != null) && (sShowFormOnResult.compareToIgnoreCase("true")==0) ){
					
				}

				String sAcceptManyTasks = userSearchViewTable.getAcceptManyTasks();
				if ( (sAcceptManyTasks != null) && (sAcceptManyTasks.compareToIgnoreCase("true")==0) ){
					ActivityData ad = new ActivityData();

					// Slots 9, 17 and 0 are read directly. They are only sure to be non-null when
					// the fill-in step above ran.
					String processNameTMP = searchVariable[9].getValue();
					String processDefIdTMP1 = searchVariable[17].getValue();
					String processDefIdTMP2 = searchVariable[0].getValue();
					String processDefIdTMP = "";
					
				
					// Picks the definition id from slots 17 and 0. When both are set and equal, or
					// only one is set, that value is used. For example, "p1" and "" give "p1".
					// When both are set but differ, or neither is set, the result stays "".
					if ( (processDefIdTMP1 != null) && (processDefIdTMP2 != null) && (processDefIdTMP1.length() > 0) && (processDefIdTMP2.length() > 0) && (processDefIdTMP1.compareTo(processDefIdTMP2) == 0) ){
						processDefIdTMP = processDefIdTMP.concat(processDefIdTMP1);
					}
					else if ( ( (processDefIdTMP1 != null) && (processDefIdTMP1.length() > 0)) && ( (processDefIdTMP2 == null) || ( (processDefIdTMP2 != null) && (processDefIdTMP2.length() <= 0))) ){
						processDefIdTMP = processDefIdTMP.concat(processDefIdTMP1);
					}
					else if ( ( (processDefIdTMP2 != null) && (processDefIdTMP2.length() > 0)) && ( (processDefIdTMP1 == null) || ( (processDefIdTMP1 != null) && (processDefIdTMP1.length() <= 0))) ){
						processDefIdTMP = processDefIdTMP.concat(processDefIdTMP2);
					}
				
					
				}

			}
		}
		catch (Exception e) {
			// Every failure, including an index past the end of searchVariable, is logged and
			// reaches getViewData as an IllegalStateException.
			log.error(e,e);
			throw new IllegalStateException("view search failed", e);
		}
		return alResult;
	}
	
	

	
	

	public boolean isWithoutComments() {
		return withoutComments;
	}

	public void setWithoutComments(boolean withoutComments) {
		this.withoutComments = withoutComments;
	}

	public boolean isWithoutFiles() {
		return withoutFiles;
	}

	public void setWithoutFiles(boolean withoutFiles) {
		this.withoutFiles = withoutFiles;
	}

	public boolean isWithoutHistory() {
		return withoutHistory;
	}

	public void setWithoutHistory(boolean withoutHistory) {
		this.withoutHistory = withoutHistory;
	}
	
	/**
	 * Returns one entry per active variable of the view, named after the variable and holding its
	 * stored value and a lowercase type.
	 */
	public MapAttributes getViewParams(Long viewId){
		
		List<AdvanceSearchVariableTable> vars = GetAllAdvanceSearchVariableInView(viewId.toString());
		if (vars == null) {
			throw new IllegalStateException("view variables could not be loaded");
		}
		MapAttributes ma=new MapAttributes();
		
		String processDefId = GetProcessDefIdForView(viewId.toString());
		
		// processDefId is null when the view has no procDefId row.
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		
		Map<String, String> hmVariablesTypes = new HashMap<String, String>();
		hmVariablesTypes.put("processType", "STRING");
		hmVariablesTypes.put("procName", "STRING");
		hmVariablesTypes.put("procDescr", "STRING");
		hmVariablesTypes.put("procInitiator", "STRING");
		hmVariablesTypes.put("procStateSelect", "STRING");
		hmVariablesTypes.put("realizationPercent", "STRING");
		
		hmVariablesTypes.put("procStart", "DATE");
		hmVariablesTypes.put("procFinish", "DATE");
		hmVariablesTypes.put("processDeadline", "INTEGER");
		hmVariablesTypes.put("taskName", "STRING");
		hmVariablesTypes.put("taskStateSelect", "STRING");
		
		hmVariablesTypes.put("taskUser", "STRING");
		hmVariablesTypes.put("taskStart", "DATE");
		hmVariablesTypes.put("taskFinish", "DATE");
		hmVariablesTypes.put("taskDeadline", "INTEGER");
		hmVariablesTypes.put("procDefId", "STRING");
		
		for(AdvanceSearchVariableTable as: vars){
			
			String id = as.getName();
			
			log.debug(id);
			
			// getVarTypeForVarId returns null when there is no definition or no data field for
			// this id, and then the built-in table below is used.
			String type = getVarTypeForVarId(wp, id);
			
			log.debug(type);
			
			// The fallback order is the data field type, then the built-in table in lowercase,
			// then "string". For example, procStart with no data field gives "DATE", which becomes
			// "date".
			if(Tools.isNullOrEmpty(type)){
				
				type = hmVariablesTypes.get(id); 
				
				if(Tools.isNullOrEmpty(type)){
				
					type = "string";
					
				}else{
					
					type = type.toLowerCase();
					
				}
			}
			
			// Each entry is a JAXBElement named after the variable, holding a ViewParam built from
			// the stored value and the chosen type.
			ma.entries.add(new JAXBElement(new QName(as.getName()), ViewParam.class, new ViewParam(as.getValue(), type)));
		
		}
		
		return ma;
	}

	
	/**
	 * Returns only the view's rows with active='on', ordered by id. Any failure is logged, the
	 * transaction rolled back if started, and null returned, which getViewParams turns into an
	 * IllegalStateException.
	 */
	public ArrayList<AdvanceSearchVariableTable> GetAllAdvanceSearchVariableInView(String sViewId){

		Session session = null;
		Transaction tx = null;
		
		try{

			String sQuerry = "select z from AdvanceSearchVariableTable as z where viewid = :viewId and active='on' ORDER BY id";
			log.debug("sQuerry:"+sQuerry);
			
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List<AdvanceSearchVariableTable> records = session.createQuery(sQuerry).setString("viewId", sViewId).list();
			session.flush();
			tx.commit();
			
			return (ArrayList<AdvanceSearchVariableTable>)records;
			
        }
        catch (Exception e)
        {
            log.error(e.getMessage(),e);
            try{
                if (tx != null) tx.rollback();
            }
            catch(HibernateException he)
            {
            	log.error(he.getMessage(),he);
            }
        }
		return null;
	}

	
	public String GetProcessDefIdForView(String sViewId){

		Session session = null;
		Transaction tx = null;
		
		try{

			// Native SQL on the table itself. Unlike the query above, it does not filter on
			// active, so an inactive procDefId row still counts.
			String sQuerry = "select value from pm_advancesearchvariables as z where viewid = :viewId and name='procDefId' ORDER BY id";
			log.debug("sQuerry:"+sQuerry);
			
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List<String> records = session.createSQLQuery(sQuerry).setString("viewId", sViewId).list();
			tx.commit();
			
			// Several procDefId rows are allowed; the one with the lowest id wins. With no rows,
			// or on any failure, null is returned.
			if(records.isEmpty()){
				
				return null;
			}
			return records.get(0);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(),e);
            try{
                tx.rollback();
            }
            catch(HibernateException he){
            	
            	log.error(he.getMessage(),he);
            }
        }
		return null;
	}

	/**
	 * Normalises a data field's type to one of "string", "date", "amount" or "integer". It returns
	 * null when wp or sID is null, or when there is no such data field.
	 */
	public static String getVarTypeForVarId(WorkflowProcess wp, String sID){
		
		String sType = null;
		
		try{
			if(wp!=null && sID!=null){	
				DataField dataField = wp.getDataField(sID);		
				
				if(dataField!=null){
					
					DataType dataType = dataField.getDataType();
					if(dataType!=null){
					
						sType = dataType.getDataTypes().getBasicType().getType();			
						
					}
					
					// A SUBTYPE attribute, when present, replaces the basic type before
					// normalising.
					ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
					
					if(extAttrs!=null){
						
						ExtendedAttribute oneExtAttr = extAttrs.getFirstExtendedAttributeForName("SUBTYPE");
						
						if(oneExtAttr!=null){
						
							String subType = oneExtAttr.getVValue();
							
							if(subType!=null){
								
								sType = subType;
								
							}
						}
					}
				}
			}

			// For example, subtype "DATE_TIME" gives "date". Text containing both DATE and AMOUNT
			// ends as "amount", since that check runs second.
			if (sType != null ){
				if ( sType.contains("DATE") || sType.contains("date") ) {
					sType = "DATE";
				}
				if ( sType.contains("AMOUNT") || sType.contains("amount") ) {
					sType = "AMOUNT";
				}
				sType = sType.toLowerCase();
				// Any other type, such as "float" or "boolean", becomes "string". So a non-null
				// result is always one of these four words.
				if(!(sType.equalsIgnoreCase("string") || sType.equalsIgnoreCase("date") || sType.equalsIgnoreCase("amount") || sType.equalsIgnoreCase("integer")) ) {
					sType = "string";
				}
				
			}
			
	
		}
		catch (Exception e)
		{
	        // Errors are only logged, so the type as it stood when the failure happened is
	        // returned, which can be null or not yet normalised.
	        log.error(e.getMessage(),e);
		}			
		return sType;
	}

}
