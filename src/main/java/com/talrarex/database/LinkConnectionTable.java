package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A connection of a link (pm_link_connection) as the legacy code reads it: the id of its link
 * (DBManagement reads it from the LinkConnection entity).
 */
@Getter
@AllArgsConstructor
public class LinkConnectionTable
{
	private Long linkId;
}
