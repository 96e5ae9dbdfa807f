package com.talrarex.database.files;

import com.talrarex.database.hibernate.query.NamedParametersQuery;
import com.talrarex.util.Authorization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A search of the archive's files in the document classes given, narrowed to the file ids given.
 * Unless lAllRights is set (not 0), each class's part keeps only the files that the user's and
 * the user's groups' conditions on that class let through
 * (Authorization.GetDocClassConditionProtection, over pm_files and the class's index table).
 */
public class DocumentSearch
{
	private final String userName;
	private final Long lAllRights;
	private final List<Long> docClassIds = new ArrayList<>();
	private final List<Long> fileIds = new ArrayList<>();

	public DocumentSearch(String userName, Long lAllRights)
	{
		this.userName = userName;
		this.lAllRights = lAllRights;
	}

	public void addDocClassRestriction(String docClassId)
	{
		docClassIds.add(Long.valueOf(docClassId));
	}

	public void addFileIdInRestriction(Long fileId)
	{
		fileIds.add(fileId);
	}

	/**
	 * The number of files found.
	 */
	public long count()
	{
		long count = 0;
		for (Long docClassId : docClassIds)
		{
			String indexTable = "pm_idx000" + docClassId;
			String query = "SELECT COUNT(*) FROM pm_files LEFT JOIN " + indexTable + " ON " + indexTable
					+ ".fileid = pm_files.id WHERE pm_files.docclassid = :docClassId";
			Map<String, Object[]> lists = new HashMap<>();
			if (!fileIds.isEmpty())
			{
				query += " AND pm_files.id IN (:fileIds)";
				lists.put("fileIds", fileIds.toArray());
			}
			if (lAllRights == null || lAllRights == 0)
			{
				query = Authorization.GetDocClassConditionProtection(query, userName, String.valueOf(docClassId));
			}
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("docClassId", docClassId);
			count += ((Number) new NamedParametersQuery(query, parameters, lists).uniqueResult()).longValue();
		}
		return count;
	}
}
