package com.talrarex.enhydra.shark.transaction;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

/**
 * The engine transaction in which an activity moves from one user to another; the new user's login
 * is kept in it for the notifications sent before it ends.
 */
public interface ChangeUserTransaction extends ExtendedSharkTransaction {

	String NEW_USER_FOR_NOTIFICATION = "newUserForNotification";

	default void setNewUserForNotification(String userLogin) {
		addContextProperty(NEW_USER_FOR_NOTIFICATION, userLogin);
	}
}
