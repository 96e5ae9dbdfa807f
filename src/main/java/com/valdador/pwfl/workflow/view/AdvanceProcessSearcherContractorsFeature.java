/*
 * Runs the advanced search over workflow processes and their activities, turning an ordered list
 * of criteria into one native SQL query and then into display-ready result rows. The search method
 * first builds SELECT, FROM and two WHERE strings, branching on each criterion's position in the
 * ordered map. It optionally restricts the query to definitions the user may view and stores a
 * count query (and, on request, the data query) in the caller's vector. It then runs the query
 * through SimpleQuery and formats every column by its XPDL type. It also attaches HTML links and
 * action objects that depend on state codes and rights. The private helpers build the assignee
 * clauses, load task delegations once per page, and decide which subflows may join the query
 * through UNION.
 */
package com.valdador.pwfl.workflow.view;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.talrarex.util.FreeDaysHelper;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;
import com.valdador.pwfl.workflow.view.action.AbortActivityAction;
import com.valdador.pwfl.workflow.view.action.AbortProcessAction;
import com.valdador.pwfl.workflow.view.action.DeleteProcessAction;
import com.valdador.pwfl.workflow.view.action.OpenActivityAction;
import com.valdador.pwfl.workflow.view.action.ResumeActivityAction;
import com.valdador.pwfl.workflow.view.action.ShowActivityDetailsAction;
import com.valdador.pwfl.workflow.view.action.ShowProcessHistoryAction;
import com.valdador.pwfl.workflow.view.action.SuspendActivityAction;
import com.valdador.pwfl.xpdl.packages.PackageDetails;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Implementation;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stateless holder for the search: every per-call value lives in locals of search, and the two
 * static beans are resolved from SpringContext when the class loads, so the Spring context must
 * already be up by then.
 */
