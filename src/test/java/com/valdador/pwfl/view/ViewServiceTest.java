/*
 * Tests ViewService and the advanced-search variable services as built by the nested Context
 * configuration. Setup saves one public view with an English name translation, inside a Hibernate
 * transaction. The view's name comes from a nanoTime-based prefix unique to the run. All tests
 * share the static view, so variables one test adds remain in the database for the others. Stop
 * only closes the context and removes no rows.
 */
package com.valdador.pwfl.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.configElements.UserSearchViewTranslation;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.dao.advanceSearchVariable.AdvanceSearchVariableDaoImpl;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.view.internal.ViewServiceImpl;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableQueryService;

import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The saved views with their translations, and their variables, through the services as the
 * component scan makes them.
 */
class ViewServiceTest {

	/**
	 * The configuration takes the data source and transactions from database-context.xml, imports
	 * the view service, the variable DAO and the message helper, and scans the variable service's
	 * package for the rest.
	 */
	@Configuration
	@EnableTransactionManagement
	@ImportResource("classpath:database-context.xml")
	@Import({ ViewServiceImpl.class, AdvanceSearchVariableDaoImpl.class, MessageHelperBean.class })
	@ComponentScan(basePackageClasses = AdvanceSearchVariableService.class)
	static class Context {
		// An empty StaticMessageSource, so no message lookup finds anything registered here.
		@org.springframework.context.annotation.Bean
		StaticMessageSource messageSource() {
			return new StaticMessageSource();
		}
	}

	private static AnnotationConfigApplicationContext context;
	private static final String RUN = "i6v_" + System.nanoTime();
	private static UserSearchViewTable view;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(Context.class);
		// The translation is saved in the same transaction and points at the view entity saved
		// just before it.
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			view = UserSearchViewTable.builder().viewName(RUN).viewDescr("opis").userName(RUN + "_owner")
					.accessLevel(ViewAccessLevel.PUBLIC).showSearchResultOnResult("true").build();
			session.save(view);
			session.save(UserSearchViewTranslation.builder().translatedEntity(view).locale("en").value("Holidays")
					.translatedFieldType(TranslatedFieldType.NAME).build());
		});
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void aViewIsNamedInTheLanguageAskedAndListedForItsOwner() throws Exception {
		ViewService views = context.getBean(ViewService.class);
		// Locale.UK resolves to the translation stored for "en"; Polish has no translation and
		// falls back to the view's own name.
		assertEquals("Holidays", views.getViewTranslation(view.getId(), TranslatedFieldType.NAME, Locale.UK));
		assertEquals(RUN, views.getViewTranslation(view.getId(), TranslatedFieldType.NAME, new Locale("pl")));
		// The description has no translation at all, so English falls back to the stored "opis".
		assertEquals("opis", views.getViewTranslation(view.getId(), TranslatedFieldType.DESCRIPTION, Locale.ENGLISH));
		assertTrue(views.getView(view.getId()).isShowSearchResultOnResults());
		assertThrows(ViewDoesNotExistException.class, () -> views.getUserSearchView("-1"));
		// The owner name is unique to this run, so exactly this one view belongs to it.
		assertEquals(1, views.getMyViewsForUser(RUN + "_owner").size());
		// The public view appears under the PUBLIC fetch type and not under PRIVATE.
		assertTrue(views.getViews(ViewFetchType.PUBLIC).stream().anyMatch(v -> v.getId().equals(view.getId())));
		assertFalse(views.getViews(ViewFetchType.PRIVATE).stream().anyMatch(v -> v.getId().equals(view.getId())));
	}

	@Test
	void aViewsVariablesAreAddedChangedAndTheExtraColumnsKeptApart() {
		AdvanceSearchVariableService variables = context.getBean(AdvanceSearchVariableService.class);
		// The variable named "procDefId" holds the process definition id that
		// getProcessDefinitionIdForView reads back below.
		AdvanceVariableForm procDef = new AdvanceVariableForm(new AdvanceSearchVariableTable(null, "procDefId", "pkg#1#proc", null, null, "1", "on", null));
		Long id = variables.addAdvanceSearchVariableForViewId(procDef, view.getId());
		// The "documents" column is added through the extra-variable method and is expected to
		// stay out of the ordinary variable list.
		variables.addExtraSearchVariableForViewId(new AdvanceVariableForm(new AdvanceSearchVariableTable(null, "documents", "", null, null, "2", "on", null)), view.getId());

		assertEquals("pkg#1#proc", variables.getProcessDefinitionIdForView(view.getId()));
		// Joining the names proves the list holds procDefId alone, without the extra column.
		assertEquals("procDefId", variables.getAdvanceSearchVariablesForView(view.getId()).stream()
				.map(AdvanceSearchVariableTable::getName).collect(Collectors.joining(",")));

		// The search mode is changed on the same form, written back under the id that the add call
		// returned, then found again by view and name.
		procDef.setSearchMode("RANGE");
		variables.updateAdvanceSearchVariable(id, procDef);
		assertEquals("RANGE", variables.findAdvanceSearchVariableForView(view.getId(), "procDefId").get().getSearchMode().name());
		// Deleting the nonexistent id -1 raises ServiceException.
		assertThrows(ServiceException.class, () -> variables.deleteAdvanceSearchVariable(-1L));
	}

	@Test
	void aViewsVariableIsReadByItsIdOrRefused() {
		// A second view with its own owner keeps this test's variable apart from those the other
		// test adds to the shared view.
		UserSearchViewTable other = UserSearchViewTable.builder().viewName(RUN + "_q").userName(RUN + "_other").accessLevel(ViewAccessLevel.PUBLIC).build();
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.save(other);
		});
		context.getBean(AdvanceSearchVariableService.class).addAdvanceSearchVariableForViewId(
				new AdvanceVariableForm(new AdvanceSearchVariableTable(null, "amount", "5", null, null, "1", "on", null)), other.getId());
		AdvanceSearchVariableQueryService query = context.getBean(AdvanceSearchVariableQueryService.class);
		// With the empty message source, the translated name equals the variable name.
		assertEquals("amount", query.findAdvanceSearchVariableForView(other.getId(), "amount").getTranslatedName());
		// The view id comes back as a string, so it is compared with the string form of the long
		// id.
		assertEquals(String.valueOf(other.getId()), query.findAdvanceSearchVariableForView(other.getId(), "amount").getViewId());
		// Unlike the Optional lookup on the other service, this query service throws
		// ServiceException for an unknown name.
		assertThrows(ServiceException.class, () -> query.findAdvanceSearchVariableForView(other.getId(), "missing"));
	}
}
