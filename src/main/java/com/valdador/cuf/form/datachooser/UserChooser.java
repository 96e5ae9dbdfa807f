package com.valdador.cuf.form.datachooser;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;

/**
 * The data chooser of users. The custom keys narrow them: "roles" to the users of a process role
 * (packageId:processDefId:roleId, or a role id alone: that role of every process), "ouSymbols" to the users of those units (comma separated), and
 * "filterBy" names what the typed text is sought in (userRealName, userId; both when not given).
 * Each record holds userName (also as userId), firstName, lastName, fullName (also as userRealName),
 * userRealNameReverse (last name first), email and number; the size is the
 * count of all matching users, for the given criteria.
 */
public class UserChooser implements DataChooser {

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		UserFinder userFinder = FinderFactory.getUserFinder();
		Map<String, User> users = new LinkedHashMap<>();
		String roles = mCustomKeys.get("roles");
		if (roles != null && !roles.isEmpty()) {
			String[] role = roles.split(":");
			List<Role> candidates = role.length == 1 ? FinderFactory.getRoleFinder().findByProperty("roleId", roles, null, null)
					: FinderFactory.getRoleFinder().findByProcess(role[1]);
			for (Role found : candidates) {
				if ((role.length == 1 || found.getPackageId().equals(role[0])) && found.getRoleId().equals(role[role.length - 1])) {
					userFinder.findByRoleId(found.getId()).forEach(user -> users.put(user.getUserName(), user));
				}
			}
		} else {
			userFinder.findByCriteria(DetachedCriteria.forClass(User.class), null, null, true).forEach(user -> users.put(user.getUserName(), user));
		}
		String ouSymbols = mCustomKeys.get("ouSymbols");
		if (ouSymbols != null && !ouSymbols.isEmpty()) {
			List<String> inUnits = userFinder.findByOUs(Arrays.asList(ouSymbols.split(","))).stream().map(User::getUserName).toList();
			users.keySet().retainAll(inUnits);
		}
		String typed = mCriteria.getOrDefault("GetDataChooserContentServlet_parameter_query", "").trim().toLowerCase();
		String filterBy = mCustomKeys.getOrDefault("filterBy", "userRealName,userId");
		List<Map<String, String>> records = new ArrayList<>();
		for (User user : users.values()) {
			if ((filterBy.contains("userRealName") && user.getFullName().toLowerCase().contains(typed))
					|| (filterBy.contains("userId") && user.getUserName().toLowerCase().contains(typed))) {
				records.add(record(user));
			}
		}
		if (sOrderProperty != null && !sOrderProperty.isEmpty()) {
			Comparator<Map<String, String>> order = Comparator.comparing(record -> record.getOrDefault(sOrderProperty, ""),
					String.CASE_INSENSITIVE_ORDER);
			records.sort("DESC".equalsIgnoreCase(sOrder) ? order.reversed() : order);
		}
		return records.stream().skip(nStartItem).limit(nLimit).collect(Collectors.toList());
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	private static Map<String, String> record(User user) {
		Map<String, String> record = new HashMap<>();
		record.put("userName", user.getUserName());
		record.put("firstName", user.getFirstName() == null ? "" : user.getFirstName());
		record.put("lastName", user.getLastName() == null ? "" : user.getLastName());
		record.put("fullName", user.getFullName());
		record.put("userId", user.getUserName());
		record.put("userRealName", user.getFullName());
		record.put("userRealNameReverse", record.get("lastName") + " " + record.get("firstName"));
		record.put("email", user.getEmail() == null ? "" : user.getEmail());
		record.put("number", user.getNumber() == null ? "" : user.getNumber());
		return record;
	}
}
