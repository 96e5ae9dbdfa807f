/*
 * Saves data field history entries and generates column names for a table, through the caller's
 * Hibernate session.
 */
package com.valdador.pwfl.workflowData.service;

import com.valdador.pwfl.workflowData.domain.DatafieldHistory;

import org.hibernate.Session;

public interface WorkflowDatafieldHistoryService {

	void save(DatafieldHistory datafieldHistory, Session session);

	String generateRandomColumnName(String tableName, Session session);
}
