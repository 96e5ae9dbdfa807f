/*
 * Starts the web application context once and saves two users with run-unique names. One test
 * covers operation panels and their elements and shows that a panel with an element becomes the
 * first menu tab. Another shows that a menu tab appears only with its right. Two tests save
 * reports through ReportSaver from a DynaActionForm that reportForm() builds as Struts would. The
 * last checks ActionVerifier on actions built by action() against a stored action. All rows use
 * RUN in their names or a random id, so runs sharing a database do not collide.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AddActionForm;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.menuitem.MenuTabCache;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.talrarex.util.reports.ReportSaver;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.view.ViewAccessLevel;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 019_talrarex: the main menu, as ShowMenuAction reads it from the cache of 020_talrarex, and the
 * operation panel whose elements decide its first tab; the saving of a report's form; the checks
 * of a document class action's definition.
 */
class MenuReportsAndActionsTest {

	private static XmlWebApplicationContext root;
	private static final String RUN = "menu" + System.nanoTime();

	@BeforeAll
	static void start() {
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		// Both users are saved in one Hibernate transaction before any test reads the menu.
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.save(new User(RUN + "_anna"));
			session.save(new User(RUN + "_bob"));
		});
	}

	@AfterAll
	static void stop() {
		root.close();
	}

	/**
	 * Reads the menu from the cache, skipping null entries and keeping link order.
	 */
	private static List<String> links(String userName) {
		return MenuTabCache.get(userName).stream().filter(Objects::nonNull).map(MenuData::getLink).collect(Collectors.toList());
	}

	@Test
	void aPanelWithAnElementGivesTheFirstTabAndItsElementsShowTheirViews() {
		String anna = RUN + "_anna";
		// The user has no panel yet, so none is found.
		assertNull(OperationPanelMethods.getFirstOperationPanelForUser(anna));
		Long panelId = OperationPanelMethods.addOperationPanel("Panel", "mine", anna);
		UserSearchViewTable view = UserSearchViewTable.builder().viewName(RUN + "_view").userName(anna)
				.accessLevel(ViewAccessLevel.PRIVATE).source("advanceSearch").build();
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.save(view);
		});
		// A panel without elements adds no panel link to the menu, and this call also fills the
		// cache for the user.
		assertFalse(links(anna).contains("/ShowOperationPanelElementsView.do"));

		// A view element takes the view's id as its value and is given order 2.
		Long elementId = OperationPanelMethods.addOperationPanelParameters(panelId, "My tasks", "view",
				String.valueOf(view.getId()), "on", 2);
		// The link element has order 1, so it is listed before the view element.
		OperationPanelMethods.addOperationPanelParameters(panelId, "Other", "link", "/somewhere", null, 1);
		OperationPanelParametersTable element = OperationPanelMethods.getOperationPanelParameters(elementId);
		element.setName("Tasks");
		// The element is renamed through a full change of the row read back.
		OperationPanelMethods.changeOperationPanelParameters(element);
		OperationPanelTable panel = OperationPanelMethods.getFirstOperationPanelForUser(anna);
		panel.setName("Renamed");
		OperationPanelMethods.changeOperationPanel(panel);

		assertEquals(panelId, panel.getId());
		assertEquals("Renamed", OperationPanelMethods.getFirstOperationPanelForUser(anna).getName());
		List<OperationPanelView> elements = OperationPanelView.GetAllOperationPanelView(null, panelId.toString());
		// Elements come in their order numbers: 1 for "Other", then 2 for the renamed "Tasks".
		assertEquals(List.of("Other", "Tasks"), elements.stream().map(OperationPanelView::getName).collect(Collectors.toList()));
		// A link element reports its URL, and a view element reports the name of the view behind
		// its id.
		assertEquals(List.of("/somewhere", RUN + "_view"),
				elements.stream().map(OperationPanelView::getElementViewName).collect(Collectors.toList()));
		// A panel id with no elements gives an empty list rather than an error.
		assertTrue(OperationPanelView.GetAllOperationPanelView(null, "none").isEmpty());

		// The menu was cached before the panel had elements, so without clearing it the old tab
		// list would come back.
		MenuTabCache.clear(anna);
		List<String> links = links(anna);
		// The panel page now opens the menu as the first tab.
		assertEquals("/ShowOperationPanelElementsView.do", links.get(0));
		assertTrue(links.contains("/ShowUserViews.do"));
	}

	@Test
	void aTabNeedsItsRightAndANewRightShowsItAtOnce() {
		String bob = RUN + "_bob";
		List<String> before = links(bob);
		assertFalse(before.contains("/Admin.do"));
		assertFalse(before.contains("/Plugins.do"));

		// No cache is cleared after the right is added, so the next menu read must already show
		// the new tab.
		Authorization.addRight("System.Admin", bob, false);

		List<String> after = links(bob);
		assertTrue(after.contains("/Admin.do"));
		assertFalse(after.contains("/Plugins.do"));
		// The admin user sees all three tabs.
		assertTrue(links("admin").containsAll(List.of("/Admin.do", "/ShowReports.do", "/Plugins.do")));
	}

	/**
	 * Builds the report form as a Struts form bean would be configured: text properties plus an
	 * array of variable forms.
	 */
	private static DynaActionForm reportForm(Long reportId, String type) throws Exception {
		FormBeanConfig config = new FormBeanConfig();
		config.setName("reportForm");
		config.setType(DynaActionForm.class.getName());
		for (String name : List.of("reportId", "reportName", "reportDescr", "showFormOnResult", "canFilterResult", "reportType", "sqlQuery")) {
			config.addFormPropertyConfig(new FormPropertyConfig(name, "java.lang.String", null));
		}
		config.addFormPropertyConfig(new FormPropertyConfig("variable", ReportVariableForm.class.getName() + "[]", null));
		// The null servlet is cast so that the ActionServlet overload of createActionForm is
		// chosen.
		DynaActionForm form = (DynaActionForm) config.createActionForm((org.apache.struts.action.ActionServlet) null);
		form.set("reportId", String.valueOf(reportId));
		form.set("reportName", RUN + " renamed");
		form.set("showFormOnResult", "on");
		// "yes" is stored as "off", while "on" on the field above stays "on".
		form.set("canFilterResult", "yes");
		form.set("reportType", type);
		return form;
	}

	@Test
	void anSqlReportKeepsItsQueryInItsViewAndTakesItsColumnsAsVariables() throws Exception {
		UserSearchViewTable view = UserSearchViewTable.builder().viewName(RUN + "_sqlview").userName(RUN)
				.accessLevel(ViewAccessLevel.PRIVATE).source("advanceSearch").build();
		ReportsTable report = new ReportsTable(null, RUN + " report", "", ReportsTable.REPORT_ACCESS_PRIVATE, RUN, "off", "off");
		// The view is saved first, so its generated id exists before the report links to it.
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.save(view);
			report.setViewId(view.getId());
			report.setReportType(ReportsTable.REPORT_TYPE_SQL);
			session.save(report);
		});
		DynaActionForm form = reportForm(report.getId(), ReportsTable.REPORT_TYPE_SQL);
		// The query names two columns, amount and label.
		form.set("sqlQuery", "select 1 as amount, 'x' as label");

		new ReportSaver(form).save();

		// Saving fills the form's variable property with the query's columns, in order.
		ReportVariableForm[] variables = (ReportVariableForm[]) form.get("variable");
		assertEquals(List.of("amount", "label"), Arrays.stream(variables).map(ReportVariableForm::getName).collect(Collectors.toList()));
		ReportsTable stored = TransactionWrapper.get().doInHibernateTransaction(session -> session.get(ReportsTable.class, report.getId()));
		assertEquals(RUN + " renamed", stored.getReportName());
		assertEquals("on", stored.getShowFormOnResult());
		assertEquals("off", stored.getCanFilterResult());
		UserSearchViewTable storedView = TransactionWrapper.get().doInHibernateTransaction(session -> session.get(UserSearchViewTable.class, view.getId()));
		// The query text is kept in the linked view's values.
		assertEquals("select 1 as amount, 'x' as label", storedView.getValues());
		assertEquals(RUN + " renamed", storedView.getViewName());

		// No report has id -1, so building the saver fails.
		assertThrows(Exception.class, () -> new ReportSaver(reportForm(-1L, ReportsTable.REPORT_TYPE_SQL)));
	}

	@Test
	void aViewReportStoresTheFormsVariablesOverItsOwn() throws Exception {
		ReportsTable report = new ReportsTable(null, RUN + " view report", "", ReportsTable.REPORT_ACCESS_PRIVATE, RUN, "off", "off");
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			report.setReportType(ReportsTable.REPORT_TYPE_VIEW);
			session.save(report);
		});
		DBManagement dbm = new DBManagement();
		ReportVariableForm first = new ReportVariableForm();
		first.setName("procname");
		first.setActive("on");
		// A variable is stored first, so the save below must update it rather than add another.
		dbm.updateReportVariable(new com.talrarex.database.ReportVariableTable(first, report.getId().toString()));
		Long storedId = dbm.GetAllVariableInReport(report.getId().toString()).get(0).getId();

		DynaActionForm form = reportForm(report.getId(), ReportsTable.REPORT_TYPE_VIEW);
		ReportVariableForm changed = new ReportVariableForm();
		changed.setName("procname");
		changed.setViewname("Process");
		changed.setActive("off");
		// The form carries one variable with the same name but new settings.
		form.set("variable", new ReportVariableForm[] {changed});
		new ReportSaver(form).save();

		List<com.talrarex.database.ReportVariableTable> variables = TransactionWrapper.get().doInHibernateTransaction(session -> session
				.createQuery("from ReportVariableTable where reportid = :report", com.talrarex.database.ReportVariableTable.class)
				.setParameter("report", report.getId().toString()).list());
		assertEquals(1, variables.size());
		// The same row is kept, with the same id.
		assertEquals(storedId, variables.get(0).getId());
		assertEquals("Process", variables.get(0).getViewname());
		assertEquals("off", variables.get(0).getActive());
	}

	/**
	 * Builds an action form for the addDocument source that does not run for new versions.
	 */
	private static AddActionForm action(String docClassId, String name, String type, String value) {
		AddActionForm form = new AddActionForm();
		form.setDocclassId(docClassId);
		form.setActionName(name);
		form.setActionSource("addDocument");
		form.setActionType(type);
		form.setActionProcess(value);
		form.setInvokeForNewVersion("false");
		return form;
	}

	@Test
	void anActionNeedsANameAndAScriptAndMayNotRepeatAnotherOfItsClass() {
		// A random positive document class id, so only the action stored below shares the class.
		long docClassId = Math.abs(System.nanoTime() % 1_000_000_000L);
		// The stored action's name is "Start" and its definition is "pkg#proc".
		ActionTable stored = new ActionTable(docClassId, "Start", "addDocument", "startProcess", "pkg#proc", null);
		stored.setInvokeForNewVersion(false);
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.save(stored);
		});
		I18N i18n = new I18N();
		String dc = String.valueOf(docClassId);

		// A new action with a different name and definition passes.
		assertTrue(new ActionVerifier(action(dc, "Other", "startProcess", "pkg#other"), i18n, "", true).isSuccess());
		// Editing the stored action itself, with "Start" as its former name, is not treated as a
		// repeat of it.
		assertTrue(new ActionVerifier(action(dc, "start", "startProcess", "pkg#proc"), i18n, "Start", false).isSuccess());
		ActionVerifier unnamed = new ActionVerifier(action(dc, "", "startProcess", "pkg#other"), i18n, "", true);
		assertFalse(unnamed.isSuccess());
		assertEquals(i18n.getString("Podaj_nazwe_akcji"), unnamed.getErrorMessage());
		// A new action named "Start" fails because that name is taken.
		assertEquals(i18n.getString("Akcja_o_podanej_nazwie_istnieje_juz_w_klasie_dokumentow"),
				new ActionVerifier(action(dc, "Start", "startProcess", "pkg#other"), i18n, "", true).getErrorMessage());
		// A new action with another name but the stored definition fails.
		assertEquals(i18n.getString("Akcja_o_podanej_definicji_istnieje_juz_w_klasie_dokumentow"),
				new ActionVerifier(action(dc, "Again", "startProcess", "pkg#proc"), i18n, "", true).getErrorMessage());
		// A script action with no value fails.
		assertEquals(i18n.getString("Podaj_adres_url_skryptu"),
				new ActionVerifier(action(dc, "Script", "runScript", null), i18n, "", true).getErrorMessage());
		// A script class that cannot be found fails.
		assertEquals(i18n.getString("Podany_skrypt_nie_istnieje_w_systemie"),
				new ActionVerifier(action(dc, "Script", "runScript", "com.talrarex.NoSuchScript"), i18n, "", true).getErrorMessage());
	}
}
