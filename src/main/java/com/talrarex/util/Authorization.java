/*
 * Stores and checks hierarchical, dot-separated access rights for users and groups, and builds SQL
 * conditions that narrow document searches by document-class protections. A right is kept for each
 * prefix of its level: the level itself as nFULL and each ancestor as nPART, so checks walk the
 * prefixes from the root and stop at the first full one. Writes go through Hibernate sessions and
 * most reads go over JDBC connections; the add, delete and clear paths notify the registered
 * ChangeRightListener instances. GetDocClassConditionProtection and generateDocClassConditionQuery
 * turn stored DocumentProtection conditions into SQL fragments. The file-rights methods combine
 * base rights, activity access and those conditions.
 */
package com.talrarex.util;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.database.authorization.RightsManagerJdbc;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.CheckProcessAccess;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa uprawnien opiera sie na hierarchicznym systemie opartym o strukture rozdzielana kropkami (.).
 * Dzieki temu rozwiazaniu mamy swobode w umieszczaniu zasobow (zwykle stron) w drzewie praw.
 * Aktualnie system jest podzielony na dziedziny: FlowChart, Archive, itp.
 * W ramach dziedziny istnieje jakis system section. Najczesciej jest to zbior stron jsp, ktore sa chronione praami
 * Wnetrze ramach sectiona jest juz indywidualne dla kazdego sectiona i zalezy od implementacji.
 *
 */
public class Authorization {
	
	private static final Logger log = LoggerFactory.getLogger(Authorization.class);
	
	/**
	 * Auth is disabled.
	 */
	public final static int nCHECK_DISABLED = -651234;

	/**
	 * User has full rights.
	 */
	public final static byte nFULL = 0;  
	
	/**
	 * User has not rights.
	 */
	public final static byte NO_RIGHT = -1;
	
	/**
	 * User has partially authorized.
	 */
	public final static byte nPART = 1;  
	
	/**
	 * Listeners stay registered for the life of the class and are called synchronously, in
	 * registration order, with the resource whose rights changed.
	 */
	private static final List<ChangeRightListener> listeners = Collections.synchronizedList(new ArrayList<ChangeRightListener>());
	
	public static void addListener(ChangeRightListener listener) {
		listeners.add(listener);
	}
	
	private static void notifyListeners(String resourceId, boolean isResourceAGroup) {
		for (ChangeRightListener listener: listeners) {
			listener.rightChanged(resourceId, isResourceAGroup);
		}
	}
	