public class AdvanceProcessSearcherContractorsFeature {
	private static final Logger log = LoggerFactory.getLogger(AdvanceProcessSearcherContractorsFeature.class);
	/**
	 * Shared formatter for numeric and amount values, used for Double results and for AMOUNT or
	 * FLOAT subtypes together with the process data field definition.
	 */
	private static DisplayValueBuilder displayValueBuilder = SpringContext.getBean(DisplayValueBuilder.class);
	/**
	 * Produces the key parameter appended to the history and detail links, derived from the
	 * activity id or process id it is given.
	 */
	private static ShaKey processKey = SpringContext.getBean(ShaKey.class);
		
	
	/**
	 * Returns one AdvanceSearchResult per row, or null when no definition is viewable, when
	 * only-active-tasks conflicts with a closed-state filter, when onlyCount or onlyQuery is set,
	 * or on any exception. The caller's vector gets the count query first and, with onlyQuery, the
	 * data query second. offset and limit go straight to SimpleQuery.list, and iSortOrderType 1
	 * means DESC and 2 means ASC. The criteria must include onlyActiveTask, onlyLoggedUserTask,
	 * taskStateSelect, taskUser and procStateSelect; if one is missing, a lookup fails and the
	 * method returns null.
	 */
	public static ArrayList<AdvanceSearchResult> search(
			AdvanceVariableForm[] searchVariables, 
			String sUserName, 
			int limit, 
			int offset, 
			int iSortOrderType, 
			String sSortColumnName, 
			Vector vQuery, 
			boolean checkRights, 
			boolean isExport, 
			boolean onlyCount, 
			boolean onlyQuery, 
			boolean bSortResults) {
		log.trace("********************* AdavanceProcessSearch *********************");
        UserTransaction ut = null;
        try {
        	// The Shark user transaction spans the whole search. It is committed only after every
        	// row is built, rolled back in the catch block, and always released in finally.
        	ut = Shark.getInstance().createUserTransaction();
            I18N oMessage = new I18N(LocaleContextHolder.getLocale());
            // Start time for the duration that is logged just before returning.
            Date dtStart = new Date();
            // Every column alias added to selectStatement gets a Hibernate type here, so
            // SimpleQuery returns typed values; the formatting loop relies on this, for example on
            // date and deadline columns arriving as Long.
            Map<String, Type> scalars=new HashMap<String, Type>();
            // Names of the process-variable criteria (positions above 18). shouldAddSubflow checks
            // that a subflow declares all of them before its branch is joined with UNION.
            List<String> usedProcessVariables = new ArrayList<>();

            // The process id and definition id are always selected, because the result loop reads
            // procid and procDefId from every row whatever criteria are active.
            String selectStatement=" processes.id as procid, processdefinitions.processdefinitionid as procDefId ";
            scalars.put("procid",StandardBasicTypes.STRING);
            scalars.put("procDefId",StandardBasicTypes.STRING);
            
            // Database-specific lock hint appended after every table name in FROM.
            String nolock = NativeDatabase.getImplementation().getNolock();
            
            String fromStatement="processes " + nolock;
            // Name of the per-definition table that holds process-variable columns; it stays empty
            // unless the definition criterion has a value.
            String sIdxProcessTable = "";
			// Ordered by the input array, so an entry's index in this map is the position that
			// selects its branch in the main loop below.
			Map<String, AdvanceVariableForm> searchCriteria = getSearchCriteria(searchVariables);
            
            // Takes the entry at insertion index 17, the same entry the loop treats as the process
            // definition when i == 17. With fewer than 18 criteria the array access throws, and
            // the search returns null.
            AdvanceVariableForm criteriaProcDef = searchCriteria.get(searchCriteria.keySet().toArray()[17]);
            
            if(isFieldFiltered(criteriaProcDef)){
            	// get process types table name 
            	sIdxProcessTable = DBUtils.getProcessTypesTable(criteriaProcDef.getValue());
            }
            // The variable table is joined on processid right after processes, so the ON clause
            // can only refer to processes.
            if(StringUtils.isNotEmpty(sIdxProcessTable)){
            	// join process types table if exists
            	fromStatement += " left outer join " +sIdxProcessTable + nolock + " on (" +sIdxProcessTable + ".processid = processes.id) ";
            }
            
            // processdefinitions is joined with a comma; its join condition goes into
            // whereStatment instead of an ON clause.
            fromStatement += " ,processdefinitions " + nolock; 
            // whereStatment collects join conditions and whereStatment2 collects filters. Each
            // filter fragment starts with " and", so the two can be concatenated directly after
            // WHERE.
            String whereStatment=" processes.processdefinition =  processdefinitions."+NativeDatabase.getSharkObjectIdColumnName()+" ";
            String whereStatment2="";
            
            String sQuery="";
            // Filled at position 17. It is later used to load the definition's data fields and is
            // textually replaced by each subflow id to build the UNION branches.
            String sProcessDefId="";
            // These flags keep tables joined and helper columns selected only once when several
            // criteria need them; processstates, activities, deadlines and the finish columns are
            // shared between branches.
            boolean bProcessTableUse=false;
            boolean bTaskTableUse=false;
            boolean localeSet=false;
            boolean taskFinishIncluded=false;
            boolean processFinishIncluded=false;
            boolean deadlineIncluded=false;
            boolean deadlineTaskStateIncluded=false;
            // Language code used to pick the matching row of pm_process_translation for name and
            // description.
            String locale = LocaleContextHolder.getLocale().getLanguage();
            // Receives every criterion, shown or not. It is sorted after the count query is built
            // and then drives ORDER BY and the order of variables in each result.
            List<AdvanceVariableForm> alVariableList = new ArrayList<AdvanceVariableForm>();
            // Criterion name to SQL column expression for process-level fields; the same name
            // becomes the column alias, which the result loop reads back.
            HashMap<String,String> hmProcessVariables = new HashMap<String,String>();
            HashMap<String,String> hmTaskVariables = new HashMap<String,String>();
            // Filled from the SUBTYPE and EXTYPE extended attributes of process variables, and
            // from the basic types, then used by the result loop to pick display types and
            // formatting.
            HashMap<String,String> hmSubTypeVariables = new HashMap<String,String>();
            HashMap<String,String> hmExTypeVariables = new HashMap<String,String>();
            HashMap<String,String> hmTypeVariables=new HashMap<String,String>();
            // Subflow definition ids found in the selected definition's activities; each one that
            // passes shouldAddSubflow adds a UNION branch.
            Vector<String> vSubProcesses=new Vector<String>();
            
            // Only names that take one of the process-level positions (0 to 8) are looked up in
            // this map.
            hmProcessVariables.put("processType","processdefinitions.processdefinitionid");
            hmProcessVariables.put("procName","pm_process_translation.name");
            hmProcessVariables.put("procDescr","processes.description");
            hmProcessVariables.put("procInitiator","processes.resourcerequesterid");
            hmProcessVariables.put("procStateSelect","processstates.name");
            hmProcessVariables.put("procStart","processes.created");
            hmProcessVariables.put("procFinish","processes.laststatetime");
            
            // Column expressions for task-level criteria at positions 9 to 14; taskStateSelect and
            // taskUser are also reused after the loop.
            hmTaskVariables.put("taskName","activities.name");
            hmTaskVariables.put("taskStateSelect", "activitystates.name");
            hmTaskVariables.put("taskUser", "activities.resourceid");
            hmTaskVariables.put("taskStart", "activities.activated");
            hmTaskVariables.put("taskFinish", "activities.laststatetime");
            
            // Rights are loaded once for the user and once per group of the user. The connection
            // is closed in finally even if a lookup throws.
            Map<String,Right> userRights = null;
            List<Map<String,Right>> userGroupRights = new ArrayList<Map<String,Right>>();
            Connection connection = null;
            try {
                connection = DBUtils.connectToDB();
                userRights = Authorization.getResourceRights(connection, sUserName, false);
                List<String> groups = Authorization.GetGroups(connection, sUserName);
                for (String group : groups) {
                    userGroupRights.add(Authorization.getResourceRights(connection, group, true));
                }
            }
            finally {
            	DBUtils.closeConnection(connection);
            }
            // Built as a quoted, comma-terminated list, for example definitions A and B give
            // "'A','B',"; the trailing comma is removed when the IN clause is appended.
            StringBuilder accessibleProcesses = new StringBuilder();
            if (true == checkRights){
                // Definition ids from all packages are put into a set, so a definition listed in
                // several packages is checked only once.
                Map<PackageDetails, List<ProcessDetails>> processesDefIdsMap = XpdlPackageManager.getInstance().getAllWorkflowProcessesDefIds();
                Set<String> processesDefIds = new HashSet<String>();
                processesDefIdsMap.values().forEach(processesForPackage -> processesForPackage.forEach(processInPackage -> processesDefIds.add(processInPackage.getProcessDefinitionId())));
                for (String processDefId : processesDefIds){
                    // Any result above -1 from checkRight counts as permission to view that
                    // definition.
                    if (-1 < Authorization.checkRight("System.Workflow.Processes.view."+processDefId, userRights, userGroupRights)){
                        accessibleProcesses.append("'");
                        accessibleProcesses.append(processDefId);
                        accessibleProcesses.append("',");
                    }
                }
                // With rights checking on and nothing viewable, the method returns null before any
                // query is built.
                if (accessibleProcesses.length() == 0){
                	//	no rights to view any process
                	return null;
                }
            }
            
            // Admin status needs exactly 0 from the "System" right check; it controls whether
            // abort and suspend links are offered on open tasks.
            boolean bAdmin = ((Authorization.checkRight("System", userRights, userGroupRights) == 0) ? true : false);
            
            //onlyActiveTask
            String onlyTasksToDo = searchCriteria.get("onlyActiveTask").getValue();
            if (isFieldActive(onlyTasksToDo)) {
            	AdvanceVariableForm activitiesStateCriteria = searchCriteria.get("taskStateSelect");
            	if (StringUtils.isBlank(activitiesStateCriteria.getValue())) {
            		setFilterToOpenTasks(activitiesStateCriteria);
            	} else if (onlyClosedTaskCriteria(activitiesStateCriteria)) {
                    return null;
                }
            }
            
            //onlyloggedUserTask
            String onlyLoggedUser = searchCriteria.get("onlyLoggedUserTask").getValue();
            if (isFieldActive(onlyLoggedUser))
            	searchCriteria.get("taskUser").setValue(sUserName);
            
        	// i is the criterion's position in the ordered map. Positions 0 to 8 are process
        	// fields, 9 to 14 task fields, 17 the process definition, 18 the deadline exception,
        	// and anything above 18 is a process variable. Positions 15 and 16 match no branch.
        	int i = 0;
        	for (String criteriaKey : searchCriteria.keySet()) {
        		AdvanceVariableForm criteria = searchCriteria.get(criteriaKey);
	            alVariableList.add(criteria);
	            String sValue = "";
	            String sValue2 = "";
	            String sName = criteria.getName();
	            sValue = criteria.getValue();
	            sValue2 = criteria.getValue2();
        		// "on" marks a column to display; a non-empty value or value2 marks a filter.
        		// Either one brings the criterion into the query.
        		String sActive = criteria.getActive();
        		// Passed to CreatWhereStatement for text filters.
        		boolean bUpperCase = "on".equalsIgnoreCase(criteria.getUpperCase());
        		// Criteria that are neither shown nor filtered are skipped but stay in
        		// alVariableList, and i still advances, so positions keep matching the map order.
        		if(isFieldActive(sActive) || StringUtils.isNotEmpty(sValue) || StringUtils.isNotEmpty(sValue2)){
	                // A separator is added before the next column unless the text already ends
	                // with a comma. Positions 5, 15 and 16 append no column here, so they get no
	                // separator.
	                if ((i != 5) && (i != 15) && (i != 16))
	                    if (selectStatement.compareToIgnoreCase("") != 0)
	                    {
	                        String sTemp = selectStatement.trim();
	                        if (sTemp.endsWith(",") == false)
	                            selectStatement = selectStatement + " , ";
	                    }
	                // Process-level positions. The first of them joins processstates and selects
	                // its name as procTempState, which the process action links and the procFinish
	                // display both read.
	                if (i <= 8)
	                {
	                    if (bProcessTableUse == false)
	                    {
	                        if (selectStatement.contains("procTempState") == false)
	                        {
	                            selectStatement = selectStatement + " processstates.name as procTempState, ";
	                            scalars.put("procTempState",StandardBasicTypes.STRING);
	                        }
	                    	fromStatement = fromStatement + ", processstates " + nolock;
	                        whereStatment = whereStatment + " and processes.state = processstates."+NativeDatabase.getSharkObjectIdColumnName()+" ";
	                        bProcessTableUse = true;
	
	                    }
	                    // Position 5 only triggers the processstates join above and appends no
	                    // column or filter.
	                    if (i == 5)
	                    {
	                        // nothing else to add for this criterion
	                    }
	                    else
	                    {
	                        // Process dates are selected as Long. Both bounds pass through
	                        // CoreTools.setValuesForDefaults with the user name, and the range
	                        // clause is built from value and value2.
	                        if ((sName.compareToIgnoreCase("procStart") == 0) || (sName.compareToIgnoreCase("procFinish") ==0))
	                        {
	                            hmTypeVariables.put(sName,"date");
	                            selectStatement = selectStatement + hmProcessVariables.get(sName) + " as " + sName ;
	                            scalars.put(sName,StandardBasicTypes.LONG);
	                            sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
	                            sValue2 = CoreTools.setValuesForDefaults(sValue2, sUserName);
	                            whereStatment2 = DBUtils.creatWhere2ValuesStatement(whereStatment2, hmProcessVariables.get(sName), sValue, sValue2);
	                            // Recorded so a later processDeadline criterion does not select
	                            // procFinish a second time; this works only if procFinish comes
	                            // earlier in the map.
	                            if(sName.compareToIgnoreCase("procFinish") ==0){
	                            	processFinishIncluded=true;
	                            }
	                        }
	                        else if (sName.compareToIgnoreCase("processDeadline") ==0)
	                        {
	                            // The deadline display needs the numeric process state and the
	                            // finish time to decide which reference time and which column to
	                            // use.
	                            selectStatement = selectStatement + " processes.state as deadlineprocstate, ";
	                            scalars.put("deadlineprocstate",StandardBasicTypes.LONG);
	                            if(processFinishIncluded == false){
		                            selectStatement = selectStatement + hmProcessVariables.get("procFinish") + " as procFinish, ";
		                            scalars.put("procFinish",StandardBasicTypes.LONG);
	                            }
	
	
	                            // The process state filter chooses the deadline expression.
	                            // "open…" gives now minus limittime, "closed…" gives laststatetime
	                            // minus limittime, and any other value selects both, with the
	                            // closed form under the "_close" alias.
	                            String sStateValue = searchCriteria.get("procStateSelect").getValue();
	                            if ( (sStateValue != null) && sStateValue.startsWith("open"))
	                            {
	                                // po procesie
	                                selectStatement = selectStatement + " " +NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+
	                                						"-processes.limittime as " + sName ;
	                                scalars.put(sName,StandardBasicTypes.LONG);
	
	                                whereStatment2 = DBUtils.creatWhere2DeadlineValuesStatement(whereStatment2,
	                                        NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() +"-processes.limittime",
	                                        sValue,
	                                        sValue2);
	
	                            } else if ( (sStateValue != null) && sStateValue.startsWith("closed"))
	                            {
	                                selectStatement = selectStatement + " processes.laststatetime-processes.limittime  as " + sName ;
	                                scalars.put(sName,StandardBasicTypes.LONG);
	
	                                whereStatment2 = DBUtils.creatWhere2DeadlineValuesStatement(whereStatment2,
	                                        "processes.laststatetime-processes.limittime",
	                                        sValue,
	                                        sValue2);
	
	                            }else {
	                                // po procesie
	                                selectStatement = selectStatement + " " +NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+
	                              						 "-processes.limittime as " + sName + " ";
	                                scalars.put(sName,StandardBasicTypes.LONG);
	
	                                selectStatement = selectStatement + ", processes.laststatetime-processes.limittime  as " +
	                                        sName +"_close";
	                                scalars.put(sName+"_close",StandardBasicTypes.LONG);
	                                // With no state filter, each bound is tested against the
	                                // expression that fits the row's state code: now-based below
	                                // 1000006, laststatetime-based otherwise.
	                                if ((sValue != null) && (sValue.compareToIgnoreCase("") != 0))
	                                {
	                                    // For value "2" this appends " and (( now-limittime > 2
	                                    // AND processes.state < 1000006 ) OR (
	                                    // processes.laststatetime-processes.limittime > 2 AND
	                                    // processes.state >= 1000006 ))". The value is parsed by
	                                    // BigDecimal, so non-numeric input throws and the search
	                                    // returns null; toPlainString writes "1E+3" as 1000.
	                                    whereStatment2 = whereStatment2 + " and (( " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime > " + new BigDecimal(sValue.trim()).toPlainString() + "  AND  processes.state < 1000006 ) OR ( processes.laststatetime-processes.limittime > " + new BigDecimal(sValue.trim()).toPlainString() + "  AND  processes.state >= 1000006 ))" ;
	                                }
	
	                                if ((sValue2 != null) && (sValue2.compareToIgnoreCase("") != 0))
	                                {
	                                    // Upper bound, built the same way as the lower bound but
	                                    // with "<".
	                                    whereStatment2 = whereStatment2 + " and (( " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime < " + new BigDecimal(sValue2.trim()).toPlainString() + "  AND  processes.state < 1000006 ) OR ( processes.laststatetime-processes.limittime < " + new BigDecimal(sValue2.trim()).toPlainString() + "  AND  processes.state >= 1000006 ))" ;
	                                }
	
	                            }
	                        }
	                        else if((sName.equalsIgnoreCase("procName") || (sName.equalsIgnoreCase("procDescr"))))
	                        {
	
	                            selectStatement = selectStatement + hmProcessVariables.get(sName) + " as " + sName;
	                            scalars.put(sName,StandardBasicTypes.STRING);
	                            
	                            // The translation table is joined once, for the current language,
	                            // even when both name and description criteria are used.
	                            if(localeSet == false)
	                            {
	                            	fromStatement = fromStatement + ", pm_process_translation " + nolock;
	                            	whereStatment2 += " and pm_process_translation.processid=processes.id";
	                            	whereStatment2 += " and pm_process_translation.language='" + locale + "' ";
	                                localeSet=true;
	                            }
	                            if ((sValue != null) && (sValue.compareToIgnoreCase("") != 0))
	                            {
	                                whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, hmProcessVariables.get(sName), sValue, bUpperCase);
	                            }
	                        }
	                        else if(sName.equalsIgnoreCase("procInitiator"))
	                        {
	                            // Defaults are resolved with the user name before the initiator
	                            // filter is built.
	                            sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
	                            selectStatement = selectStatement + hmProcessVariables.get(sName) + " as " + sName;
	                            scalars.put(sName,StandardBasicTypes.STRING);
	                            if ((sValue != null) && (sValue.compareToIgnoreCase("") != 0))
	                            {
	                                whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, hmProcessVariables.get(sName), sValue, bUpperCase);
	                            }
	                        }
	                        else
	                        {
	                            selectStatement = selectStatement + hmProcessVariables.get(sName) + " as " + sName;
	                           	scalars.put(sName,StandardBasicTypes.STRING);
	                            if ((sValue != null) && (sValue.compareToIgnoreCase("") != 0))
	                            {
	                                whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, hmProcessVariables.get(sName), sValue, bUpperCase);
	                            }
	                        }
	                    }
	                }
	                else if (i < 15)
	                {
	                    // The first task criterion joins activitystates and activities and selects
	                    // the activity id, definition id and numeric state. The result loop uses
	                    // these for the action links.
	                    if (bTaskTableUse == false)
	                    {
	                        selectStatement = selectStatement + " activities.id as activityid, activities.activitydefinitionid as activitydefinitionid, activities.state as taskState , ";
	                        scalars.put("activityid",StandardBasicTypes.STRING);
	                        scalars.put("activitydefinitionid",StandardBasicTypes.STRING);
	                        scalars.put("taskState",StandardBasicTypes.LONG);
	                        // Because the comma join binds more loosely, the left outer join
	                        // attaches to activities. assignmentstable is added only when taskUser
	                        // has a filter, since only the assignee clause refers to it.
	                        fromStatement = fromStatement + " ,activitystates "+nolock+", activities " + nolock;
		                    if(isFieldFiltered(searchCriteria.get("taskUser"))){
		                    	fromStatement += " left outer join assignmentstable "+nolock+" on (activities.id = assignmentstable.activityid) ";
		                    }
	                        if (whereStatment.compareToIgnoreCase("") != 0)
	                            whereStatment = whereStatment + " and ";
	                        whereStatment = whereStatment + " activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" = activities.state and processes.id = activities.processid ";
	                        bTaskTableUse = true;
	                    }
	                    // Task dates follow the same Long selection and range filter as process
	                    // dates.
	                    if ((sName.compareToIgnoreCase("taskStart") == 0) || (sName.compareToIgnoreCase("taskFinish") ==0))
	                    {
	                        hmTypeVariables.put(sName,"date");
	                        selectStatement = selectStatement + hmTaskVariables.get(sName) + " as " + sName;
	                        scalars.put(sName,StandardBasicTypes.LONG);
	                        sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
	                        sValue2 = CoreTools.setValuesForDefaults(sValue2, sUserName);
	                        whereStatment2 = DBUtils.creatWhere2ValuesStatement(whereStatment2, hmTaskVariables.get(sName), sValue, sValue2);
	                        // Besides recording that taskFinish is selected, this also selects the
	                        // task state name when taskStateSelect is not shown; the date display
	                        // reads that name to decide between a date and "n/a".
	                        if(sName.compareToIgnoreCase("taskFinish") ==0){
	                        	taskFinishIncluded=true;
	                            if(isFieldActive(searchCriteria.get("taskStateSelect").getActive()) == false){
	                            	selectStatement = selectStatement + ", " + hmTaskVariables.get("taskStateSelect") + " as taskStateSelect ";
	                            	scalars.put("taskStateSelect", StandardBasicTypes.STRING);
	                            }
	
	                        }
	                    }
	                    else if(sName.equalsIgnoreCase("taskDeadline"))
	                    {
	                        if(deadlineTaskStateIncluded == false){
	                            selectStatement = selectStatement + " activities.state as deadlinetaskstate, ";
	                            scalars.put("deadlinetaskstate",StandardBasicTypes.LONG);
	                        	deadlineTaskStateIncluded=true;
	                        }
	                        if(taskFinishIncluded == false){
	                            selectStatement = selectStatement + hmTaskVariables.get("taskFinish") + " as taskFinish, ";
	                            scalars.put("taskFinish",StandardBasicTypes.LONG);
	                        	taskFinishIncluded=true;
	                        }
	                        if(deadlineIncluded == false){
	                            fromStatement = fromStatement + " , deadlines "+nolock;
	                            whereStatment = whereStatment + " and deadlines.activity = activities."+NativeDatabase.getSharkObjectIdColumnName()+" ";
	                            deadlineIncluded = true;
	                        }
	
	                        String timeQuery="";
	
	                        // The task state filter picks the expression the same way as for
	                        // processes, using deadlines.timelimit and activities.laststatetime.
	                        String sStateValue = searchCriteria.get("taskStateSelect").getValue();
	                        if ( (sStateValue != null) && sStateValue.startsWith("open"))
	                        {
	                            selectStatement = selectStatement + " " +NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-deadlines.timelimit as " + sName ;
	                            scalars.put(sName,StandardBasicTypes.LONG);
	                            timeQuery = NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() +"-deadlines.timelimit";
	
	                        } else if ( (sStateValue != null) && sStateValue.startsWith("closed"))
	                        {
	                            selectStatement = selectStatement + " activities.laststatetime-deadlines.timelimit  as " + sName ;
	                            scalars.put(sName,StandardBasicTypes.LONG);
	                            timeQuery = "activities.laststatetime-deadlines.timelimit";
	                        }else {
	                            selectStatement = selectStatement + " " +NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-deadlines.timelimit as " + sName + " ";
	                            scalars.put(sName,StandardBasicTypes.LONG);
	
	                            selectStatement = selectStatement + ", activities.laststatetime-deadlines.timelimit  as " +
	                                    sName +"_close";
	                            scalars.put(sName+"_close",StandardBasicTypes.LONG);
	                            timeQuery = NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-deadlines.timelimit";
	
	                        }
	                        whereStatment2 = DBUtils.creatWhere2DeadlineValuesStatement(whereStatment2, timeQuery,
	                                sValue,
	                                sValue2);
	                    }
	                    else if("taskUser".equalsIgnoreCase(sName)){
	                    	boolean filterByTaskState = isFieldFiltered(criteria);
	                    	if(filterByTaskState){
	                            sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
	                            if(onlyClosedTaskCriteria(searchCriteria.get("taskStateSelect"))){
	                                whereStatment2 += getUserFromActivitiesPart(sValue, bUpperCase);
	                            }
	                            else{
	                                whereStatment2 += getWhereWithAssigmentsTable(sValue, bUpperCase);
	                            }
	                        }
	                    }
	                    else
	                    {
	                        // Remaining task fields such as taskName and taskStateSelect are
	                        // selected only when shown.
	                        if(isFieldActive(sActive)){
	                            selectStatement = selectStatement + hmTaskVariables.get(sName) + " as " + sName;
	                            scalars.put(sName,StandardBasicTypes.STRING);
	                        }
	                        // The "open%" value, whether set by setFilterToOpenTasks or entered,
	                        // becomes the numeric bound state <= 1000005 instead of a name match.
	                        if("taskStateSelect".equals(sName) && "open%".equals(sValue)){
	                        	whereStatment2 += " and activities.state <= 1000005 ";
	                        }
	                        else if(StringUtils.isNotEmpty(sValue)){
	                            whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, hmTaskVariables.get(sName), sValue, bUpperCase);
	                        }
	
	                    }
	                }
	                else if (i == 17)
	                {
	                    if (bProcessTableUse == false)
	                    {
	                    	fromStatement = fromStatement + ", processstates " + nolock;
	                        if (whereStatment.compareToIgnoreCase("") != 0)
	                            whereStatment = whereStatment + " and ";
	                        whereStatment = whereStatment + " processes.state = processstates."+NativeDatabase.getSharkObjectIdColumnName()+" ";
	                        bProcessTableUse = true;
	                    }
	                    // Saved for the variable lookups at later positions and for the UNION text
	                    // replacement.
	                    sProcessDefId = sValue;
	                    if (selectStatement.contains("procTempState") == false)
	                    {
	                        selectStatement = selectStatement + " processstates.name as procTempState, ";
	                        scalars.put("procTempState",StandardBasicTypes.STRING);
	                    }
	                    // Trailing commas are stripped so the string ends on a column; the
	                    // separator check at the top of the loop adds one back before the next
	                    // column.
	                    while(selectStatement.trim().endsWith(","))
	                    {
	                        selectStatement = selectStatement.substring(0, selectStatement.length()-1);
	                    }
	                    
	                    whereStatment = whereStatment + " and "+sIdxProcessTable+".processId = processes.id ";
	                    // The definition filter text contains the definition id, which is what the
	                    // subflow UNION branches later replace.
	                    whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, "processdefinitions.processdefinitionid", sValue, bUpperCase);
	                    WorkflowProcess wp1=SharkFunctions.getWorkflowProcessByDefId(sProcessDefId);
	                    Activities activities = wp1.getActivities();
	                    int iType=0;
	                    // Activities of type 3 are read as subflows; their subflow process ids are
	                    // collected for the UNION branches.
	                    for (int p = 0; p < activities.size(); p++)
	                    {
	                        Activity act = (Activity)activities.get(p);
	                        iType = act.getActivityType();
	                        String sId = act.getId();
	                        if(iType==3)
	                        {
	                            Implementation implementtion=act.getActivityTypes().getImplementation();
	                            String subflowId = implementtion.getImplementationTypes().getSubFlow().getId();
	                            log.debug("id = " + sId + " is a subflow with process id = "+subflowId);
	                            vSubProcesses.add(subflowId);
	                        }
	                    }
	                }
	                else if (i == 18)
	                {
	                    if (bTaskTableUse == false)
	                    {   selectStatement = selectStatement + " activities.id as activityid, activities.activitydefinitionid as activitydefinitionid, activities.state as taskState , ";
	                        scalars.put("activityid",StandardBasicTypes.STRING);
	                        scalars.put("activitydefinitionid",StandardBasicTypes.STRING);
	                        scalars.put("taskState",StandardBasicTypes.LONG);
	                        fromStatement = fromStatement + " ,activitystates "+nolock+", activities " + nolock;
		                    if(isFieldFiltered(searchCriteria.get("taskUser"))){
		                    	fromStatement += " left outer join assignmentstable "+nolock+" on (activities.id = assignmentstable.activityid) ";
		                    }
	                        if (whereStatment.compareToIgnoreCase("") != 0)
	                            whereStatment = whereStatment + " and ";
	                        whereStatment = whereStatment + " activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" = activities.state and processes.id = activities.processid ";
	                        bTaskTableUse = true;
	                    }
	                    if(deadlineTaskStateIncluded == false){
	                        selectStatement = selectStatement + " activities.state as deadlinetaskstate, ";
	                        scalars.put("deadlinetaskstate",StandardBasicTypes.LONG);
	                    	deadlineTaskStateIncluded=true;
	                    }
	                    if(taskFinishIncluded == false){
	                        selectStatement = selectStatement + hmTaskVariables.get("taskFinish") + " as taskFinish, ";
	                        scalars.put("taskFinish",StandardBasicTypes.LONG);
	                    	taskFinishIncluded=true;
	                    }
	                    if(deadlineIncluded == false){
	                        fromStatement = fromStatement + " , deadlines "+nolock;
	                        whereStatment = whereStatment + " and deadlines.activity = activities."+NativeDatabase.getSharkObjectIdColumnName()+" ";
	                        deadlineIncluded = true;
	                    }
	
	                    if(StringUtils.isNotEmpty(sValue)){
	                        whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, "deadlines.exceptionname", sValue, bUpperCase);
	                    }
	                    selectStatement = selectStatement + " deadlines.exceptionname as " + sName + " ";
	                    scalars.put(sName,StandardBasicTypes.STRING);
	
	
	                } else if(i > 18)
	                {
	                    // The column is selected whenever the active field is non-null, not only
	                    // when it is "on"; the scalar types below use the same test.
	                    if (sActive != null)
	                    {
	                        selectStatement = selectStatement + sIdxProcessTable+"."+sName;
	                    }
	                    // Recorded even when the variable is only filtered, so subflows must
	                    // declare it too.
	                    usedProcessVariables.add(sName);
	                    WorkflowProcess wp=SharkFunctions.getWorkflowProcessByDefId(sProcessDefId);
	                    DataField dataField = wp.getDataField(sName);
	                    if (dataField != null)
	                    {
	                        DataType dtType = dataField.getDataType();
	                        if (dtType != null)
	                        {
	                            // The XPDL basic type (such as STRING, DATETIME, FLOAT, INTEGER,
	                            // BOOLEAN) decides the scalar type and which range builder forms
	                            // the filter.
	                            String sType = dtType.getDataTypes().getBasicType().getType().toString();
	                            String sSubType = "";
	                            ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
	                            hmTypeVariables.put(sName,sType);
	                            // SUBTYPE and EXTYPE are kept per variable name: SUBTYPE changes
	                            // filtering and display, and EXTYPE "USERNAME" makes the result
	                            // show a full name.
	                            if (variableExtendedAttributes.containsElement("SUBTYPE"))
	                            {
	                                ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
	                                sSubType = ea.getVValue();
	                                log.debug("SubType: "+sSubType);
	                                hmSubTypeVariables.put(sName, sSubType);
	                            }
	                            if (variableExtendedAttributes.containsElement("EXTYPE"))
	                            {
	                                ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("EXTYPE");
	                                hmExTypeVariables.put(sName, ea.getVValue());
	                            }
	                            sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
	                            sValue2 = CoreTools.setValuesForDefaults(sValue2, sUserName);
	                            if(sType.compareToIgnoreCase("STRING")==0)
	                            {
	                                if (sActive != null)
	                                	scalars.put(sName,StandardBasicTypes.STRING);
	                                // Strings with SUBTYPE DATE are filtered as a date range on
	                                // both bounds; other strings use a single-value match on value
	                                // only.
	                                if (sSubType.compareToIgnoreCase("DATE")==0)
	                                {
	                                    if(StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2))
	                                        whereStatment2 = DBUtils.creatWhere2DateValuesStatement(whereStatment2, sName, sValue, sValue2);
	                                }
	                                else
	                                {
	                                    if(StringUtils.isNotBlank(sValue))
	                                        whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, sName, sValue, bUpperCase);
	                                }
	
	                            } else if(sType.compareToIgnoreCase("DATETIME")==0)
	                            {
	                                if (sActive != null)
	                                	scalars.put(sName,StandardBasicTypes.STRING);
	                                if(StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2))
	                                    whereStatment2 = DBUtils.creatWhere2DateValuesStatement(whereStatment2, sName, sValue, sValue2);
	                            }
	                            else if(sType.compareToIgnoreCase("FLOAT")==0)
	                            {
	                                if (sActive != null)
	                                	scalars.put(sName,StandardBasicTypes.DOUBLE);
	                                if(StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2))
	                                    whereStatment2 = DBUtils.creatWhere2NumericValuesStatement(whereStatment2, sName, sValue, sValue2);
	                            }
	                            else if(sType.compareToIgnoreCase("INTEGER")==0)
	                            {
	                                if (sActive != null)
	                                	scalars.put(sName,StandardBasicTypes.LONG);
	                                if(StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2))
	                                    whereStatment2 = DBUtils.creatWhere2NumericValuesStatement(whereStatment2, sName, sValue, sValue2);
	                            }
	                            else if(sType.compareToIgnoreCase("BOOLEAN")==0)
	                            {
	                                if (sActive != null)
	                                	scalars.put(sName,StandardBasicTypes.STRING);
	                                if(StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2))
	                                    whereStatment2 = DBUtils.createWhere2BooleanValuesStatement(whereStatment2, sName, sValue, sValue2);
	                            }
	                            else
	                            {
	                                if (sActive != null)
	                                	scalars.put(sName,StandardBasicTypes.STRING);
	                                if(StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2))
	                                    whereStatment2 = DBUtils.creatWhere2ValuesStatement(whereStatment2, hmProcessVariables.get(sName), sValue, sValue2);
	                            }
	                        }
	                    }
	                }
        		}
                // Incremented for every criterion, including skipped ones, so i stays equal to the
                // map position.
                i++;
            }
           
            // Drops the last trailing comma left by helper columns that end in ", ".
            selectStatement = StringUtils.removeEnd(selectStatement.trim(), ",");
            
            // The taskUser column is always added once tasks are joined. Closed-only searches take
            // activities.resourceid; otherwise a database-specific select part provides it, which
            // getUsersFromRaw reads as a comma-separated list.
            if (bTaskTableUse)
            {
            	if(onlyClosedTaskCriteria(searchCriteria.get("taskStateSelect"))){
                    selectStatement = selectStatement + ", " + hmTaskVariables.get("taskUser") + " as taskUser ";
            	}
            	else{
                    selectStatement = selectStatement + ", " +NativeDatabase.getImplementation().getSelectPartForAdvancedSearchContractor();
            	}
            	scalars.put("taskUser",StandardBasicTypes.STRING);

            }
            
            // Any query touching activities is limited to activity rows whose performer column is
            // null.
            if(fromStatement.contains("activities")){
                whereStatment += excludeActivitiesStoringSubProcesses();
            }


            if (true == checkRights){
                // deleteCharAt removes the list's trailing comma. The builder is changed in place,
                // and this runs only once per call.
                whereStatment += " and processdefinitions.processdefinitionid in ("+accessibleProcesses.deleteCharAt(accessibleProcesses.length()-1).toString()+")";
            }

            if (whereStatementsAreNotEmpty(whereStatment, whereStatment2) )
            {
                // The count wraps the distinct data query. The literal '<nr>' column keeps UNION
                // branches apart: parent and subflow counts of 10 each give ('<nr>',10) and
                // ('0',10), which sum to 20. Without that column, UNION would merge them into one
                // row of 10.
                sQuery = "SELECT '<nr>' as nr, count(*) as count FROM ( SELECT Distinct "  + selectStatement + " FROM " + fromStatement + "WHERE " + whereStatment + whereStatment2 + " ) sQ1";
            }
            else
            {
                sQuery = "SELECT '<nr>' as nr, count(*) as count FROM ( SELECT Distinct "  + selectStatement + " FROM " + fromStatement + " ) sQ1";
            }

            // With task rows present, rows are kept only when pm_activity_status has no matching
            // row, or when the matching row is the newest and its status_type is not 1.
            if (sQuery.contains("activities.id as activityid"))
            {
                sQuery = sQuery + " left outer join pm_activity_status pma1 on(sQ1.procid=pma1.process_id and sQ1.activityid=pma1.activity_id)" +
                        " where (pma1.status_is_newest is null or pma1.status_is_newest=";
                // The dialect supplies the database's literal for true.
                sQuery = sQuery + HibernateUtil.getDialect().toBooleanValueString(true);
                sQuery = sQuery + ") and (pma1.status_type is null or pma1.status_type<>1)" ;
            }
            boolean shouldCount = false;
            // Snapshot of the parent query. Each subflow branch is a copy with every occurrence of
            // the definition id replaced and with '<nr>' set to the subflow's index.
            String sSubQuery= sQuery;
            for (int j = 0; j < vSubProcesses.size(); j++)
            {
                String sSubProc = vSubProcesses.get(j);
                // A subflow is joined only when it declares every process variable used as a
                // criterion; otherwise it is skipped with a warning.
                if(shouldAddSubflow(sSubProc, usedProcessVariables))
                {
                    String sNewSubQuery = sSubQuery.replace(sProcessDefId,sSubProc);
                    sNewSubQuery = sNewSubQuery.replace("<nr>",j+"");

                    sQuery = sQuery+ " UNION "+ sNewSubQuery;
                    shouldCount = true;
                }
                else
                {
                    log.warn("subflow with id = " + sSubProc + " does not contain all variables from parent process.");
                }
            }
            // With at least one UNION branch, the per-branch counts are added into a single count.
            if (shouldCount){
                sQuery = "select sum(count) as count from ( " + sQuery + " ) subQuery ";
            }
            // The count query is always stored before the data query, so callers find it first in
            // the vector.
            vQuery.add(sQuery);
            if (onlyCount)
                return null;

            // The data query reuses the same SELECT, FROM and WHERE parts without the count
            // wrapper.
            if (whereStatementsAreNotEmpty(whereStatment, whereStatment2))
                sQuery = "SELECT Distinct "  + selectStatement + " FROM " + fromStatement + "WHERE " + whereStatment + whereStatment2;
            else
            {
                sQuery = "SELECT Distinct "  + selectStatement + " FROM " + fromStatement;
            }

			// sprawdzenie kolejnosci

            AdvanceVariableListComp avc = new AdvanceVariableListComp();
            // The comparator's order governs both the secondary ORDER BY columns and the order of
            // variables in each result row.
            Collections.sort(alVariableList, avc);


            // Data branches carry no '<nr>' column, so UNION drops rows that are identical across
            // parent and subflows.
            sSubQuery= sQuery;
            for (int j = 0; j < vSubProcesses.size(); j++)
            {
                String sSubProc = vSubProcesses.get(j);
                if(shouldAddSubflow(sSubProc, usedProcessVariables))
                {
                    String sNewSubQuery = sSubQuery.replace(sProcessDefId,sSubProc);
                    sQuery += " UNION " + sNewSubQuery;
                }
                else
                {
                    log.warn("subflow with id = " + sSubProc + " does not contain all variables from parent process.");
                }
            }
            // Wraps the whole union as v1 so the status filter applies to parent and subflow rows
            // alike.
            if (sQuery.contains("activities.id as activityid"))
            {
                sQuery = "select v1.* from (" + sQuery + ") v1 left outer join pm_activity_status pma1 on(v1.procid=pma1.process_id and v1.activityid=pma1.activity_id)" +
                        " where (pma1.status_is_newest is null or pma1.status_is_newest=";
                sQuery = sQuery + HibernateUtil.getDialect().toBooleanValueString(true);
                sQuery = sQuery + ") and (pma1.status_type is null or pma1.status_type<>1)" ;
            }

            // Columns already in ORDER BY, so none is listed twice.
            List<String> basicSort = new ArrayList<>();

            boolean bAddOrder = false;
            // 2 adds ASC and 1 adds DESC; any other non-zero value sorts by the column without a
            // direction.
            if (iSortOrderType != 0) {
                String sOrderBy = " ORDER BY " + sSortColumnName + " ";
                if (iSortOrderType == 2) {
                    sOrderBy = sOrderBy + "ASC ";
                }
                if (iSortOrderType == 1) {
                    sOrderBy = sOrderBy + "DESC ";
                }
                sQuery = sQuery + sOrderBy;
                bAddOrder = true;
                basicSort.add(sSortColumnName);
            }

            List<String> additionalSort = new ArrayList<>();
            // procid always leads the fallback sort, so rows with equal primary sort values keep a
            // stable order when bSortResults is set.
            additionalSort.add("procid");

            for (i = 0; i < alVariableList.size(); i++) {
                AdvanceVariableForm var = alVariableList.get(i);
                String sName = var.getName();
                String sSortType = var.getSortType();
                String sActive = var.getActive();
                var.getPosition();

                // A shown criterion with a sort type adds its own ORDER BY term; shown criteria
                // without one are queued as fallback columns.
                if ((sSortType != null) && (sSortType.compareTo("") != 0) && (sActive != null) && (sActive.equals("on")) && !basicSort.contains(sName)) {
                    if (bAddOrder == false) {
                        sQuery = sQuery + " ORDER BY ";
                        bAddOrder = true;
                    } else {
                        sQuery = sQuery + " , ";
                    }
                    sQuery = sQuery + sName + " " + sSortType + " ";
                    basicSort.add(sName);
                } else if(StringUtils.isNotBlank(sName) && sActive != null && sActive.equals("on")){
                    additionalSort.add(sName);
                }
            }
            // For example, sort type 1 on procStart and a shown taskName without a sort type give
            // " ORDER BY procStart DESC , procid, taskName".
            if(bSortResults){
                for (String order : additionalSort){
                    if (basicSort.contains(order)){
                        continue;
                    }
                    if (bAddOrder == false){
                        sQuery = sQuery + " ORDER BY " + order;
                        bAddOrder = true;
                    }
                    else {
                        sQuery = sQuery + ", " + order;
                    }
                }
            }

            log.debug("Query: "+ sQuery);
            // onlyQuery hands back the finished data query as the vector's second element without
            // running it.
            if(onlyQuery){
                vQuery.add(sQuery);
                return null;
            }
            // Runs the native SQL with the typed scalars and fetches only the requested window.
            SimpleQuery simpleQuery = new SimpleQuery(sQuery, scalars);
            List<Map<String,Object>> resultList = simpleQuery.list(offset, limit);

            ArrayList<AdvanceSearchResult> alResult = new ArrayList<AdvanceSearchResult>();
            // Used for the date columns, which arrive as epoch milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
            // Delete rights are checked once per definition and reused for later rows of the same
            // definition.
            HashMap<String, Integer> processRemovalRights = new HashMap<String, Integer>();
            // Package id and version are cached per definition, so the lookup by definition id
            // runs once. Later rows fetch that exact package version.
            Map<String, Map<String, String>> packageWithVersionByProcess = new HashMap<>();

			// Delegating activites
			Map<String, Map<String, List<DelegatedActivity>>> delegationActivities = getDelegationActivities(resultList);

			for(Map<String, Object> resultRow : resultList) {
                AdvanceSearchResult advanceSearchResult = new AdvanceSearchResult();
                String procid = (String)resultRow.get("procid");
                String procDefId = (String)resultRow.get("procDefId");
                String activityid="";
                String activityDefId="";
                String sProcessTaskState=null;

                // The state name drives the finish-date display: the task state when it was
                // selected, else the process state, else empty.
                sProcessTaskState = (String)resultRow.get("taskStateSelect");
                if(sProcessTaskState == null)
                    sProcessTaskState = (String)resultRow.get("procStateSelect");

                if(sProcessTaskState == null)
                    sProcessTaskState="";

                advanceSearchResult.setProcessId(procid);
                advanceSearchResult.setProcessDefinitionId(procDefId);

                if(bTaskTableUse)
                {
                    activityid = (String)resultRow.get("activityid");
                    advanceSearchResult.setActivityId(activityid);

                    activityDefId = (String)resultRow.get("activitydefinitionid");
                    advanceSearchResult.setActivityDefinitionId(activityDefId);
                }

                advanceSearchResult.setUserName(sUserName);
                org.enhydra.shark.xpdl.elements.Package pack;
                if (packageWithVersionByProcess.containsKey(procDefId)) {
                	Map<String, String> packageInfo = packageWithVersionByProcess.get(procDefId);
                	pack = XpdlPackageManager.getInstance().getPackage(packageInfo.get("packageId"), packageInfo.get("packageVersion"));
                } else {
                    pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(procDefId);
                    packageWithVersionByProcess.put(procDefId, ImmutableMap.of("packageId", pack.getId(), "packageVersion", pack.getInternalVersion()));
                }
                // Source of the data field definitions that the number formatter needs.
                WorkflowProcess wfProcess = pack.getWorkflowProcess(procDefId);
                
                // Each shown criterion becomes one variable of the row, in the sorted order;
                // variables whose formatting throws are left out.
                for(i=0;i<alVariableList.size();i++)
                {
                	AdvanceSearchResult.AdvanceVariable variable = null;
                    AdvanceVariableForm var = alVariableList.get(i);

                    if( var.getActive() != null && var.getActive().compareToIgnoreCase("on")==0)
                    {
                        String sName = var.getName();
                        String displayValue="";
                        String sType="text";
                        
                        // SUBTYPE takes precedence: DATE gives date, AMOUNT or FLOAT gives float,
                        // INTEGER gives integer. Otherwise the basic type decides, and "text" is
                        // the default.
                        String sSubType2=hmSubTypeVariables.get(sName);
                        
                        if(StringUtils.isNotEmpty(sSubType2)){
                            if (sSubType2.equalsIgnoreCase("DATE")==true)
                                sType="date";
                            else if (sSubType2.equalsIgnoreCase("AMOUNT")==true)
                                sType="float";
                            else if (sSubType2.equalsIgnoreCase("FLOAT")==true)
                                sType="float";
                            else if (sSubType2.equalsIgnoreCase("INTEGER")==true)
                                sType="integer";
                        }
                        else{
                        	String sType2=hmTypeVariables.get(sName);
                            if(StringUtils.isNotEmpty(sType2)){
                            	if(sType2.equalsIgnoreCase("INTEGER")==true)
                                    sType="integer";
                                if(sType2.equalsIgnoreCase("FLOAT")==true)
                                    sType="float";
                                else if(sType2.equalsIgnoreCase("DATE")==true)
                                    sType="date";
                                else if(sType2.equalsIgnoreCase("DATETIME")==true)
                                    sType="datetime";
                                else if(sType2.equalsIgnoreCase("BOOLEAN")==true)
                                    sType="boolean";
                            }
                        }

                        // A failure while formatting one value is logged; that variable stays null
                        // and is not added, but the row is kept.
                        try{
							Object value = resultRow.get(sName);
							String sValue = value != null ? String.valueOf(value) : "";

                            if( value instanceof Long)
                            {

                                // Deadline values are millisecond differences from the limit. When
                                // the state code is above 1000005, the reference time becomes the
                                // finish time and the "_close" value is used when it was selected.
                                if((sName.compareTo("taskDeadline")==0) || (sName.compareTo("processDeadline")==0))
                                {

                                    long currentTime = new Date().getTime();
                                    Long  state;
                                    if (sName.equals("processDeadline")){
                                        state = (Long)resultRow.get("deadlineprocstate");
                                    }
                                    else {
                                        state = (Long)resultRow.get("deadlinetaskstate");
                                    }
                                    if (state > 1000005){
                                        if (sName.equals("processDeadline")){
                                            currentTime = (Long)resultRow.get("procFinish");
                                        }
                                        else {
                                            currentTime = (Long)resultRow.get("taskFinish");
                                        }
                                        if (resultRow.containsKey(sName+"_close"))
                                            value = resultRow.get(sName+"_close");
                                    }

                                    // Converted to float for the day arithmetic below.
                                    float deadlineTime = ((Long)value).floatValue();

                                    // Values beyond ±4E12 ms (about 46,296 days) are shown as the
                                    // literal "brak" instead of a number.
                                    if(deadlineTime < -4E12 || deadlineTime > 4E12){
                                    	displayValue = "brak";
                                    } else {
	                                    sValue = String.valueOf(deadlineTime);
									
										// Milliseconds to days, rounded to two decimals:
										// 183,600,000 ms is 2.125 days, and Math.round(212.5) /
										// 100 gives 2.13.
										float deadlineInDays = deadlineTime / 1000 / 3600 / 24;
										deadlineInDays = Math.round(deadlineInDays * 100) / 100f;
										
										// Reference time minus the difference, which is the
										// deadline moment itself.
										float deadlinePeriod = currentTime - deadlineTime;
										
										long freeDaysInDeadlinePeriod = 0;
										// The sign chooses the direction of the working-day count.
										// Before the deadline, free days are floor(days) plus
										// working days: for -3.5 days with 2 working days, that is
										// -4 + 2 = -2.
										if(deadlineInDays < 0) {
											long workingDays = FreeDaysHelper.getWorkingDays(currentTime, (long) deadlinePeriod);
											freeDaysInDeadlinePeriod = (long) Math.floor(deadlineInDays) + workingDays;
										} else {
											// After the deadline, free days are ceil(days) minus
											// working days: for 2.125 days with 1 working day,
											// that is 3 - 1 = 2.
											long workingDays = FreeDaysHelper.getWorkingDays((long) deadlinePeriod, currentTime);
											freeDaysInDeadlinePeriod = (long) Math.ceil(deadlineInDays) - workingDays;
										}
										
										// Removes the free days and converts again: (183,600,000 -
										// 2 × 86,400,000) ms is 0.125 days, shown as 0.13, so the
										// display reads "2.13 (0.13)".
										float deadlineInDaysWithoutFreeDays = (deadlineTime - 24 * 60 * 60 * 1000 * freeDaysInDeadlinePeriod) / 1000 / 3600 / 24;
										deadlineInDaysWithoutFreeDays = Math.round(deadlineInDaysWithoutFreeDays * 100) / 100f;
										
										displayValue = String.valueOf(deadlineInDays) + " (" + String.valueOf(deadlineInDaysWithoutFreeDays) + ")"; 
                                    }
                                }
                                else if (sName.compareTo("procStart") ==0 || (sName.compareTo("procFinish") ==0) ||
                                        sName.compareTo("taskStart") == 0 || (sName.compareTo("taskFinish") ==0)){
                                    String sState = "closed";
                                    if(sName.compareToIgnoreCase("taskFinish") ==0){
                                    	if(sProcessTaskState != null){
                                    		sState = sProcessTaskState;
                                    	}
                                    	else{
                                    	  Object state = resultRow.get("taskState");
                                          if (state != null){
                                              sState = state.toString();
                                          }
                                    	}
                                    }
                                    else if(sName.compareToIgnoreCase("procFinish") ==0 ){
                                        sState = resultRow.get("procTempState").toString();
                                    }

                                    boolean bNoDate = false;
                                    // The state may come as a numeric code or as a name. When
                                    // parsing it as a number fails, the catch block tests the
                                    // "open" prefix of the name instead.
                                    try{
                                        long lState = new Long(sState).longValue();
                                        if(lState < 1000006){
                                            displayValue = "n/a";
                                            sValue = null;
                                            bNoDate=true;
                                        }
                                    }
                                    catch(Exception e){
                                        if(sState.startsWith("open")){
                                            displayValue="n/a";
                                            sValue=null;
                                            bNoDate=true;
                                        }
                                    }

                                    if(bNoDate == false){
                                        displayValue = sdf.format(new Date(((Long)value).longValue()));
                                    }

                                }
                                else {
                                    displayValue = ((Long)value).toString();
                                }
                            }
							else if (value instanceof Double || "AMOUNT".equals(hmSubTypeVariables.get(sName)) || "FLOAT".equals(hmSubTypeVariables.get(sName))) {
								displayValue = displayValueBuilder.buildDisplayValue(wfProcess.getDataField(sName), getValueToFormat(value));
							}
                            else if ("BOOLEAN".equalsIgnoreCase(sType)) {
                            	// A boolean counts as true when its text equals the database's
                            	// representation of true, and is shown through the "Tak" or "Nie"
                            	// message keys.
                            	displayValue = NativeDatabase.getImplementation().getBooleanValue(Boolean.TRUE.booleanValue()).equals(sValue) ? MessageHelper.getMessage("Tak") : MessageHelper.getMessage("Nie");
                            }
                            else if (value instanceof String)
                            {
                                displayValue = (String)value;
                            }

							// Name-specific rewrites follow: state names are localised, and
							// definition, name, description and task names are replaced by XPDL
							// translations.
							if (displayValue == null) {
								displayValue = "";
							} else if(sName.compareToIgnoreCase("procStateSelect") == 0){
								displayValue = LanguageUtils.changeStateName(displayValue, true);
							} else if(sName.compareToIgnoreCase("taskStateSelect") == 0){
                                // The raw task state name is kept before localising it, so date
                                // columns later in the same row compare against the untranslated
                                // name.
                                sProcessTaskState = displayValue;
                                displayValue = LanguageUtils.changeStateName(displayValue, false);
                            } else if (sName.compareToIgnoreCase("processType") == 0) {
                            	String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(displayValue);
                                displayValue = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(displayValue).getKey());

                            } else if (sName.compareToIgnoreCase("procName") == 0) {
                                // Process names containing the "process_name_mask" token have it
                                // replaced by the localised name mask of their definition.
                                if(displayValue.contains("process_name_mask")){
                                	String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
                                	String mainPart = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forProcessNameMask().getKey());
                                    displayValue = displayValue.replace("process_name_mask", mainPart);
                                }

                            } else if (sName.compareToIgnoreCase("procDescr") == 0) {
                            	String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
                                displayValue = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).getKeyDesc());

                            } else if (sName.compareToIgnoreCase("taskName") == 0) {
                            	String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
                                displayValue = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(activityDefId).getKey());
                            	
                            } else if(sName.compareToIgnoreCase("taskUser") == 0) {
								// Assignees are decorated with their delegations for this row's
								// activity, and the column title comes from the "Wykonawca"
								// message key. The form object is shared, so this runs again for
								// every row.
								displayValue = getDisplayValueForTaskUsers(sValue, delegationActivities.get((String) resultRow.get("activityid")));
								var.setViewname(MessageHelper.getMessage("Wykonawca"));
							}
							
							// For EXTYPE "USERNAME", the full name from the user cache replaces
							// the login; if the lookup fails, the raw value stays and a warning is
							// logged.
							if ("USERNAME".equals(hmExTypeVariables.get(sName)) && StringUtils.isNotBlank(sValue)) {
								try {
									UserInfo user = UserInfoCache.get().get(sValue);
									displayValue = user.getFullName();
								} catch (Exception e) {
									// User doesn't exists
									log.warn("User {} does not exist.", sValue);
								}
							}
                            variable = advanceSearchResult.new AdvanceVariable(sName,sValue);
                            variable.setPosition(var.getPosition());
                            variable.setDisplayValue(displayValue);
                            variable.setViewname(var.getViewname());
							variable.setType(sType);
                        }
                        catch(Exception e){
                            log.error(e.getMessage(),e);
                        }
                    }
                    if(variable!=null)
                        advanceSearchResult.getAlVariables().add(variable);
                }


                // Exports skip links and actions; only the variables are filled.
                if(!isExport){
                    String sLink="Process";
                    if(bTaskTableUse){
                        // Task rows get the open and details actions only when the state code is
                        // below 1000006, is not 1000005, and the caller is among the
                        // comma-separated assignees. Every other task row gets details only.
                        long lState = (Long)resultRow.get("taskState");
                        List<String> assignedUsers = getUsersFromRaw((String)resultRow.get("taskUser"));
                        if(lState < 1000006 && assignedUsers.contains(sUserName) && lState != 1000005)
                        {
                            sLink = "<a href=\"ProcesActivity.do?activityId="+activityid+"&processKey="+procid+"\">"+oMessage.getString("Wykonaj")+"</a>";
                            sLink = sLink + " | <a href=\"ShowDetailHistory.do?histActivityId="+activityid+"&ProcessId="+procid+"&key="+processKey.get(activityid)+"\">"+oMessage.getString("Szczegoly")+"</a>";
                            advanceSearchResult.addAction(new OpenActivityAction(procid, activityid));
                            advanceSearchResult.addAction(new ShowActivityDetailsAction(procid, activityid));
                        }
                        else
                        {
                            sLink = "<a href=\"ShowDetailHistory.do?histActivityId="+activityid+"&ProcessId="+procid+"&key="+processKey.get(activityid)+"\">"+oMessage.getString("Szczegoly")+"</a>";
                            advanceSearchResult.addAction(new ShowActivityDetailsAction(procid, activityid));
                            // A task with state code 1000005 also gets a resume link and action.
                            if (lState == 1000005)
                            {
                                sLink = sLink + " | <a href=\"javascript://nop/\" onclick="+ '\'' +"javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_przywrocic")+"?\"))"+
                                        "?(new AjaxJspTag.PreFunctionUpdateInvoke({"+
                                        "href: \"ResumeActivity.do?ActivityId="+activityid+"&ProcessId="+procid+"\","+
                                        "  preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)" + '\'' +">"+oMessage.getString("Przywroc_zadanie")+"</a>";
                                advanceSearchResult.addAction(new ResumeActivityAction(procid, activityid));
                            }

                        }
                        // Admins get abort and suspend on tasks with state code below 1000005.
                        if (true == bAdmin && lState < 1000005){
                            sLink = sLink + " | <a href=\"javascript://nop/\" onclick=\"javascript:abortActivity('"+procid+"','"+activityid+"');\">"+oMessage.getString("Anuluj_zadanie")+"</a>";
                            sLink = sLink + " | <a href=\"javascript://nop/\" onclick="+ '\'' +"javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_zawiesic")+"?\"))"+
                                    "?(new AjaxJspTag.PreFunctionUpdateInvoke({"+
                                    "href: \"SuspendActivity.do?ActivityId="+activityid+"&ProcessId="+procid+"\","+
                                    "  preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)" + '\'' +">"+oMessage.getString("Zawies_zadanie")+"</a>";
                            advanceSearchResult.addAction(new AbortActivityAction(procid, activityid));
                            advanceSearchResult.addAction(new SuspendActivityAction(procid, activityid));
                        }
                    }
                    else
                    {
                        // PROCES
                    	String processTempType = (String)resultRow.get("procDefId");
                        String procTempState = (String)resultRow.get("procTempState");
                        int iRight = -1;
                        if (processRemovalRights.get(processTempType) != null) {
                            iRight = processRemovalRights.get(processTempType).intValue();
                        }
                        else {
                            iRight = Authorization.checkRight("System.Workflow.Processes.delete."+processTempType, userRights, userGroupRights);
                            processRemovalRights.put(processTempType, new Integer(iRight));
                        }
                        sLink = "<a href=\"ShowProcessHistory.do?ProcessId="+procid+"&key="+processKey.get(procid)+"\">"+oMessage.getString("Historia")+"</a>";
                        advanceSearchResult.addAction(new ShowProcessHistoryAction(procid, processKey.get(procid)));
                        if(iRight == 0){
                            if(procTempState != null && procTempState.startsWith("open")){
                                sLink = sLink + " | <a href=\"javascript://nop/\" onclick="+ '\'' +"javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_anulowac")+"?\"))" +
                                        "?(new AjaxJspTag.PreFunctionUpdateInvoke({" +
                                        "href: \"AbortProcess.do?ProcessId="+procid+"\",  " +
                                        "preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)" + '\'' +">"+oMessage.getString("Anuluj")+"</a>";
                                advanceSearchResult.addAction(new AbortProcessAction(procid));
                            }

                            sLink = sLink + " | <a href=\"javascript://nop/\" onclick="+ '\'' +"javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))" +
                                    "?(new AjaxJspTag.PreFunctionUpdateInvoke({" +
                                    "href: \"DeleteProcess.do?ProcessId="+procid+"\",  " +
                                    "preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)" + '\'' +">"+oMessage.getString("Usun")+"</a>";
                            advanceSearchResult.addAction(new DeleteProcessAction(procid));
                        }
                    }

                    // The HTML link string and the action objects list the same operations: one
                    // for HTML views, the other for code that uses the actions.
                    advanceSearchResult.setSearchLink(sLink);
                }
                alResult.add(advanceSearchResult);
            }
            // Committed only after every row is built; any exception before this point rolls back
            // and returns null.
            ut.commit();
            Date dtEnd = new Date();
            log.debug("AdavanceProcessSearch execute in:"+(dtEnd.getTime()-dtStart.getTime()));
            log.trace("********************** Finish AdavanceProcessSearch **********************");

            return alResult;
        }
        catch(Exception e){
            log.error("Exception: " + e.getLocalizedMessage(), e);
            try{
                if (ut != null){
                    ut.rollback();
                }
                return null;
            }
            catch(Exception ex){
                log.error(ex.getLocalizedMessage(), ex);
                return null;
            }
        }
        finally{
            // Release runs whether the search returned normally, returned null or failed; release
            // errors are only logged.
            if (ut != null){
                try{
                    ut.release();
                }
                catch(Exception e){
                    log.error(e.getLocalizedMessage(), e);
                }
            }
        }

    }

	/**
	 * Removes extras through withoutExtras, then keys the criteria by name in array order. If a
	 * name repeats, the first entry wins and later positions shift down by one.
	 */
	private static Map<String, AdvanceVariableForm> getSearchCriteria(AdvanceVariableForm[] searchVariables) {
		searchVariables = AdvanceSearchVariableTable.withoutExtras(searchVariables);
		return Arrays
				.asList(searchVariables)
				.stream()
				.collect(Collectors.toMap(AdvanceVariableForm::getName, Function.identity(), (oldValue, newValue) -> oldValue, LinkedHashMap::new));
	}

	/**
	 * Combines the activity-level and assignment-level user clauses into one fragment that matches
	 * either column.
	 */
	private static String getWhereWithAssigmentsTable(String user, boolean bUpperCase) {
		String activitiesPart = getUserFromActivitiesPart(user, bUpperCase);
		String assigmentsPart = getUserFromAssigmentsPart(user, bUpperCase);
		return buildWhereWithAssigmentsTable(user, activitiesPart, assigmentsPart);
	}

	private static String getUserFromAssigmentsPart(String user, boolean bUpperCase) {
		// Builds the clause from an empty prefix. The two builders below cut fixed character
		// counts from its start, so they depend on the exact prefix CreatWhereStatement writes.
		return DBUtils.CreatWhereStatement("", " assignmentstable.resourceid ", user, bUpperCase);
	}

	private static String getUserFromActivitiesPart(String user, boolean bUpperCase) {
		return DBUtils.CreatWhereStatement("", " activities.resourceid ", user, bUpperCase);
	}

	/**
	 * A semicolon in the filter value means several users, which needs a different way of merging
	 * the two fragments.
	 */
	private static String buildWhereWithAssigmentsTable(String user, String whereActivitiesPart, String whereAssigmentsTablePart) {
		if (cointainsSeveralUsersInFilter(user)) {
			return buildForSeveralUsers(whereActivitiesPart, whereAssigmentsTablePart);
		} else {
			return builForSingleUser(whereActivitiesPart, whereAssigmentsTablePart);
		}
	}

	private static boolean cointainsSeveralUsersInFilter(String user) {
		return user.contains(";");
	}
	
	/**
	 * Drops the first four characters of each fragment, so a fragment reading " and X" becomes "
	 * X". The two are then wrapped as " and ( X or Y ) ".
	 */
	private static String builForSingleUser(String whereActivitiesPart, String whereAssigmentsTablePart) {
		int positionToCutAnd = 4;
		whereActivitiesPart = whereActivitiesPart.substring(positionToCutAnd);
		whereAssigmentsTablePart = whereAssigmentsTablePart.substring(positionToCutAnd);
		return " and ( " + whereActivitiesPart + " or " + whereAssigmentsTablePart + " ) ";
	}

	/**
	 * Cuts the last two characters of the activities fragment and the first six of the assignments
	 * fragment, so the two bracketed lists join into one OR chain inside a single bracket.
	 */
	private static String buildForSeveralUsers(String whereActivitiesPart, String whereAssigmentsTablePart) {
		int positionToCutClosingBracket = whereActivitiesPart.length() - 2;
		whereActivitiesPart = whereActivitiesPart.substring(0, positionToCutClosingBracket);
		int positionToCutAndWithOpeningBracket = 6;
		whereAssigmentsTablePart = whereAssigmentsTablePart.substring(positionToCutAndWithOpeningBracket);
		return whereActivitiesPart + " or " + whereAssigmentsTablePart;
	}

	/**
	 * Null or any value not starting with "closed" counts as not closed-only.
	 */
	private static boolean onlyClosedTaskCriteria(AdvanceVariableForm activitiesStateCriteria) {
		String value = activitiesStateCriteria.getValue();
		return value != null && value.startsWith("closed");
	}

	/**
	 * Sets the value that the task branch turns into a numeric bound of state <= 1000005.
	 */
	private static void setFilterToOpenTasks(AdvanceVariableForm activitiesStateCriteria) {
		activitiesStateCriteria.setValue("open%");
	}

	/**
	 * Case-insensitive "on"; null gives false.
	 */
	private static boolean isFieldActive(String value) {
		return "on".equalsIgnoreCase(value);
	}

	/**
	 * True when either bound holds non-whitespace text.
	 */
	private static boolean isFieldFiltered(AdvanceVariableForm criteria) {
		return StringUtils.isNotBlank(criteria.getValue()) || StringUtils.isNotBlank(criteria.getValue2());
	}
	
	private static boolean whereStatementsAreNotEmpty(String whereStatment, String whereStatment2) {
		return whereStatment.compareToIgnoreCase("") != 0 || whereStatment2.compareToIgnoreCase("") != 0;
	}

	/**
	 * Returns null when the page is empty or the first row has no taskUser column; the display
	 * code then shows assignees unchanged.
	 */
	private static Map<String, Map<String, List<DelegatedActivity>>> getDelegationActivities(List<Map<String, Object>> resultList) {
		if (!containTaskUserColumn(resultList)) {
			return null;
		}
		return wrapDelegationActivities(getDelegations(resultList));
	}

	private static boolean containTaskUserColumn(List<Map<String, Object>> resultList) {
		return !resultList.isEmpty() && resultList.get(0).containsKey("taskUser");
	}
	
	/**
	 * Collects every assignee and activity id on the page and loads matching delegations in one
	 * Hibernate transaction. If a set is empty, its restriction is left out of the query.
	 */
	private static List<DelegatedActivity> getDelegations(List<Map<String, Object>> resultList) {
		Set<String> users = Sets.newHashSet();
		Set<String> activities = Sets.newHashSet();

		collectUsersAndActivitiesFromResult(resultList, users, activities);
		
		TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		return tt.execute(new TransactionCallback<List<DelegatedActivity>>() {
			@Override
			public List<DelegatedActivity> doInTransaction(TransactionStatus status) {
				DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
				if (CollectionUtils.isNotEmpty(users)) {
					dc.add(Restrictions.in("delegatedUser", users));
				}
				if (CollectionUtils.isNotEmpty(activities)) {
					dc.add(Restrictions.in("activityId", activities));
				}
				// The current session is the one bound by the transaction template above.
				Session session = SpringContext.getBean(SessionFactory.class).getCurrentSession();
				return dc.getExecutableCriteria(session).list();
			}
		});
	}

	/**
	 * Fills the caller's sets; the sets remove duplicates, so each user and activity appears once.
	 */
	private static void collectUsersAndActivitiesFromResult(List<Map<String, Object>> resultList, Set<String> users, Set<String> activities) {
		resultList.forEach(row -> {
			activities.add((String) row.get("activityid"));
			users.addAll(getUsersFromRaw((String) row.get("taskUser")));
		});
	}

	/**
	 * Splits on commas and removes all whitespace inside each name: "a, b c" gives [a, bc], and
	 * "a,,b" gives [a, , b]. Blank input gives an empty list.
	 */
	private static List<String> getUsersFromRaw(String rawUsers) {
		List<String> users = Lists.newArrayList();
		if (StringUtils.isBlank(rawUsers)) {
			return users;
		}
		for (String user : rawUsers.split(",")) {
			user = user.replaceAll("\\s", "");
			users.add(user);
		}
		return users;
	}

	/**
	 * Groups delegations as activity id, then delegated user, then list. This lets the display
	 * code find one activity's delegations per assignee.
	 */
	private static Map<String, Map<String, List<DelegatedActivity>>> wrapDelegationActivities(List<DelegatedActivity> delegatedActivitiesList) {
		Map<String, Map<String, List<DelegatedActivity>>> delegationActivities = Maps.newHashMap();
		for (DelegatedActivity delegatedActivity : delegatedActivitiesList) {
			Map<String, List<DelegatedActivity>> map = delegationActivities.get(delegatedActivity.getActivityId());
			if (map == null) {
				map = Maps.newHashMap();
				delegationActivities.put(delegatedActivity.getActivityId(), map);
			}
			List<DelegatedActivity> userDelegatedActivities = map.get(delegatedActivity.getDelegatedUser());
			userDelegatedActivities = manageUsersDelegations(userDelegatedActivities, delegatedActivity);
			map.put(delegatedActivity.getDelegatedUser(), userDelegatedActivities);
		}
		return delegationActivities;
	}

	/**
	 * Creates the list on first use and appends the delegation unless one with the same target
	 * user is already in it.
	 */
	private static List<DelegatedActivity> manageUsersDelegations(List<DelegatedActivity> userDelegatedActivities, DelegatedActivity delegatedActivity) {
		if (userDelegatedActivities == null) {
			userDelegatedActivities = new ArrayList<>();
		}
		if (isNotDuplicated(userDelegatedActivities, delegatedActivity)) {
			userDelegatedActivities.add(delegatedActivity);
		}
		return userDelegatedActivities;
	}

	/**
	 * Duplicates are judged only by getUserId equality, and the first delegation seen for a target
	 * is kept.
	 */
	private static boolean isNotDuplicated(List<DelegatedActivity> userDelegatedActivities, DelegatedActivity delegatedActivity) {
		for (DelegatedActivity da : userDelegatedActivities) {
			if (da.getUserId().equals(delegatedActivity.getUserId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * With no delegations for the activity, the raw string is returned untouched. Otherwise each
	 * parsed user is decorated where needed, and all are joined with ", ", so removed whitespace
	 * does not come back.
	 */
	private static String getDisplayValueForTaskUsers(String rawUsers, Map<String, List<DelegatedActivity>> delegationsInActivity) {
		if (delegationsInActivity == null) {
			return rawUsers;
		}
		List<String> formattedUsers = Lists.newArrayList();
		getUsersFromRaw(rawUsers).forEach(user ->  {
			List<DelegatedActivity> delegatedActivity = delegationsInActivity.get(user);
			if (CollectionUtils.isEmpty(delegatedActivity)) {
				formattedUsers.add(user);
			} else {
				formattedUsers.add(buildUserWithDelegation(user, delegatedActivity));
			}
		});
		return org.springframework.util.StringUtils.arrayToDelimitedString(formattedUsers.toArray(), ", ");
	}

	/**
	 * Each delegation is the transfer type's translated short name followed by the target user id;
	 * user a with targets b and c becomes "a (Sb, Sc)", where S is that short name.
	 */
	private static String buildUserWithDelegation(String user, List<DelegatedActivity> delegations) {
		String delegationsString = delegations
				.stream()
				.map(delegation -> delegation.getTransferType().getTanslatedShortName() + delegation.getUserId())
				.collect(Collectors.joining(", "));
		return user + " (" + delegationsString + ")";
	}

	/**
	 * An empty variable list always qualifies; otherwise each used variable must exist as a data
	 * field of the subflow definition.
	 */
	private static boolean shouldAddSubflow(String subFlowId, List<String> usedProcessVariables) {
		WorkflowProcess subWorkflowProcess = SharkFunctions.getWorkflowProcessByDefId(subFlowId);
		DataFields subDataFields = subWorkflowProcess.getDataFields();
		for (String variableId : usedProcessVariables) {
			if (subDataFields.getDataField(variableId) == null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Doubles pass through and null becomes 0.0. Anything else is parsed after removing spaces and
	 * turning commas into dots, so "1 234,50" gives 1234.5, and text that still fails to parse
	 * gives 0.0.
	 */
	private static Object getValueToFormat(Object value) {
		if(value instanceof Double) {
			return (Double) value;
		}
		return value == null ? 0.0 : NumberUtils.toDouble(value.toString().replace(" ", "").replace(",", "."));
	}

	/**
	 * Appended whenever activities is in FROM, after the other join conditions, so it starts with
	 * AND.
	 */
	private static String excludeActivitiesStoringSubProcesses() {
		return " AND activities.performer IS NULL ";
	}

}
