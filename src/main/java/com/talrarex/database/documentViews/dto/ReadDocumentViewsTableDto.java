/*
 * Mutable value holder for one row of a document-views table, combining a view's name and
 * description with its process, task, user and document-class ids and names, plus its sort,
 * amount, regex and display settings. Every setting is held as a string.
 */
package com.talrarex.database.documentViews.dto;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "documentViewName",
		"documentViewDesc", "procDefId", "procName", "taskDefId", "taskName", "userId", "userName", "docClassId",
		"docClassName", "isDescending", "amount", "regex", "showOn", "displayByOffice365", "displayByGoogleDocs"})))
@Builder
@Getter
@Setter
public class ReadDocumentViewsTableDto {
	private Long id;
	private String documentViewName;
	private String documentViewDesc;
	private String procDefId;
	private String procName;
	private String taskDefId;
	private String taskName;
	private String userId;
	private String userName;
	private Long docClassId;
	private String docClassName;
	private String isDescending;
	private String amount;
	private String regex;
	private String showOn; 
	private String displayByOffice365;
	private String displayByGoogleDocs;
}
