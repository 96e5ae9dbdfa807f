/*
 * Lists the members of one user group for a form picker as full name and login pairs, filtered by
 * the typed query text and paged. The group name comes from custom key "group". UserFinder first
 * resolves the member user names, then loads those users through a Hibernate criteria sorted by
 * last name and then first name. Only users whose full name contains the query text, ignoring
 * case, are kept. The size method counts them with an unpaged call.
 */
package com.valdador.pwfl.client.processes.kwalifikacjazmianakontrahentow.datachoosers;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class GetGroupUsers implements DataChooser {

	private static int size;
	private static Logger log = Logger.getLogger(GetGroupUsers.class);


	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		List<Map<String, String>> results = new ArrayList<>();
		
                // The typed text is read under the key
                // GetDataChooserContentServlet_parameter_query, not under a form field name.
                String input = mCriteria.get("GetDataChooserContentServlet_parameter_query");

		UserFinder userFinder = FinderFactory.getUserFinder();
		String sGroup = mCustomKeys.get("group");

		// An empty group name only logs a warning; the member lookup still runs with it.
		if (sGroup.isEmpty()) {
			log.warn("Group name is not set in DataChooser's configuration!");
		} else {
			log.info("Group name is: " + sGroup);
		}

		List<String> usersInGroup = userFinder.findUserNamesByGroups(Arrays.asList(sGroup));

		// The criteria query runs only when the group has members, so an empty group yields an
		// empty list.
		if (usersInGroup.size() > 0) {
			DetachedCriteria dc = DetachedCriteria.forClass(User.class);
			// Ordering is done in the query, so pages follow last name, then first name.
			dc.addOrder(Order.asc("lastName"));
			dc.addOrder(Order.asc("firstName"));
			dc.add(Restrictions.in("userName", usersInGroup));

			for (User user : userFinder.findByCriteria(dc)) {
                            // Example: query "kow" keeps a user whose upper-cased full name
                            // contains "KOW".
                            if(user.getFullName().toUpperCase().contains(input.toUpperCase())){
				Map<String, String> record = new HashMap<>();
				record.put("user_fullname", user.getFullName());
				record.put("user_login", user.getUserName());

				results.add(record);
                            }
			}
		} else {
			log.info("Group " + sGroup + " is empty");
		}

		int size = results.size();
		// Paging caps start and end at the match count. Example: 3 members, start 0, limit 10
		// gives subList(0, 3).
		return results.subList(Math.min(nStartItem, size), nStartItem + nLimit > size ? size : nStartItem + nLimit);
	}
}
