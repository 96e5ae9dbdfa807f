/*
 * Static reads and writes of operation panels and their elements, each passing a lambda to
 * TransactionWrapper.get().doInHibernateTransaction and returning what it returns. Elements point
 * at their panel by panelId, so the id that addOperationPanel returns is what
 * addOperationPanelParameters needs.
 */
package com.talrarex.database.operationPanel;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

/**
 * The users' operation panels and their elements, read and stored each in a transaction of the
 * root context's Hibernate session factory (hibernate/operationpanel.hbm.xml).
 */
public class OperationPanelMethods {

	/**
	 * The user's panel that was created first, or null where the user has none.
	 */
	public static OperationPanelTable getFirstOperationPanelForUser(String userName) {
		// setMaxResults(1) keeps uniqueResult from failing for a user with several panels; order
		// by id picks the lowest id.
		return TransactionWrapper.get().doInHibernateTransaction(session -> session
				.createQuery("from OperationPanelTable where userName = :user order by id", OperationPanelTable.class)
				.setParameter("user", userName).setMaxResults(1).uniqueResult());
	}

	public static Long addOperationPanel(String name, String description, String userName) {
		// save returns the generated id, cast here to Long.
		return TransactionWrapper.get().doInHibernateTransaction(
				session -> (Long) session.save(new OperationPanelTable(name, description, userName)));
	}

	public static void changeOperationPanel(OperationPanelTable panel) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			// merge copies the panel's state onto the persistent row with the same id; the object
			// passed in stays detached.
			session.merge(panel);
		});
	}

	/**
	 * The panel's elements by position.
	 */
	public static List<OperationPanelParametersTable> getAllOperationPanelParameters(Long panelId) {
		// Elements with equal positions fall back to id order, so the order is stable.
		return TransactionWrapper.get().doInHibernateTransaction(session -> session.createQuery(
				"from OperationPanelParametersTable where panelId = :panel order by position, id",
				OperationPanelParametersTable.class).setParameter("panel", panelId).list());
	}

	public static OperationPanelParametersTable getOperationPanelParameters(Long id) {
		return TransactionWrapper.get().doInHibernateTransaction(
				session -> session.get(OperationPanelParametersTable.class, id));
	}

	public static Long addOperationPanelParameters(Long panelId, String name, String type, String params,
			String isCounted, Integer position) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> (Long) session.save(
				new OperationPanelParametersTable(panelId, name, type, params, isCounted, position)));
	}

	public static void changeOperationPanelParameters(OperationPanelParametersTable parameters) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.merge(parameters);
		});
	}
}
