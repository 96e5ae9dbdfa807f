/*
 * Runs user data choosers by class name through PlusClassLoader, each with the same call shape:
 * first row 0, 20 rows, no sort column, ascending order, the typed text under the query parameter
 * key, and the custom keys. A Spring context holds SpringContext and two proxy finders that answer
 * from fixed data. It is refreshed once before all tests and closed after them. The assertions fix
 * each chooser's users, their order and field names, and how typed text, filterBy, ouSymbols and
 * paging narrow the result.
 */
package com.valdador.cuf.form.datachooser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The user choosers of the holiday, contract and personnel-file processes, each called by its class
 * name, over users and roles that the finders answer from the tests: Ewa and Anna are substitutes
 * (role 1), Ewa and Jan consultants (role 2), Jan alone is responsible (role 3); Anna and Jan work in
 * unit IT.
 */
class UserChoosersTest {

	/**
	 * Users keyed by user name; user() gives each the number "no-" plus that name.
	 */
	private static final Map<String, User> USERS = Map.of("anna", user("anna", "Anna", "Nowak"), "jan", user("jan", "Jan", "Kowalski"),
			"ewa", user("ewa", "Ewa", "Zielinska"));
	private static GenericApplicationContext context;

	@BeforeAll
	static void finders() {
		context = new GenericApplicationContext();
		context.registerBean(SpringContext.class);
		// The role finder returns the same four roles to every call, whatever its arguments.
		context.registerBean(RoleFinder.class, () -> answering(RoleFinder.class, args -> List.of(
				role(1L, "box_urlopy", "box_urlopy", "zastepca"), role(2L, "proces_dokumentow_kadrowych", "proces_dokumentow", "konsultant"),
				role(3L, "proces_dokumentow_kadrowych", "proces_dokumentow", "pdk_odpowiedzialny_za_dokumentacje"),
				role(4L, "reklamacje", "reklamacje", "reklamacje_koordynator"))));
		// The user finder chooses its answer by argument count. One Long argument gives the users
		// of that role id (1: ewa, anna; 2: jan, ewa; any other: jan). One argument of another
		// type gives anna and jan. Two arguments give the user named by the first. Any other count
		// gives all three.
		context.registerBean(UserFinder.class, () -> answering(UserFinder.class, args -> switch (args.length) {
			case 1 -> args[0] instanceof Long roleId ? users(roleId == 1L ? "ewa,anna" : roleId == 2L ? "jan,ewa" : "jan") : users("anna,jan");
			case 2 -> USERS.get(args[0]);
			default -> users("jan,anna,ewa");
		}));
		context.refresh();
	}

	@AfterAll
	static void close() {
		context.close();
	}

	@Test
	void choosersGiveTheUsersOfTheirRoleByFirstName() {
		// The finder answers ewa before anna for role 1, yet Anna comes first: the chooser orders
		// by first name.
		assertEquals(List.of("Anna Nowak", "Ewa Zielinska"), names("com.valdador.util.extension.P9001.urlopy.DCOsobaZastepujaca", "", Map.of()));
		assertEquals(List.of("Ewa Zielinska", "Jan Kowalski"),
				names("com.valdador.util.extension.P0066.dokumentacjaKadrowa.datachooser.geKonsultant", "", Map.of()));
		assertEquals(List.of("Jan Kowalski"),
				names("com.valdador.util.extension.P0066.dokumentacjaKadrowa.datachooser.getOsobaOdpowiedzialna", "", Map.of()));
		assertEquals(List.of("Anna Nowak", "Ewa Zielinska", "Jan Kowalski"),
				names("com.valdador.util.extension.P9001.umowy.DCOsobaOdpowiedzialna", "", Map.of()));
		// Typing "ewa" gives her record, whose userNo "no-ewa" comes from user().
		List<Map<String, String>> registered = call("com.valdador.util.extension.P0066.dokumentacjaKadrowa.datachooser.DCOsobaRejestrowana", "ewa",
				new HashMap<>());
		assertEquals("no-ewa", registered.get(0).get("userNo"));
	}

