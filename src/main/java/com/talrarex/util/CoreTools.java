package com.talrarex.util;

import com.talrarex.database.ActionTable;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.NamedParametersQuery;
import com.valdador.pwfl.customfile.ComponentFile;
import com.valdador.pwfl.customfile.ComponentFileImpl;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewAccessLevel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Package;
import org.hibernate.Session;

/**
 * The saved search views and their variables on the program's database, and small conversions
 * that the services share.
 */
public class CoreTools
{
	private static final Logger log = Logger.getLogger(CoreTools.class);

	private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss]");

	private static Session session()
	{
		return HibernateUtil.getSession();
	}

	/**
	 * The view stored under the id, or null where there is none or the id is not a number.
	 */
	/**
	 * The number of processes that an advanced search finds: the "count" column of the count query
	 * that the searcher built, summed over its rows.
	 */
	public static long getSizeAdavanceProcessSearch(String sCountQuery)
	{
		long total = 0;
		for (Object row : session().createNativeQuery(sCountQuery).list())
		{
			Object count = row instanceof Object[] ? ((Object[]) row)[((Object[]) row).length - 1] : row;
			total += count == null ? 0 : ((Number) count).longValue();
		}
		return total;
	}

	public static UserSearchViewTable getUserSearchView(String sViewId)
	{
		if (!isParseableToType(sViewId, Long.class))
		{
			return null;
		}
		return session().get(UserSearchViewTable.class, Long.valueOf(sViewId));
	}

	/**
	 * "private": the user's own private views; "public": every public view; any other type: the
	 * user's own views of any access level. Ordered by name.
	 */
	public static ArrayList<UserSearchViewTable> getAllUserSearchViewsForUserWithType(String sUserName, String sType)
	{
		String hql;
		if ("public".equalsIgnoreCase(sType))
		{
			hql = "from UserSearchViewTable where accessLevel = :level";
		}
		else if ("private".equalsIgnoreCase(sType))
		{
			hql = "from UserSearchViewTable where accessLevel = :level and userName = :user";
		}
		else
		{
			hql = "from UserSearchViewTable where userName = :user";
		}
		org.hibernate.query.Query<UserSearchViewTable> query = session().createQuery(hql + " order by viewName, id", UserSearchViewTable.class);
		if (hql.contains(":level"))
		{
			query.setParameter("level", "public".equalsIgnoreCase(sType) ? ViewAccessLevel.PUBLIC : ViewAccessLevel.PRIVATE);
		}
		if (hql.contains(":user"))
		{
			query.setParameter("user", sUserName);
		}
		return new ArrayList<>(query.list());
	}

	/**
	 * The views that the user may open: the own ones, the public ones, and those shared with the
	 * user or with one of the user's groups. Ordered by name.
	 */
	public static ArrayList<UserSearchViewTable> getAvailableViewsForUser(String sUserName)
	{
		return new ArrayList<>(session().createQuery(
				"from UserSearchViewTable v where v.userName = :user or v.accessLevel = :public"
						+ " or v.id in (select p.viewId from UserSearchViewProtectionTable p where"
						+ " (p.shareUserId = :user and (p.isGroup is null or p.isGroup <> 'true'))"
						+ " or (p.isGroup = 'true' and p.shareUserId in"
						+ " (select g.name from User u join u.groups g where u.userName = :user)))"
						+ " order by v.viewName, v.id", UserSearchViewTable.class)
				.setParameter("user", sUserName)
				.setParameter("public", ViewAccessLevel.PUBLIC)
				.list());
	}

	/**
	 * Whether the view is shared with the user (isGroup false) or with the group (isGroup true).
	 */
	public static boolean isSearchViewShareExists(String sViewId, String sShareUserId, boolean isGroup)
	{
		if (!isParseableToType(sViewId, Long.class))
		{
			return false;
		}
		String groupCondition = isGroup ? "isGroup = 'true'" : "(isGroup is null or isGroup <> 'true')";
		Long count = session().createQuery("select count(*) from UserSearchViewProtectionTable where viewId = :viewId"
				+ " and shareUserId = :shareUserId and " + groupCondition, Long.class)
				.setParameter("viewId", Long.valueOf(sViewId))
				.setParameter("shareUserId", sShareUserId)
				.uniqueResult();
		return count > 0;
	}

	/**
	 * The view's variables, active or not, in the order they were stored.
	 */
	public static ArrayList<AdvanceSearchVariableTable> getAllAdvanceSearchVariableInView(String sViewId)
	{
		return new ArrayList<>(session().createQuery("from AdvanceSearchVariableTable where viewid = :viewId order by id",
				AdvanceSearchVariableTable.class)
				.setParameter("viewId", sViewId)
				.list());
	}

	/**
	 * The view's variable of that name; the first stored where there are several, null where there
	 * is none.
	 */
	public static AdvanceSearchVariableTable getAdvanceSearchVariableByNameAndViewId(String sName, String sViewId)
	{
		List<AdvanceSearchVariableTable> variables = session().createQuery(
				"from AdvanceSearchVariableTable where viewid = :viewId and name = :name order by id",
				AdvanceSearchVariableTable.class)
				.setParameter("viewId", sViewId)
				.setParameter("name", sName)
				.setMaxResults(1)
				.list();
		return variables.isEmpty() ? null : variables.get(0);
	}

	/**
	 * Whether the type's static valueOf(String) accepts the value, e.g. "12" for Long.class.
	 */
	public static boolean isParseableToType(String sValue, Class<?> type)
	{
		return Tools.isParseableToType(sValue, type);
	}

	/**
	 * The text as a value of the type: text, whole and decimal numbers, true/false, dates
	 * (yyyy-MM-dd) and date-times (yyyy-MM-dd HH:mm[:ss]). Null for another type or a text that
	 * does not parse.
	 */
	public static Object parseStringToObject(String sValue, Class<?> type)
	{
		try
		{
			if (type == String.class)
			{
				return sValue;
			}
			if (type == Long.class || type == Integer.class || type == Double.class || type == Float.class)
			{
				return type.getMethod("valueOf", String.class).invoke(null, sValue.trim());
			}
			if (type == Boolean.class)
			{
				return "true".equalsIgnoreCase(sValue.trim()) ? Boolean.TRUE
						: "false".equalsIgnoreCase(sValue.trim()) ? Boolean.FALSE : null;
			}
			if (type == LocalDate.class)
			{
				return LocalDate.parse(sValue.trim());
			}
			if (type == LocalDateTime.class)
			{
				return LocalDateTime.parse(sValue.trim(), DATETIME);
			}
			if (type == ComponentFile.class)
			{
				return new ComponentFileImpl(SpringContext.getBean(CustomFileService.class).getFile(Long.valueOf(sValue.trim())));
			}
		}
		catch (Exception e)
		{
			log.debug("Cannot parse [" + sValue + "] as " + type.getName());
		}
		return null;
	}

	/**
	 * The table that holds the indexes of the processes of the definition (processtypestable),
	 * or null where the definition has none.
	 */
	public static String GetProcessTypesTable(String sProcessDefId)
	{
		List<String> tables = session().createQuery("select t.SProcessIndecesTable from ProcessTypesTable t"
				+ " where t.SProcessTypeName = :type", String.class)
				.setParameter("type", sProcessDefId)
				.list();
		return tables.isEmpty() ? null : tables.get(0);
	}

	/**
	 * Writes the process's row of its definition's index table: each column but id and processid
	 * takes the value of the variable of that name (any letter case), as a value of the column's
	 * type (none where it has none or it does not parse), from the context given or else the
	 * process's own. A definition without an index table is left alone.
	 */
	@SuppressWarnings("unchecked")
	public static void SaveVariableValuesToDB(SharkTransaction sharkTransaction, Package pack, WfProcess process,
			Map<String, Object> processContext) throws Exception
	{
		String sProcessId = process.key(sharkTransaction);
		String sTable = GetProcessTypesTable(Shark.getInstance().getAdminInterface().getAdminMisc()
				.getProcessMgrProcDefId(sharkTransaction, process.manager(sharkTransaction).name(sharkTransaction)));
		if (sTable == null)
		{
			return;
		}
		Map<String, Object> context = processContext != null ? processContext : process.process_context(sharkTransaction);
		Map<String, Object> byName = new HashMap<>();
		context.forEach((name, value) -> byName.put(name.toLowerCase(), value));
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("processid", sProcessId);
		StringBuilder columns = new StringBuilder("processid");
		StringBuilder values = new StringBuilder(":processid");
		int index = 0;
		for (Map.Entry<String, Integer> column : getColumns(sTable).entrySet())
		{
			Object value = byName.get(column.getKey().toLowerCase());
			value = value == null ? null : parseStringToObject(String.valueOf(value), columnClass(column.getValue()));
			// a column without a value stays empty
			if (!column.getKey().equalsIgnoreCase("processid") && !column.getKey().equalsIgnoreCase("id") && value != null)
			{
				parameters.put("v" + index, value);
				columns.append(", ").append(column.getKey());
				values.append(", :v").append(index++);
			}
		}
		rollbackPmIdxData(sProcessId, sTable);
		new NamedParametersQuery("INSERT INTO " + sTable + " (" + columns
				+ ") VALUES (" + values + ")", parameters, null).executeUpdate();
	}

	/**
	 * Removes the process's row from the index table, e.g. when the transaction that created the
	 * process rolls back.
	 */
	public static void rollbackPmIdxData(String sProcessId, String sTable)
	{
		if (sTable == null)
		{
			return;
		}
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("processid", sProcessId);
		new NamedParametersQuery("DELETE FROM " + sTable + " WHERE processid = :processid",
				parameters, null).executeUpdate();
	}

	/** The class of the values of a column of the JDBC type: whole or decimal numbers, dates, date-times, booleans, else text. */
	private static Class<?> columnClass(int sqlType)
	{
		switch (sqlType)
		{
			case Types.BIGINT: case Types.INTEGER: case Types.SMALLINT:
				return Long.class;
			case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.NUMERIC: case Types.DECIMAL:
				return Double.class;
			case Types.DATE:
				return LocalDate.class;
			case Types.TIMESTAMP:
				return LocalDateTime.class;
			case Types.BOOLEAN: case Types.BIT:
				return Boolean.class;
			default:
				return String.class;
		}
	}

	/** The table's columns and their JDBC types, in their order. */
	private static Map<String, Integer> getColumns(String sTable)
	{
		return session().doReturningWork(connection -> {
			Map<String, Integer> columns = new LinkedHashMap<>();
			DatabaseMetaData metaData = connection.getMetaData();
			for (String name : new String[] { sTable, sTable.toLowerCase(), sTable.toUpperCase() })
			{
				try (ResultSet rs = metaData.getColumns(null, null, name, null))
				{
					while (rs.next())
					{
						columns.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
					}
				}
				if (!columns.isEmpty())
				{
					break;
				}
			}
			return columns;
		});
	}

	/**
	 * The document class index of the id, or null where there is none or the id is not a number.
	 */
	public static IndexTable getIndex(String sIndexId)
	{
		if (!isParseableToType(sIndexId, Long.class))
		{
			return null;
		}
		return session().get(IndexTable.class, Long.valueOf(sIndexId));
	}

	/**
	 * The document class actions that the event runs (actionsource, e.g. newDocumentInArchive),
	 * in the order they were stored.
	 */
	public static List<ActionTable> GetAllActions(String sActionSource)
	{
		return session().createQuery("from ActionTable where actionSource = :source order by id", ActionTable.class)
				.setParameter("source", sActionSource)
				.list();
	}

	/**
	 * A document class action's index mapping ("indexId=key&indexId=key", its second value) as a
	 * map from each index id to the process-side key; empty where the action has no mapping.
	 */
	public static HashMap<String, String> getReverseMappingForAction(String sMapping)
	{
		HashMap<String, String> mapping = new HashMap<>();
		if (sMapping != null && !sMapping.isBlank())
		{
			for (String pair : sMapping.split("&"))
			{
				String[] indexAndKey = pair.split("=", 2);
				if (indexAndKey.length == 2)
				{
					mapping.put(indexAndKey[0].trim(), indexAndKey[1].trim());
				}
			}
		}
		return mapping;
	}

	/**
	 * A date typed as yyyy-MM-dd [HH:mm[:ss]] in the form yyyy/MM/dd [HH:mm[:ss]] that Date.parse
	 * reads.
	 */
	public static String formatDateString(String sDate)
	{
		return sDate.trim().replace('-', '/');
	}

	/**
	 * The elements of the first list that the second holds too, in the first list's order.
	 */
	public static <T> List<T> findIntersectionOfLists(List<T> first, List<T> second)
	{
		List<T> intersection = new ArrayList<>(first);
		intersection.retainAll(second);
		return intersection;
	}

	/**
	 * A search value with its defaults filled in: <USERNAME> stands for the user who searches.
	 */
	public static String setValuesForDefaults(String sValue, String sUserName)
	{
		return sValue == null ? null : sValue.replace("<USERNAME>", sUserName);
	}

	/**
	 * The logins of the users of the group that a search tag names: "<GROUP_accounts>" (or
	 * "!<GROUP_accounts>", negated by the caller) gives the users of the group "accounts".
	 */
	public static List<String> getUsernamesFromGroupSymbol(String sGroupSymbol)
	{
		String groupName = sGroupSymbol.substring(sGroupSymbol.indexOf("<GROUP_") + "<GROUP_".length(), sGroupSymbol.lastIndexOf('>'));
		return FinderFactory.getUserFinder().findUserNamesByGroups(List.of(groupName));
	}
}
