package com.valdador.pwfl.servlet.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.valdador.pwfl.ClientUtilsController;
import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDaoImpl;
import com.valdador.pwfl.administration.substitution.SubstitutionFinderImpl;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.search.sql.SQLFinderImpl;
import com.valdador.pwfl.util.extension.agri.AgriTools;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The invoice flow's controllers as the dispatcher serves them: a user's name for the form scripts (007_com), and
 * whether the current user stands in for a user of the form's table (008_com), over substitutions stored here; and the
 * acceptor of an Agri cost centre (008_com), its owner; the invoice form's validator of required variables (007_com).
 */
class InvoiceControllersTest {

	private static AnnotationConfigApplicationContext context;
	private static MockMvc mvc;
	private static User substituted;
	private static User substitute;

	static class Users {
		@Bean
		UserFinder userFinder(SessionFactory sessionFactory) {
			return (UserFinder) Proxy.newProxyInstance(UserFinder.class.getClassLoader(), new Class<?>[] { UserFinder.class },
					(proxy, method, args) -> method.getName().equals("findByUserName")
							? AdministrationTestContext.transaction(context).execute(status -> sessionFactory.getCurrentSession()
									.createQuery("from User where userName = :name").setParameter("name", args[0]).uniqueResult())
							: method.invoke(UserFinder.class, args));
		}
	}

	@BeforeAll
	static void start() {
		context = AdministrationTestContext.start(SubstitutionDaoImpl.class, SubstitutionFinderImpl.class, Users.class, SQLFinderImpl.class,
				ClientUtilsController.class, DelegationsController.class);
		substituted = AdministrationTestContext.user(context);
		substitute = AdministrationTestContext.user(context);
		AdministrationTestContext.transaction(context).executeWithoutResult(status -> {
			User user = context.getBean(SessionFactory.class).getCurrentSession().get(User.class, substituted.getObjectId());
			user.setFirstName("Anna");
			user.setLastName("Nowak");
			user.setNumber("h26-" + user.getObjectId());
			Substitution substitution = new Substitution();
			substitution.setSubstituted(substituted);
			substitution.setSubstitute(substitute);
			substitution.setStartDate(new LocalDateTime());
			context.getBean(SessionFactory.class).getCurrentSession().save(substitution);
		});
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		jdbc.update("delete from pm_cust_mpk where nr_mpk like 'h26-%'");
		jdbc.update("insert into pm_cust_mpk (nr_mpk, nazwa, wlasciciel_id) values ('h26-M1', 'biuro', ?)", "h26-" + substituted.getObjectId());
		mvc = MockMvcBuilders.standaloneSetup(context.getBean(ClientUtilsController.class), context.getBean(DelegationsController.class)).build();
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	private static String body(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString();
	}

	@Test
	void givesTheUsersNameLastNameFirstAndNothingForAnUnknownLogin() throws Exception {
		assertEquals("{\"inversedUserRealName\":\"Nowak Anna\"}", body(get("/clientUtils/getInversedUserRealName").param("login", substituted.getUserName())));
		assertEquals("{}", body(get("/clientUtils/getInversedUserRealName").param("login", "h26-nobody")));
	}

	@Test
	void tellsWhetherTheCurrentUserStandsInForTheTablesUser() throws Exception {
		assertEquals("true", body(get("/custom/delegations/CheckDelegations").param("userFromTable", substituted.getUserName())
				.param("currentUser", substitute.getUserName())));
		assertEquals("false", body(get("/custom/delegations/CheckDelegations").param("userFromTable", substitute.getUserName())
				.param("currentUser", substituted.getUserName())));
	}

	@Test
	void theAcceptorOfACostCentreIsItsOwnerAndNoneIsAnError() throws Exception {
		assertEquals("animex/" + substituted.getUserName().toLowerCase(),
				AgriTools.wybierzAkceptujacegoOdTypuDekretacji(AgriTools.MPK, "h26-M1", null, null, false, "", "p1"));
		assertThrows(Exception.class, () -> AgriTools.wybierzAkceptujacegoOdTypuDekretacji(AgriTools.MPK, "h26-M9", null, null, false, "", "p1"));
	}

	@Test
	void theInvoiceFormRequiresItsListedVariablesAndNonZeroAmounts() throws Exception {
		CustomValdadorFormValidator validator = (CustomValdadorFormValidator) new PlusClassLoader()
				.forName("com.talrarex.util.extension.procesfaktur.validators.FormVariablesValidator").getDeclaredConstructor().newInstance();
		ValidationErrors errors = new ValidationErrors();
		validator.validate(new CustomActivityForm("p1", "proces_faktur", "a1", "weryfikacja", "zatwierdz", "jan",
				Map.of("nr_faktury", "FV/1", "kwota_brutto", "0.00", "opis", " ")), errors, new CustomParameter("[nr_faktury#kwota_brutto#opis]", ""));
		assertEquals(List.of("kwota_brutto", "opis"), errors.getFieldErrors().stream().map(ValidationErrors.FieldError::getFieldId).toList());
	}
}
