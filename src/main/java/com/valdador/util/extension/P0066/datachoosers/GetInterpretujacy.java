/*
 * Offers the same two data-chooser methods as its sibling classes. The result method asks the user
 * service for the group Akcetujacy 1 stopnia, passing users as the second argument.
 * getDataChooserResultSize returns the static size field.
 */
package com.valdador.util.extension.P0066.datachoosers;

import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.Map;

public class GetInterpretujacy {
	private static int size;

	public GetInterpretujacy() {

	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		UserService userService = ServiceFactory.getUserService();
		userService.getGroup("Akcetujacy 1 stopnia", new String[] { "users" });
		return null;

	
	}

}