	@Test
	void complaintCoordinatorsAreTheUsersOfTheRoleIdOfAnyProcess() {
		// Role 4 holds reklamacje_koordynator; for id 4 the finder answers jan alone, whose
		// reversed real name is "Kowalski Jan".
		List<Map<String, String>> found = call("com.talrarex.util.extension.P0013Reklamacje.DCKoordynator", "", new HashMap<>());
		assertEquals(List.of("Kowalski Jan"), found.stream().map(record -> record.get("userRealNameReverse")).toList());
		assertEquals("jan", found.get(0).get("userId"));
	}

	@Test
	void interpretersAreTheUsersOfTheRoleWhoseNameHoldsTheText() {
		// Upper-case "NOWAK" still finds Anna Nowak; each record holds only the login and the
		// display name.
		List<Map<String, String>> found = call("com.valdador.pwfl.util.extension.P0066.del.dc.DataChooserInterpretator", "NOWAK", new HashMap<>());
		assertEquals(List.of(Map.of("interpretator_login", "anna", "interpretator", "Anna Nowak")), found);
	}

	@Test
	void typedTextUnitsAndPageNarrowTheUsers() {
		String chooser = "com.valdador.util.extension.P9001.umowy.DCOsobaOdpowiedzialna";
		// "KOW" matches Kowalski whatever the case; with filterBy userId, "ewa" is matched against
		// user names.
		assertEquals(List.of("Jan Kowalski"), names(chooser, "KOW", Map.of()));
		assertEquals(List.of("Ewa Zielinska"), names(chooser, "ewa", Map.of("filterBy", "userId")));
		// ouSymbols IT gives anna and jan, the answer the user finder returns for one argument
		// that isn't a Long.
		assertEquals(List.of("Anna Nowak", "Jan Kowalski"), names(chooser, "", Map.of("ouSymbols", "IT")));
		UserChooser userChooser = new UserChooser();
		// Sorted by last name descending the three users run Zielinska, Nowak, Kowalski, so one
		// row from index 1 is Nowak.
		List<Map<String, String>> page = userChooser.getDataChooserResult(1, 1, "lastName", "DESC",
				new HashMap<>(Map.of("GetDataChooserContentServlet_parameter_query", "")), new HashMap<>());
		assertEquals("Nowak", page.get(0).get("lastName"));
		assertEquals(3, userChooser.getDataChooserResultSize(Map.of(), Map.of()));
	}

	private static List<String> names(String chooser, String typed, Map<String, String> customKeys) {
		return call(chooser, typed, new HashMap<>(customKeys)).stream().map(record -> record.get("fullName")).toList();
	}

	/**
	 * executeClassMethod returns Object, hence the unchecked cast. The parameter types must match
	 * getDataChooserResult exactly, with int.class for the two primitive arguments.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> call(String chooser, String typed, Map<String, String> customKeys) {
		return (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(chooser, "getDataChooserResult",
				new Object[] { 0, 20, "", "ASC", new HashMap<>(Map.of("GetDataChooserContentServlet_parameter_query", typed)), customKeys },
				new Class<?>[] { int.class, int.class, String.class, String.class, Map.class, Map.class });
	}

	private static List<User> users(String names) {
		return List.of(names.split(",")).stream().map(USERS::get).toList();
	}

	private static User user(String userName, String firstName, String lastName) {
		User user = new User();
		user.setUserName(userName);
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setNumber("no-" + userName);
		return user;
	}

	private static Role role(Long id, String packageId, String processDefId, String roleId) {
		Role role = new Role(packageId, processDefId, roleId);
		role.setId(id);
		return role;
	}

	/**
	 * Wraps a function as a dynamic proxy of the interface. Methods declared on Object, such as
	 * equals, hashCode and toString, are invoked on the function object itself. Every other method
	 * returns the function applied to the call's arguments, whatever the method.
	 */
	private static <T> T answering(Class<T> type, java.util.function.Function<Object[], Object> answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(answer, args) : answer.apply(args)));
	}
}
