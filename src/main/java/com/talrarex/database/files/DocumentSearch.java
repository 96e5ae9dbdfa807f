package com.talrarex.database.files;

import com.talrarex.database.hibernate.query.NamedParametersQuery;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.IndexData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.DynaActionForm;

/**
 * A search of the archive's files in the document classes given, narrowed to the file ids given and
 * to the criteria of a search form. Unless lAllRights is set (not 0), each class's part keeps only
 * the files that the user's and the user's groups' conditions on that class let through
 * (Authorization.GetDocClassConditionProtection, over pm_files and the class's index table).
 * A file's index values stand in its newest version's row of the index table (pm_idx000 + class id).
 */
public class DocumentSearch
{
	/** The form's fields on a file or its version, by name: a shown one is a column of the result. */
	private static final Map<String, String> COLUMNS = new LinkedHashMap<>();
	static
	{
		COLUMNS.put("OrgFileName", "pm_files.filename");
		COLUMNS.put("Date", "pm_files.file_date");
		COLUMNS.put("Author", "pm_files.uploader");
		COLUMNS.put("Description", "pm_files.description");
		COLUMNS.put("Size", "pm_files.size");
		COLUMNS.put("Version", "pm_file_versions.version");
		COLUMNS.put("DocumentState", "pm_file_versions.state");
		COLUMNS.put("Comment", "pm_file_versions.version_comment");
		COLUMNS.put("CheckOutUser", "pm_file_versions.checkout_username");
	}

	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "<", "<=", ">", ">=");

	private final String userName;
	private final Long lAllRights;
	private final List<Long> docClassIds = new ArrayList<>();
	private final List<Long> fileIds = new ArrayList<>();
	private final List<String> conditions = new ArrayList<>();
	private final Map<String, Object> parameters = new HashMap<>();
	private final Map<String, Object[]> lists = new HashMap<>();
	private final List<String> sortColumns = new ArrayList<>();
	private final List<String> orders = new ArrayList<>();
	private String sortDirection = "ASC";
	private int sortColumnNr;
	private int limit;
	private int start;
	private boolean allVersions = true;

	public DocumentSearch(String userName, Long lAllRights)
	{
		this.userName = userName;
		this.lAllRights = lAllRights;
	}

	public static DocumentSearch buildFromDynaForm(DynaActionForm form, String userName, long lAllRights, int iSortOrderType,
			int iSortColumnNr, int iLimit, int iStart, boolean bAllVersions, List<String[]> additionalCols)
	{
		return buildFromDynaForm(form.getMap(), userName, lAllRights, iSortOrderType, iSortColumnNr, iLimit, iStart, bAllVersions,
				additionalCols);
	}

	/**
	 * The search of the form's fields: "lines" (the class id in the first, then one index a line:
	 * its id, type, value, a list of values split at ';', or a range from VarValue to VarValue2),
	 * the archiving dates, authors, versions, state, check-out dates and user, the comment, and
	 * showAllVersions (else only each file's newest version). The shown fields and indexes go to
	 * additionalCols ({name, label}); the result is sorted by column iSortColumnNr (1 the document,
	 * then the shown columns, 0 none), descending when iSortOrderType is 1, and paged when
	 * iLimit is above 0 (from row iStart).
	 */
	public static DocumentSearch buildFromDynaForm(Map<String, Object> form, String userName, long lAllRights, int iSortOrderType,
			int iSortColumnNr, int iLimit, int iStart, boolean bAllVersions, List<String[]> additionalCols)
	{
		DocumentSearch search = new DocumentSearch(userName, lAllRights);
		VariableListForm[] lines = (VariableListForm[]) form.get("lines");
		search.addDocClassRestriction(lines[0].getVarValue());
		String table = search.getIndexesTableName();
		search.sortColumns.add(table + ".id");
		for (int i = 1; i < lines.length; i++)
		{
			VariableListForm line = lines[i];
			if (line == null || StringUtils.isBlank(line.getVarID()))
			{
				continue;
			}
			String column = table + ".idx000" + Long.valueOf(line.getVarID());
			if ("on".equals(line.getVarShow()))
			{
				additionalCols.add(new String[] { line.getVarID(), line.getVarName() });
				search.sortColumns.add(column);
			}
			if ("range".equals(line.getSearchMode()))
			{
				search.addRange(column, line.getVarType(), line.getVarValue(), line.getVarValue2());
			}
			else if (StringUtils.isNotBlank(line.getVarValue()))
			{
				String operator = OPERATORS.contains(line.getVarOperator()) ? line.getVarOperator() : "=";
				search.addValues(column, line.getVarType(), operator, line.getVarValue());
			}
		}
		for (Map.Entry<String, String> field : COLUMNS.entrySet())
		{
			if ("on".equals(form.get("show" + field.getKey())))
			{
				additionalCols.add(new String[] { StringUtils.uncapitalize(field.getKey()), field.getKey() });
				search.sortColumns.add(field.getValue());
			}
		}
		search.addRange("pm_files.file_date", "date", text(form, "dateStart"), text(form, "dateFinish"));
		search.addValues("pm_files.uploader", "string", "=", text(form, "author"));
		search.addRange("pm_file_versions.version", "integer", text(form, "versionFrom"), text(form, "versionTo"));
		search.addValues("pm_file_versions.state", "string", "=", text(form, "documentState"));
		search.addRange("pm_file_versions.checkout_date", "date", text(form, "checkoutDateFrom"), text(form, "checkoutDateTo"));
		search.addValues("pm_file_versions.checkout_username", "string", "=", text(form, "checkOutUser"));
		if (StringUtils.isNotBlank(text(form, "comment")))
		{
			search.addCondition("pm_file_versions.version_comment ILIKE %s", "%" + text(form, "comment") + "%");
		}
		search.allVersions = bAllVersions || "on".equals(form.get("showAllVersions"));
		search.sortDirection = iSortOrderType == 1 ? "DESC" : "ASC";
		search.sortColumnNr = iSortColumnNr;
		search.limit = iLimit;
		search.start = iStart;
		return search;
	}

	private static String text(Map<String, Object> form, String name)
	{
		Object value = form.get(name);
		return value == null ? null : value.toString();
	}

	private void addCondition(String condition, Object value)
	{
		String parameter = "p" + parameters.size();
		parameters.put(parameter, value);
		conditions.add(String.format(condition, ":" + parameter));
	}

	/** The values, split at ';': one compared by the operator, several matched by any. */
	private void addValues(String column, String type, String operator, String values)
	{
		if (StringUtils.isBlank(values))
		{
			return;
		}
		String[] split = values.split(";");
		if (split.length == 1)
		{
			addCondition(typed(column, type) + " " + operator + " %s", value(type, split[0]));
			return;
		}
		Object[] typedValues = new Object[split.length];
		for (int i = 0; i < split.length; i++)
		{
			typedValues[i] = value(type, split[i]);
		}
		String parameter = "l" + lists.size();
		lists.put(parameter, typedValues);
		conditions.add(typed(column, type) + " IN (:" + parameter + ")");
	}

	private void addRange(String column, String type, String from, String to)
	{
		if (StringUtils.isNotBlank(from))
		{
			addCondition(typed(column, type) + " >= %s", value(type, from));
		}
		if (StringUtils.isNotBlank(to))
		{
			addCondition(typed(column, type) + " <= %s", value(type, to));
		}
	}

	/** Dates are compared by the day. */
	private static String typed(String column, String type)
	{
		return StringUtils.startsWithIgnoreCase(type, "date") ? "CAST(" + column + " AS DATE)" : column;
	}

	private static Object value(String type, String value)
	{
		String trimmed = value.trim();
		switch (StringUtils.defaultString(type).toLowerCase())
		{
			case "integer":
			case "long":
				return Long.valueOf(trimmed);
			case "double":
				return Double.valueOf(trimmed);
			case "boolean":
				return Boolean.valueOf(trimmed);
			case "date":
			case "datetime":
				return java.sql.Date.valueOf(trimmed.substring(0, 10));
			default:
				return trimmed;
		}
	}

	public void addDocClassRestriction(String docClassId)
	{
		docClassIds.add(Long.valueOf(docClassId));
	}

	public void addFileIdInRestriction(Long fileId)
	{
		fileIds.add(fileId);
	}

	/** The index table of the (first) document class searched. */
	public String getIndexesTableName()
	{
		return "pm_idx000" + docClassIds.get(0);
	}

	/** A further order, after the form's sort column, put at the position given among the further orders. */
	public void addOrder(int position, String column)
	{
		orders.add(position, column);
	}

	private String from(Long docClassId, Map<String, Object> queryParameters)
	{
		String indexTable = "pm_idx000" + docClassId;
		String query = " FROM pm_files LEFT JOIN pm_file_versions ON pm_file_versions.fileid = pm_files.id LEFT JOIN " + indexTable
				+ " ON " + indexTable + ".fileid = COALESCE(pm_file_versions.newest_fileid, pm_files.id) WHERE pm_files.docclassid = :docClassId";
		queryParameters.put("docClassId", docClassId);
		if (!allVersions)
		{
			query += " AND (pm_file_versions.newest_fileid IS NULL OR pm_file_versions.newest_fileid = pm_files.id)";
		}
		for (String condition : conditions)
		{
			query += " AND " + condition;
		}
		if (!fileIds.isEmpty())
		{
			query += " AND pm_files.id IN (:fileIds)";
			lists.put("fileIds", fileIds.toArray());
		}
		if (lAllRights == null || lAllRights == 0)
		{
			query = Authorization.GetDocClassConditionProtection(query, userName, String.valueOf(docClassId));
		}
		return query;
	}

	/**
	 * The number of files found.
	 */
	public int count()
	{
		int count = 0;
		for (Long docClassId : docClassIds)
		{
			Map<String, Object> queryParameters = new HashMap<>(parameters);
			String query = "SELECT COUNT(*)" + from(docClassId, queryParameters);
			count += ((Number) new NamedParametersQuery(query, queryParameters, lists).uniqueResult()).intValue();
		}
		return count;
	}

	/**
	 * The files found (the page asked for), each with its version and its class's index values.
	 */
	public List<ExtendedDocumentData> list()
	{
		Long docClassId = docClassIds.get(0);
		String table = getIndexesTableName();
		Map<String, Object> queryParameters = new HashMap<>(parameters);
		List<Map<String, Object>> indexes = new NamedParametersQuery(
				"SELECT id, name FROM pm_docclass_index WHERE docclassid = :docClassId ORDER BY orderid, id", Map.of("docClassId", docClassId), null)
				.list((Integer) null, (Integer) null);
		StringBuilder query = new StringBuilder("SELECT pm_files.id AS fileid, " + table + ".id AS documentid, pm_files.uploader AS owner,"
				+ " pm_files.description AS description, pm_files.size AS size, pm_files.file_date AS file_date,"
				+ " pm_files.filename AS org_name, COALESCE(pm_file_versions.newest_fileid, 0) AS newest_fileid,"
				+ " COALESCE(pm_file_versions.version, 1) AS version, COALESCE(pm_file_versions.state, '') AS state,"
				+ " CASE WHEN EXISTS (SELECT 1 FROM pm_activity_document WHERE pm_activity_document.fileid = pm_files.id)"
				+ " THEN 'ATTACHED' ELSE 'NOT_ATTACHED' END AS attached_status");
		for (Map<String, Object> index : indexes)
		{
			query.append(", ").append(table).append(".idx000").append(index.get("id")).append(" AS idx000").append(index.get("id"));
		}
		query.append(from(docClassId, queryParameters));
		List<String> orderBy = new ArrayList<>();
		if (sortColumnNr > 0 && sortColumnNr <= sortColumns.size())
		{
			orderBy.add(sortColumns.get(sortColumnNr - 1) + " " + sortDirection);
		}
		orderBy.addAll(orders);
		if (!orderBy.isEmpty())
		{
			query.append(" ORDER BY ").append(String.join(", ", orderBy));
		}
		List<ExtendedDocumentData> documents = new ArrayList<>();
		for (Map<String, Object> row : new NamedParametersQuery(query.toString(), queryParameters, lists)
				.list(start, limit))
		{
			ExtendedDocumentData document = new ExtendedDocumentData(userName);
			document.setLDocClassId(docClassId);
			document.setLFileId(((Number) row.get("fileid")).longValue());
			document.setLDocumentId(row.get("documentid") == null ? 0 : ((Number) row.get("documentid")).longValue());
			document.setFileVersions(new FileVersions(document.getLFileId(), ((Number) row.get("newest_fileid")).longValue(),
					((Number) row.get("version")).intValue(), (String) row.get("state")));
			document.setOwner((String) row.get("owner"));
			document.setDescription((String) row.get("description"));
			document.setSize(((Number) row.get("size")).longValue());
			document.setDate((Date) row.get("file_date"));
			document.setOrg_name((String) row.get("org_name"));
			document.setAttached_status((String) row.get("attached_status"));
			for (Map<String, Object> index : indexes)
			{
				Object value = row.get("idx000" + index.get("id"));
				document.getAlIndecies().add(new IndexData(((Number) index.get("id")).longValue(), (String) index.get("name"),
						value == null ? null : value.toString()));
			}
			documents.add(document);
		}
		return documents;
	}
}
