package com.talrarex.database;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A link (pm_links) as the legacy code reads it: its id, its name and the ids of the document
 * classes that its connections join (LinkDAO reads it from the Link entity).
 */
@Getter
@AllArgsConstructor
public class LinkTable
{
	private Long id;
	private String linkName;
	private List<String> allDocClassInLink;
}