	/**
	 * Dodanie uprawnienia do zasobu.
	 * Poniewaz system uprawnien ma strukture drzewa, poprawne dodanie uprawnienia do wezla drzewa
	 * wymaga dodania wszystkich jego odpowiedzikow z wartoscia nPART.
	 * 
	 * @param rightLevel - typ uprawnienia (zasob) do ktorego dodac uprawnienie.
	 * @param resourceId - identyfikator uzytkownika lub grupy
	 * @param isResourceAGroup - informacja czy powyzej identyfikator to uzytkownik czy grupa.
	 */
	public static void addRight(String rightLevel, String resourceId, boolean isResourceAGroup) {
		// Runs the Session overload in a transaction of its own. On a HibernateException the
		// transaction is rolled back, a failed rollback is only logged, and the first exception is
		// rethrown to the caller.
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			addRight(session, rightLevel, resourceId, isResourceAGroup);
			transaction.commit();
		} catch(HibernateException he) {
			try {
				transaction.rollback();
			} catch(HibernateException he2) {
				log.error(he2.getMessage(), he2);
			}
			throw he;
		}
	}
	
	/**
	 * Walks the prefixes of the level from the root down. Missing ancestors are stored as nPART,
	 * an existing ancestor held as nFULL is lowered to nPART, and the last prefix ends as nFULL.
	 * Example: granting system.archive to a user with no rights stores system as nPART and
	 * system.archive as nFULL. Granting system.archive.x afterwards lowers system.archive to nPART
	 * and adds system.archive.x as nFULL.
	 */
	public static void addRight(Session session, String rightLevel, String resourceId, boolean isResourceAGroup) {
		// The id * is always stored and looked up as a user, whatever flag the caller passes.
		if (resourceId.compareTo("*") == 0) isResourceAGroup = false;	

		String[] rightSubLevels = getRightSubLevels(rightLevel);
		for (int i = 0; i < rightSubLevels.length; i++) {
            Right right = RightsManager.getRight(session, resourceId, isResourceAGroup, rightSubLevels[i]);
            if (right != null) {
                if (i + 1 == rightSubLevels.length) {
                    // An existing right on the target level is removed together with whatever
                    // RightsManager.getRightHierarchy returns for it, and is then stored again as
                    // nFULL. deleteRight flushes first, so the delete reaches the database before
                    // the new insert.
                    deleteRight(session, right.getLevel(), resourceId, isResourceAGroup);
                    RightsManager.addRight(session, resourceId, isResourceAGroup, rightSubLevels[i], nFULL);
                } else if (right.getType() == nFULL) {
                    right.setType(nPART);
                    RightsManager.changeRight(session, right);
                }
            } else {
                byte type = (i + 1 == rightSubLevels.length) ? nFULL : nPART;
                RightsManager.addRight(session, resourceId, isResourceAGroup, rightSubLevels[i], type);
            }
		}
		
		// Listeners hear of the change before the caller's transaction commits; in the leaf case
		// deleteRight has already notified them once.
		notifyListeners(resourceId, isResourceAGroup);
	}
	
	@Deprecated
	public static void AddRight(String rightLevel, String resourceId, boolean isResourceAGroup, boolean bActive) {
		addRight(rightLevel, resourceId, isResourceAGroup);
	}
	
	/**
	 * Sprawdzanie uprawnienia.
	 * Poniewaz system uprawnien ma strukture drzewa, najpierw wybierane sa uprawnienia wezla o strukturze bezposredniej.
	 * Jesli znaleziono uprawnienie, to zwracana jest jego wartosc
	 * Jesli uprawnienie nie istnieje to zwracane jest NO_RIGHT.
	 * Sprawdzany jest takze status memberowania w grupie, jesli jesli uzytkownik nie ma uprawnienia
	 * tzn. ze istnieje jakis przodek z uprawnieniem: nFULL, nPART. Poniewaz wczesniej zostalo dodane 
	 * uprawnienie nPART do odpowiednich wezlow w systemie uprawnien. System nie musi schodzic w glab drzewa.
	 * @param connection - polaczenie do bazy danych
	 * @param rightLevel - uprawnienie do sprawdzenia uprawnienia
	 * @param resourceId - identyfikator zasobu (uzytkownik lub grupa)
	 * @param isResourceAGroup - informacja czy powyzej identyfikator to uzytkownik czy grupa.
	 * @param skipGroupsCheck - jesli user jest przekazywany to wartosc ta ustawia sie na false.
	 *        Pozwala na ominiecie spradzania uprawnien dla grup. Jezeli mamy do czynienia z grupa ta opcja jest ignorowana.
	 * @return uprawnienie lub NO_RIGHT
	 * @throws SQLException
	 */
	public static int checkRight(Connection connection, String rightLevel, String resourceId, boolean isResourceAGroup, boolean skipGroupsCheck) throws SQLException {
		int result = NO_RIGHT;
		
		if (resourceId.compareTo("*") == 0) isResourceAGroup = false;
		
		String[] rightSubLevels = getRightSubLevels(rightLevel);
		
		// All of the resource's rights are read once into a map keyed by level, and each prefix is
		// then looked up in memory.
		Map<String, Right> rights = getResourceRights(connection, resourceId, isResourceAGroup);
		for (int i = 0; i < rightSubLevels.length; i++) {
			Right right = rights.get(rightSubLevels[i]);
			if (right != null) {
				// A full right on any prefix covers the whole subtree below it, so it ends the
				// check at once. Example: with system.archive stored as nFULL, checking
				// system.archive.docclasses.5.read returns nFULL at the second prefix.
				if (right.getType() == nFULL) {
					return nFULL;
				}
				// A non-full right on an ancestor only says that something below it is granted, so
				// only the exact level's own type counts. With system and system.archive both
				// nPART, checking system.archive gives nPART, while checking
				// system.archive.docclasses gives NO_RIGHT.
				if (i == rightSubLevels.length - 1) {
					result = right.getType();
				}
			}
		}

		// Groups are consulted only for a user, and only when skipGroupsCheck is false. The same
		// prefix walk runs over each group's rights and any nFULL returns at once. Each group that
		// holds the exact level overwrites result with its type, so the last such group in
		// GetGroups order decides a partial answer.
		if (!isResourceAGroup && !skipGroupsCheck) { 
			Vector<String> userGroups = GetGroups(connection, resourceId);
			for (String userGroup : userGroups) {
				Map<String, Right> groupRights = getResourceRights(connection, userGroup, true);
				for (int i = 0; i < rightSubLevels.length; i++) {
					Right right = groupRights.get(rightSubLevels[i]);
					if (right != null) {
						if (right.getType() == nFULL) {
							return nFULL;
						}
						if (i == rightSubLevels.length - 1) {
							result = right.getType();
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Indexes rights by their level string; when two rights share a level, the later one in the
	 * list replaces the earlier one.
	 */
	private static Map<String, Right> getRightsMap(List<Right> rights) {
		Map<String, Right> map = new HashMap<String, Right>();
		for (Right right : rights) {
			map.put(right.getLevel(), right);
		}
		return map;
	}
	
	public static Map<String, Right> getResourceRights(Connection connection, String resource, boolean group) throws SQLException {
		return getRightsMap(RightsManagerJdbc.getRights(connection, resource, group));
	}
	
	/**
	 * Makes the same decision as the JDBC variant, but on maps already loaded, so no database
	 * access happens here. A group answer replaces the user's only when it is nFULL, which returns
	 * at once, or nPART. A group with NO_RIGHT therefore never erases a partial right of the user.
	 */
	public static int checkRight(String level, Map<String, Right> userRights, List<Map<String, Right>> userGroupRights) {
		int result = checkRight(level, userRights);
		if (result == nFULL) {
			return result;
		}
		
		for (Map<String, Right> groupRight : userGroupRights) {
			int groupResult = checkRight(level, groupRight);
			if (groupResult == nFULL) {
				return groupResult;
			}
			if (groupResult == nPART) {
				result = groupResult;
			}
		}
		
		return result;
	}
	
	/**
	 * A pure prefix walk over one map: nFULL on any prefix wins, otherwise the exact level's type,
	 * otherwise NO_RIGHT. An empty map gives NO_RIGHT.
	 */
	public static int checkRight(String level, Map<String, Right> rights) {
		String[] rightSubLevels = getRightSubLevels(level);
		
		int result = NO_RIGHT;
		for (int i = 0; i < rightSubLevels.length; i++) {
			Right right = rights.get(rightSubLevels[i]);
			if (right != null) {
				if (right.getType() == nFULL) {
					return nFULL;
				}
				if (i == rightSubLevels.length - 1) {
					result = right.getType();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Opens its own connection and closes it in finally, also when checkRight throws.
	 */
	public static int checkRight(String rightLevel, String resourceId, boolean isResourceAGroup, boolean skipGroupsCheck) throws SQLException {
		Connection connection = null;
		try {
			connection = DBUtils.connectToDB();
			return checkRight(connection, rightLevel, resourceId, isResourceAGroup, skipGroupsCheck);
		} finally {
			DBUtils.closeConnection(connection);
		}
	}
	
	/**
	 * The deprecated CheckRight overloads turn an SQLException into a logged NO_RIGHT instead of
	 * throwing, so their callers see a database failure as a missing right.
	 */
	@Deprecated
	public static int CheckRight(String sRightType, String sWho, boolean bGroup) {		
		try {
			return checkRight(sRightType, sWho, bGroup, false);
		} catch(SQLException e) {
			log.error(e.getMessage(), e);
			return NO_RIGHT;
		} 
	}

	@Deprecated
	public static int CheckRight(String sRightType, String sWho, boolean bGroup, boolean bSkipGroupsCheck) {
		try {
			return checkRight(sRightType, sWho, bGroup, bSkipGroupsCheck);
		} catch(SQLException e) {
			log.error(e.getMessage(), e);
			return NO_RIGHT;
		}
	}
	
	@Deprecated
	public static int CheckRight(String sRightType, String sWho, boolean bGroup, Connection con) {
		try {
			return checkRight(con, sRightType, sWho, bGroup, false);
		} catch(SQLException e) {
			log.error(e.getMessage(), e);
			return NO_RIGHT;
		} 
	}
		
	/**
	 * Usuwanie uprawnienia do zasobu.
	 * Podobnie jak przy addRight jest to uciazliwa operacja, poniewaz musi usunac jeden lub wiecej wezlow drzewa.
	 * 
	 * @param rightLevel - typ uprawnienia (zasob) do ktorego usunac uprawnienie.
	 * @param resourceId - identyfikator uzytkownika lub grupy
	 * @param isResourceAGroup - informacja czy powyzej identyfikator to uzytkownik czy grupa.
	 */
	public static boolean deleteRight(String rightLevel, String resourceId, boolean isResourceAGroup) {
		return deleteRight(rightLevel, resourceId, isResourceAGroup, new String[0]);
	}
	
	/**
	 * Deletes in its own transaction and notifies listeners once more after the commit, in
	 * addition to the notification sent by the Session overload. It returns true on success; a
	 * failure surfaces as the rethrown HibernateException and never as false.
	 */
	public static boolean deleteRight(String rightLevel, String resourceId, boolean isResourceAGroup, String ... excludedRightLevels) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			deleteRight(session, rightLevel, resourceId, isResourceAGroup, excludedRightLevels);
			transaction.commit();
			notifyListeners(resourceId, isResourceAGroup);
			return true;
		} catch(HibernateException he) {
			try {
				transaction.rollback();
			} catch(HibernateException he2) {
				log.error(he2.getMessage(), he2);
			}
			throw he;
		}
	}
	
	/**
	 * The detach right that the resource holds on the document class: ALWAYS or ONLY_ADDED_HERE
	 * where it holds that right in full, else DEFAULT.
	 */
	public static DocumentDetachProtectionTypes getDocumentDetachRight(Long documentClassId, String resourceId, boolean isResourceAGroup, boolean skipGroupsCheck) {
		// ALWAYS is tried before ONLY_ADDED_HERE, so a resource holding both gets ALWAYS. The path
		// is the class path plus the type's sub-path. A database error reads as NO_RIGHT through
		// CheckRight and ends in DEFAULT.
		for (DocumentDetachProtectionTypes type : new DocumentDetachProtectionTypes[] { DocumentDetachProtectionTypes.ALWAYS, DocumentDetachProtectionTypes.ONLY_ADDED_HERE }) {
			if (CheckRight("system.archive.docclasses." + documentClassId + "." + type.getRightSubPath(), resourceId, isResourceAGroup, skipGroupsCheck) == nFULL) {
				return type;
			}
		}
		return DocumentDetachProtectionTypes.DEFAULT;
	}

	/**
	 * Dodanie warunku (klauzuli AND) do zapytania najczesciej wykonywanego przez system Archive
	 * 
	 * @param sQuerry 
	 * @param username
	 * @param documentClassId
	 * 
	 * @return sQuerry
	 */
	public static String GetDocClassConditionProtection(String sQuerry, String username, String documentClassId){
		
		String conditionsQuery = "";
		DocumentProtectionService dps = SpringContext.getBean(DocumentProtectionService.class); 
		// documentClassId must parse as a decimal number; anything else throws
		// NumberFormatException here, before the try block.
		Long dcId = new Long(documentClassId);
		
		// pobieranie typu warunku klasy dokumentow - or, and
		DocumentClassService dcs = ServiceFactory.getDocumentClassService();
		DocumentClass dc = dcs.get(dcId);
		// The class's logical connection joins the per-resource condition blocks. It falls back to
		// the default when the class is missing or its value is empty.
		String conditionsLogicalConnection = DocumentClass.DEFAULT_LOGICAL_CONNECTION;
		if (dc != null) {
			String logicalConnection = dc.getLogicalConnection();
			if (StringUtils.isNotEmpty(logicalConnection)) {
				conditionsLogicalConnection = logicalConnection;
			}
		}
		
		// The inner connection joins the single conditions within one block; a user-specific
		// DocumentClassProtection replaces the default.
		String innerConditionsLogicalConn = DocumentClassProtection.DEFAULT_LOGICAL_CONNECTION;
		
		// sprawdzenie czy sa niestandardowe ustawienia warunku dla uzytkownika 
		DocumentClassProtection dcp = dps.getDocumentClassProtection(username, false, dcId);
		if(dcp != null) innerConditionsLogicalConn = dcp.getLogicalConnection();
		
		Connection connection = null;
		try {
			connection = DBUtils.connectToDB();

			// pobieranie warunku uzytkownika
			List<DocumentProtection> conditions;
			conditions = dps.getDocumentProtectionForUser(username, false, dcId);
			
			// sprawdzenie uprawnien ogolnych uzytkownika, czyli bez konkretyzacji czy to przez warunek czy przez uprawnienie do listy
			int userRight = checkRight(connection, "System.Archive.DocClasses."+documentClassId+".read", username, false, true);  
			// Only a full read right with no user conditions under an OR connection returns the
			// query unchanged, because OR with an unrestricted branch matches every row. Under AND
			// the group conditions still apply. The comparison with OR is case-sensitive.
			if ((userRight == nFULL) && CollectionUtils.isEmpty(conditions) && "OR".equals(conditionsLogicalConnection)){
				return sQuerry;
			}
			
			// Each non-empty block becomes one entry here: first the user's, then one per group.
			List<String> conditionsQueries = new ArrayList<String>();

			// uzytkownik
			conditionsQuery = generateDocClassConditionQuery(conditions,username, innerConditionsLogicalConn); 

			if (!conditionsQuery.isEmpty()) conditionsQueries.add(conditionsQuery);
			
			// sprawdzenie uprawnien warunkowych grup do ktorych nalezy uzytkownik
			Vector<String> groups = GetGroups(connection, username);
			// For each group of the user, a full group read right with no group conditions under
			// OR returns the query unrestricted, the same rule that applies to the user.
			for(String group : groups) {
				// sprawdzenie uprawnien ogolnych grupy, wyjasnienie j.w.
				int groupRight = checkRight(connection, "System.Archive.DocClasses."+documentClassId+".read", group, true, false);
				
				// pelne uprawnienie grupy bez warunkow przy polaczeniu OR nie ogranicza zapytania
				conditions = dps.getDocumentProtectionForGroup(group, dcId);
				if ((groupRight == nFULL) && CollectionUtils.isEmpty(conditions) && "OR".equals(conditionsLogicalConnection)){
					return sQuerry;
				}
				
				// sprawdzenie czy sa niestandardowe ustawienia warunku dla grupy									
				DocumentClassProtection groupDcp =  dps.getDocumentClassProtection(group, true, dcId);
				// dcp is carried across iterations. A group with its own protection setting
				// replaces it, and a group without one keeps the inner connection set by the user
				// or by an earlier group.
				if(groupDcp != null){
					dcp = groupDcp;
				}
				
				if(dcp != null){
					innerConditionsLogicalConn = dcp.getLogicalConnection();
				}
				
				// Group conditions are built with the user's name, not the group's, so <USERNAME>
				// and the unit and process lookups resolve to the querying user.
				conditionsQuery = generateDocClassConditionQuery(conditions,username, innerConditionsLogicalConn);
				if (!conditionsQuery.isEmpty()) conditionsQueries.add(conditionsQuery);
			}
			if (!conditionsQueries.isEmpty()) {
				// Blocks are wrapped and joined with the class connection: blocks A and B under OR
				// append " AND ( (A) OR( B) )". With no block at all, for example when neither the
				// user nor the groups have conditions, the query comes back unchanged.
				String conditionsSeparator = ") "+conditionsLogicalConnection+"( ";
				sQuerry += " AND ( (" + StringUtils.join(conditionsQueries, conditionsSeparator) + ") )";
			}
			return sQuerry;
		} catch(Exception e) {
			log.error(e.getMessage(), e);			
			throw new RuntimeException(e);
		} finally {
			DBUtils.closeConnection(connection);
		}
    }
	

	
	/**
	 * Generuje warunek ograniczajacy pliki do dokumentow z procesow, w ktorych uczestniczyli podani uzytkownicy.
	 * 
	 * @param users
	 * @return query connected query
	 */
	private static String getUserDocumentsQuery(Set<String> users) {
		
	    // An empty user set still yields a complete condition, so callers can always join the
	    // result into a larger clause.
	    if (users.size() < 1) {
	    	return " pm_files.id in (-1)";
	    }
	    
		// The subquery reaches file ids through processes, their activities and
		// pm_activity_document. The left join on assignmentstable keeps activities without
		// assignments, so a user matches either as the activity's resource or as an assignee.
		String userSelectQuery = "select d.fileid from processes p join activities a on (a.process = p." + NativeDatabase.getSharkObjectIdColumnName() + " ) join pm_activity_document d on (p."
	    						+ SharkUtils.getSharkIdColumn() + " = d.process) left join assignmentstable ast on (" + " a." + NativeDatabase.getSharkObjectIdColumnName() + " = ast.activity ) where ";

	    StringBuilder queryBuilder = new StringBuilder();
	    queryBuilder.append(" pm_files.id in ( ");

	    queryBuilder.append(userSelectQuery);
	    
	    queryBuilder.append(getWhereStatementConditions(users));
	    
	    queryBuilder.append(")");
		return queryBuilder.toString();
	}
	
	private static StringBuilder getWhereStatementConditions(Set<String> users) {
		StringBuilder conditionsBuilder = new StringBuilder();
		for(String user : users) {
			// Single quotes in a name are doubled, the SQL way of writing a quote inside a string
			// literal.
			String escapedUser = StringUtils.replace(user, "'", "''");
			if(conditionsBuilder.length() > 0) conditionsBuilder.append(" OR ");
			conditionsBuilder.append("a.resourceid = '"+escapedUser+"'");
			
			// Each user adds two alternatives. For users u1 and u2 the result is (a.resourceid =
			// 'u1' OR ast.resourceid = 'u1' OR a.resourceid = 'u2' OR ast.resourceid = 'u2'), in
			// the set's iteration order.
			conditionsBuilder.append(" OR ");
			conditionsBuilder.append("ast.resourceid = '"+escapedUser+"'");
		}
		conditionsBuilder.insert(0, "(");
		conditionsBuilder.append(")");
		return conditionsBuilder;
	}
	
	/**
	 * The stored condition is an SQL fragment used as it stands, except that each <USERNAME> is
	 * replaced by the user's name with its quotes doubled.
	 */
	private static String getCompareValuesQuery(DocumentProtection conditionTable, String username) {
		String condition = conditionTable.getCondition();
		if(condition.contains("<USERNAME>")) {
			// quoteReplacement keeps any $ and backslash in the name literal; replaceAll would
			// otherwise read them as group references and escapes.
			condition = condition.replaceAll("(<USERNAME>)", Matcher.quoteReplacement(username.replace("'", "''")));
		}
	    return condition;
	}
	
	/**
	 * Tworzy kwerende do zapytania bazy.
	 * @param conditions
	 * @param username
	 * @param logicalConn
	 * @return
	 */   
	private static String generateDocClassConditionQuery(List<DocumentProtection> conditions, String username, String logicalConn) {
				
	    // No conditions yields an empty string, which GetDocClassConditionProtection treats as no
	    // block for that resource.
	    if (conditions == null || conditions.size() == 0) { 
	    	return "";
	    }
	
	    String conditionQuery = "";
	    List<String> conditionsQueries = new ArrayList<String>();
	    Set<String> activityUsers = new HashSet<String>();
	    
	    OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
	    try {
		    for(DocumentProtection protection : conditions) {
		    	String condition = protection.getCondition();
		    	List<OrganizationalUnit> alUserOus = null;
		    	
		    	// The protection's type selects how its condition becomes SQL. For the unit types,
		    	// the condition text is used as the expression matched against unit names or
		    	// symbols.
		    	DocumentAuthorizationConditionType conditionType = DocumentAuthorizationConditionType.getType(protection.getConditionType());
		    	switch(conditionType) {
					case COMPAREVALUES:
						condition = getCompareValuesQuery(protection, username);
						conditionsQueries.add(condition);
						break;
					case USERPROCESS:
						// Only the user's own participation counts here: a set holding just the
						// user.
						Set<String> user = new HashSet<String>(Arrays.asList(username));
						conditionsQueries.add(getUserDocumentsQuery(user));
						break;
					case USEROUPROCESS:
						List<User> ouUsers = null;
						// A user unknown to the finder only skips this condition; nothing is added
						// for it.
						try {
							ouUsers = getAllUsersInUserOu(username);
						} catch (UserNotFoundException e) {
							log.error(e.getMessage(), e);
						}
						
						if(ouUsers != null) {
							activityUsers = new HashSet<String>();
							for(User ouUser : ouUsers) {
								activityUsers.add(ouUser.getUserName());
							}
							conditionsQueries.add(getUserDocumentsQuery(activityUsers));
						}
						break;
					case USERSUBOUPROCESS:   
						List<User> subOusUsers = null;
						
						// Gathers the users of the sub-units of every unit the user belongs to.
						subOusUsers = getAllUsersInUserSubOus(username);
						if(subOusUsers != null) {
							activityUsers = new HashSet<String>();
							for(User subOuUser : subOusUsers) {
								activityUsers.add(subOuUser.getUserName());
							}
							conditionsQueries.add(getUserDocumentsQuery(activityUsers));
						}
						break;
					// The unit cases match against the names (USEROUS, USERSUBOUS) or the symbols
					// (the SYMBOLS variants) of the user's own units, or of the sub-units the
					// finder returns for the user.
					case USEROUS:				
						alUserOus = ous.findByUserName(username);
						conditionsQueries.add(getUserDocumentsQueryForOus(alUserOus,condition));
						break;
					case USERSUBOUS:
						alUserOus = ous.getSubOrganizationalUnitsForUser(username);
						conditionsQueries.add(getUserDocumentsQueryForOus(alUserOus,condition));   
						break;
					case USEROUSYMBOLS:
						alUserOus = ous.findByUserName(username);
						conditionsQueries.add(getUserDocumentsQueryForOusSymbols(alUserOus,condition));
						break;
					case USERSUBOUSYMBOLS:
						alUserOus = ous.getSubOrganizationalUnitsForUser(username);
						conditionsQueries.add(getUserDocumentsQueryForOusSymbols(alUserOus,condition));
						break;
					default:
						break;
		    	}
		    }
	    }catch(UserNotFoundException e) {
	    	 log.error(e.getMessage(), e);
	    	 throw new ServiceException(e);
	    }
	    
		// Blocks are joined with the inner connection: conditions A and B under AND give (A) AND
		// (B).
		conditionQuery = conditionsQueries.isEmpty() ? "" : "(" + StringUtils.join(conditionsQueries, ") " + logicalConn + " (") + ")";
				
		// activityUsers holds the users from the last organizational-unit process case handled; its
		// clause is repeated under the same connection. When no condition gave a query, the fixed
		// condition from getUserDocumentsQuery stands alone and lets no document through.
		String usersQuery = getUserDocumentsQuery(activityUsers);
		if((conditionQuery.isEmpty() || !activityUsers.isEmpty()) && StringUtils.isNotBlank(usersQuery)) {
			// Example: with conditionQuery (A) under OR and a non-empty user set, the result is
			// (A) OR followed by the user subquery.
			conditionQuery = conditionQuery.isEmpty() ? usersQuery : conditionQuery + " " + logicalConn + " " + usersQuery;
		}
		
		return conditionQuery;
	 }
	
	private static String getUserDocumentsQueryForOus(List<OrganizationalUnit> userOrgUnits, String condition){
	    List<String> orgUnitNames = new ArrayList<String>();
	    for(OrganizationalUnit orgUnit : userOrgUnits) {
	    	orgUnitNames.add(orgUnit.getName());
	    }
	    return prepareOuQuery(orgUnitNames, condition);
	}
	
	/**
	 * Each value becomes one test that wraps the expression in semicolons and looks for ;value;
	 * inside it, so only a whole semicolon-separated entry matches. A stored A;BC gives ;A;BC;,
	 * which matches value BC but not B. The tests are joined with OR; with no units, the
	 * expression must be NULL instead.
	 */
	private static String prepareOuQuery(List<String> values, String condition) {
	    StringBuffer query = new StringBuffer();
	    if (values.size() > 0) {
		    for (String value : values) {
		    	if (query.length() > 0) {
		    		query.append(" OR ");
		    	}
		    	query.append("(");
		    	query.append(NativeDatabase.getImplementation().concat("';'", condition, "';'"));
		    	query.append(" LIKE ");
		    	query.append("'%;"+StringUtils.replace(value, "'", "''")+";%'");
		    	query.append(")");
		    }
	    } else {
	    	query.append("("); 
	    	query.append(condition);
	    	query.append(" is NULL )");
	    }
	    return query.toString();
	}
	
	private static String getUserDocumentsQueryForOusSymbols(List<OrganizationalUnit> userOrgUnits, String condition) {
	    List<String> orgUnitSymbols = new ArrayList<String>();
	    for(OrganizationalUnit orgUnit : userOrgUnits) {
	    	orgUnitSymbols.add(orgUnit.getSymbol());
	    }

	    return prepareOuQuery(orgUnitSymbols, condition);
	}
	
	/**
	 * Return all users from user organizational units
	 */
	private static List<User> getAllUsersInUserOu(String username) throws UserNotFoundException {
		
		// Collects the symbols of the user's units and asks the user finder for the users in them;
		// a user without units leads to findByOUs with an empty list.
		OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
	    List<OrganizationalUnit> ouList = ous.findByUserName(username);
	    UserFinder userFinder = FinderFactory.getUserFinder();
	    List<String> ouSymbols = new ArrayList<String>();
	    for(OrganizationalUnit ou : ouList) {
	    	ouSymbols.add(ou.getSymbol());
	    }
	    return userFinder.findByOUs(ouSymbols);
	}
	
	/**
	 * A unit whose sub-units cannot be found is logged and skipped, so the other units still
	 * contribute. The HashSet drops units equal to one already added before their symbols are
	 * listed.
	 */
	private static List<User> getAllUsersInUserSubOus(String username) {
		OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
	    List<OrganizationalUnit> userOrgUnits = organizationalUnitFinder.findByUserName(username);
	    UserFinder userFinder = FinderFactory.getUserFinder();
	    Set<OrganizationalUnit> organizationalSubUnits = new HashSet<OrganizationalUnit>();
	    for(OrganizationalUnit ou : userOrgUnits) {
	    	try {
	    		organizationalSubUnits.addAll(organizationalUnitFinder.getSubOrganizationalUnits(ou.getId()));
	    	}catch(OrganizationalUnitNotFoundException e) {
	    		log.error(e.getMessage(),e);
	    	}
	    }
	    
	    List<String> subOuSymbols = new ArrayList<String>();
	    for(OrganizationalUnit ou : organizationalSubUnits) {
	    	subOuSymbols.add(ou.getSymbol());
	    }
	    return userFinder.findByOUs(subOuSymbols);
	}
	
	/** 
	 * Funkcja wyciaga wszystkie grupy do ktorych nalezy uzytkownik
	 */
	public static Vector<String> GetGroups(Connection con, String sUser) {
	
		
		Vector<String> vGroups = new Vector<String>();
		
		PreparedStatement stmt = null;
		String sQueryString = null;
	    ResultSet rset = null;
	    
	    
		// Joins the user's row to its group rows through usergrouptable on the Shark object id
		// column, whose name NativeDatabase supplies, and reads the groupid values.
		sQueryString = "SELECT grouptable.groupid FROM usergrouptable, usertable, grouptable WHERE usertable.userid = ?";
		sQueryString = sQueryString + " AND usertable." + NativeDatabase.getSharkObjectIdColumnName() + " = usergrouptable.userid AND grouptable." + NativeDatabase.getSharkObjectIdColumnName() + " = usergrouptable.groupid";
		
		try {
			stmt = con.prepareStatement(sQueryString);
			stmt.setString(1, sUser);
			rset = stmt.executeQuery();
			
			while (rset.next()) {
				vGroups.add(rset.getString(1));
			}
		} catch (SQLException e) {
			log.error(sQueryString);
			log.error(e.getMessage(), e);
		}
		finally {		
			if (stmt != null) 
				try {
					stmt.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
		}		
		
		
		return vGroups;
	}
	
	/**
	 * Wylistowanie wszystkich identyfikatorów grup lub uzytkowników, ktorzy maja uprawnienie.
	 * 
	 * @param rightLevel - uprawnienie bez ograniczen os
	 * @param bGroup - informacja czy zasoby typu uzytkownik czy grupa.
	 */
	@Deprecated
	public static Map<String, Integer> ListRight(Session session, String rightLevel, boolean bGroup) {
		// Every value is 0, which equals nFULL, so only the keys carry information.
		Set<String> resources = listRights(session, rightLevel, bGroup);
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (String resource: resources) {
			result.put(resource, 0);
		}
		return result;
	}
	
	/**
	 * Wylistowanie wszystkich identyfikatorów grup lub uzytkowników, ktorzy maja uprawnienie.
	 * 
	 * @param sRightType - uprawnienie bez ograniczen os
	 * @param bGroup - informacja czy zasoby typu uzytkownik czy grupa.
	 */
	@Deprecated
	public static Map<String, Integer> ListRight(String sRightType, boolean bGroup) {

		Set<String> resources = listRights(sRightType, bGroup);
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (String resource: resources) {
			result.put(resource, 0);
		}
		return result;
	}
	
	/**
	 * Returns each user or group, by the flag, that holds nFULL on the level or on any of its
	 * ancestors, since a full ancestor covers the level. Holders of nPART are not listed, and
	 * group members are not expanded.
	 */
	public static Set<String> listRights(Session session, String rightLevel, boolean forGroups) {
		String[] rightSubLevels = getRightSubLevels(rightLevel);
		Set<String> result = new HashSet<String>();
		for (String rightFullLevel: rightSubLevels) {
			List<Right> rights = RightsManager.getRights(session, forGroups, rightFullLevel, Authorization.nFULL);
			for (Right right: rights) {
				result.add(right.getResourceId());
			}
		}
		
		return result;
	}

	public static Set<String> listRights(String rightLevel, boolean forGroups) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			Set<String> result = listRights(session, rightLevel, forGroups);
			transaction.commit();
			return result;
		} catch(HibernateException he) {
			try {
				transaction.rollback();
			} catch(HibernateException he2) {
				log.error(he2.getMessage(), he2);
			}
			throw he;
		}
	}
	
	private static void deleteRight(Session session, String rightLevel, String resourceId, boolean isResourceAGroup) {
		deleteRight(session, rightLevel, resourceId, isResourceAGroup, new String[0]);
	}
	
	/**
	 * Removes the rights that RightsManager.getRightHierarchy returns for the level, given the
	 * excluded levels. The flush sends the deletes at once, so a right re-added for the same level
	 * in the same session, as addRight does, is not inserted before them.
	 */
	public static void deleteRight(Session session, String rightLevel, String resourceId, boolean isResourceAGroup, String ... excludedRightLevels) {
		List<Right> rightsToDelete = RightsManager.getRightHierarchy(session, resourceId, isResourceAGroup, rightLevel, excludedRightLevels);
		for (Right right: rightsToDelete) {
			RightsManager.deleteRight(session, right);
		}
		session.flush();
		notifyListeners(resourceId, isResourceAGroup);
	}
	
	/**
	 * Prunes the trees of all Shark groups and then of all users in one transaction. If the Shark
	 * lists cannot be read, the error is logged and nothing changes. Listeners are notified for
	 * every resource, even when nothing was pruned.
	 */
	public static void clearRightsTree() {
		try {
			String[] allUsers = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getAllUsers();
			String[] allGroups = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getAllGroupnames();
			Session session = HibernateUtil.getSession();
			try {
				session.beginTransaction();
				for (String group: allGroups) {
					log.debug("Czyszcze drzewo grupy: " + group);
					clearRightsTree(session, group);
					notifyListeners(group, true);
				}
				for (String user: allUsers) {
					log.debug("Czyszcze drzewo uzytkownika: " + user);
					clearRightsTree(session, user);
					notifyListeners(user, false);
				}
				session.getTransaction().commit();
			} catch(HibernateException h1) {
				try {
					session.getTransaction().rollback();
				} catch(HibernateException h2) {
					log.error(h2.getMessage(), h2);
				}
				throw h1;
			}
		} catch (BaseException e) {
			log.error("Nie udało się pobrać wszystkich użytkowników", e);
		}
	}
	
	/**
	 * Deletes each nPART node with no nFULL anywhere beneath it, keeping full rights and the
	 * partial ancestors leading to them. Example: with system, system.archive and system.archive.x
	 * as nPART and system.flow as nFULL, system.archive.x and system.archive are deleted, while
	 * system and system.flow stay.
	 */
	public static void clearRightsTree(Session session, String resourceId) {
		log.debug("clearRightsTree started");
		List<Right> allRights = RightsManager.getAllRightForUser(session, resourceId);
		Set<Right> rightsToDelete = new HashSet<Right>();
		for (Right right: allRights) {
			// The search starts from every right, not only from roots. doDFS stops at the first
			// child holding a full right, so siblings skipped there are still reached from their
			// own start, and the set keeps each node once.
			doDFS(right, allRights, rightsToDelete);
		}
		log.debug("clearRightTree done. Nodes to delete: " + rightsToDelete.size());
		for (Right right: rightsToDelete) {
			RightsManager.deleteRight(session, right);
			// Notification uses the right's own resource id and group flag, once per deleted node.
			notifyListeners(right.getResourceId(), right.getGroup());
		}
	}
	
	public static void clearRightsTree(String resourceId) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			clearRightsTree(session, resourceId);
			transaction.commit();
		} catch(HibernateException he) {
			try {
				transaction.rollback();
			} catch(HibernateException he2) {
				log.error(he2.getMessage(), he2);
			}
			throw he;
		}
	}

	/**
	 * Returns true when the node and everything below it were marked for deletion. A full node, or
	 * a child subtree containing one, returns false and keeps the node, while earlier siblings
	 * already marked stay marked.
	 */
	private static boolean doDFS(Right right, List<Right> rights, Set<Right> rightsToDelete) {
		boolean deleteNode = true;
		
		if (right.getType() == nFULL) {
			deleteNode = false;
			return deleteNode;
		}

		List<Right> children = findChilds(right, rights);
		for (Right r: children) {
			if (!doDFS(r, rights, rightsToDelete)) {
				deleteNode = false;
				return deleteNode;
			}
		}
		
		rightsToDelete.add(right);
		deleteNode = true;
		
		return deleteNode;
	}
	
	private static List<Right> findChilds(Right right, List<Right> rights) {
		List<Right> children = new ArrayList<Right>();
		for (Right r: rights) {
			// Matches direct children only: the child's level must be the parent's level plus
			// exactly one more segment, so system.archive.x is a child of system.archive but
			// system.archive.x.y is not.
			if (r.getLevel().matches(right.getLevel() + "[.][^.]+")) {
				children.add(r);
			}
		}
		return children;
	}
	
	/**
	 * Builds every prefix of the level, lower-cased and root first:
	 * System.Archive.DocClasses.5.read gives system, system.archive, system.archive.docclasses,
	 * system.archive.docclasses.5 and system.archive.docclasses.5.read. Callers compare these
	 * lower-cased strings with the stored levels.
	 */
	public static String[] getRightSubLevels(String rightLevel) {
		String[] rightLevels = rightLevel.toLowerCase().split("\\.");
		String[] rightSubLevels = new String[rightLevels.length];
		for (int i = 0; i < rightLevels.length; i++) {
			StringBuilder rightFullLevel = new StringBuilder(rightLevels[0]);
			for (int j = 0; j < i; j++) {
				rightFullLevel.append('.');
				rightFullLevel.append(rightLevels[j + 1]);
			}
			rightSubLevels[i] = rightFullLevel.toString().toLowerCase();
		}
		return rightSubLevels;
	}
	
	/**
	 * Whether the user (or one of its groups) holds the full right to view the processes of the
	 * definition: system.workflow.processes.view + its id.
	 */
	public static boolean hasAccessToProcess(String userName, String processDefId) {
		// A database error counts as no access here, because CheckRight logs it and returns
		// NO_RIGHT.
		return CheckRight("system.workflow.processes.view." + processDefId, userName, false) == nFULL;
	}

	/**
	 * Whether the user (or one of its groups) holds the full right to comment the activities of the
	 * definition's processes at any stage (ProcessRight.HISTORYCOMMENTS):
	 * system.workflow.processes.historycomments + its id.
	 */
	public static boolean hasHistoryCommentsRight(String userName, String processDefId) {
		return CheckRight("system.workflow.processes.historycomments." + processDefId, userName, false) == nFULL;
	}

	public static boolean hasRightsToReadFile(String userName, Long fileId) {
		return hasRightsToReadFile(userName, fileId, null);
	}
	
	public static boolean hasRightsToReadFile(String userName, Long fileId, String processRightKey) {
		return hasRightsToFile(userName, fileId, "read", processRightKey);
	}
	
	/**
	 * Takes a document class id, not a file id, and checks only the base modify right on that
	 * class, without the conditional protections that reading applies.
	 */
	public static boolean hasRightsToModifyFile(String userName, Long docClassId) {
		return hasBaseRightsToFile(userName, docClassId, "modify");
	}
	
	/**
	 * A missing file is denied. With AuthorizeUserForFile switched off, every existing file is
	 * allowed; otherwise the detailed check runs, and an SQL error there counts as a denial.
	 */
	private static boolean hasRightsToFile(String userName, Long fileId, String level, String processRightKey) {

		boolean hasRights = false;
		FileService fileService = ServiceFactory.getFileService();
		WfFile wfFile = fileService.getFile(fileId, "documentClass", "version");
		
		if (wfFile == null) {
			log.debug("File[{}] not found.", fileId);
			return hasRights;
		}
		
		DocumentClass docClass = wfFile.getDocumentClass();

		log.debug("Check rights to {} file [{}] from class [{}] by {}", level, fileId, docClass.getId(), userName);
		
		Boolean authorizeUser = SystemProperties.getBoolean(DefinedSystemParameter.AUTHORIZE_USER_FOR_FILE);
		if(authorizeUser == false) {
			log.debug("File authorization is disabled by system parameter 'AuthorizeUserForFile'. Allowing to read file.");
			hasRights = true;
		}else{
			try {
				hasRights = hasFileRights(userName, fileId, docClass.getId(), level, processRightKey);
			} catch (SQLException ex) {
				log.error("Can't check user rights to file[" + fileId + "]", ex);
			}
		}
		
		return hasRights;
	}
	
	private static boolean hasFileRights(String userName, Long fileId, Long docClassId, String level, String processRightKey) throws SQLException {
		// The activity path applies to reading only. It needs the tasks right on the class and
		// view access to the history of at least one process holding the file, and it grants
		// access without the class's conditions.
		if ("read".equals(level) 
				&& hasRightToDocumentsInActivity(userName, docClassId) 
				&& isFileAccessibleByUserFromAnyActivity(userName, fileId, processRightKey)) {
			log.debug("User has right to {} files from activities and has access to activity with this file. Allowing to read file.", level);
			return true;
		}
		
		// Otherwise both the base right for the level and the class's conditional protections must
		// allow the file.
		boolean baseRight = hasBaseRightsToFile(userName, docClassId, level);
		if (baseRight) {
			log.debug("User has base right to {} file. Checking conditional rights in document class.", level);
			boolean docClassConditionRight = checkDocumentClassConditionProtection(userName, fileId, docClassId);
			if (docClassConditionRight) {
				log.debug("Conditional rights allow user to {} file.", level);
				return true;
			} else {
				log.debug("Conditional rights does not allow user to {} file.", level);
			}
		} else {
			log.debug("User has not base right to {} file.", level);
		}
		
		return false;
	}
	
	private static boolean hasRightToDocumentsInActivity(String userName, Long docClassId) {
		return hasBaseRightsToFile(userName, docClassId, "tasks");
	}

	private static boolean hasBaseRightsToFile(String userName, Long docClassId, String level) {
		try {
			// The path is system.archive.docclasses, then the class id, then the level, checked
			// for the user together with its groups. Only nFULL counts, and a database error is
			// logged as a warning and denies.
			String rightsToCheck = "system.archive.docclasses."+docClassId+"."+level;
			int rights = checkRight(rightsToCheck, userName, false, false);
			return rights == nFULL;
		} catch (SQLException ex) {
			log.warn("Błąd połączenia z bazą danych podczas odczytu uprawnień", ex);
		}
		return false;
	}
	
	private static boolean isFileAccessibleByUserFromAnyActivity(String userName, Long fileId, String processRightKey) {

		ActivityDocumentService activityDocumentService = ServiceFactory.getActivityDocumentService();
		
		CheckProcessAccess checkProcessAccessBean = SpringContext.getBean(CheckProcessAccess.class);
		List<ActivityDocument> documents = activityDocumentService.getActivityDocuments(fileId, "process");
		
		// Several activity documents in one process collapse to one process id, so each process is
		// checked once; a file attached to no activity is not reachable this way.
		Set<String> processesToCheck = documents.stream()
				.map(document -> document.getProcess().getProcessId())
				.collect(Collectors.toSet());
		
		for (String processId : processesToCheck) {
			if (checkProcessAccessBean.canUserViewProcessHistory(userName, processId, processRightKey)) {
				return true;
			}
		}
		return false;
	}

	private static boolean checkDocumentClassConditionProtection(String userName, Long fileId, Long documentClassId) {
		// The file passes when a search as this user, restricted to the class and to this single
		// file id, counts at least one result.
		DocumentSearch documentSearch = new DocumentSearch(userName, 0L);
		documentSearch.addDocClassRestriction(String.valueOf(documentClassId));
		documentSearch.addFileIdInRestriction(fileId);
		return documentSearch.count() > 0;
	}
}
