package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A connection of a link (pm_link_connection) as the legacy code reads it: the id of its link, and
 * the document class and the class's index that it joins (DBManagement reads it from the
 * LinkConnection entity).
 */
@Getter
@AllArgsConstructor
public class LinkConnectionTable
{
	private Long linkId;
	private Long docClassId;
	private Long indexId;

	public LinkConnectionTable(Long linkId)
	{
		this(linkId, null, null);
	}
}
