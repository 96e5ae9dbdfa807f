/*
 * Tests how an audit entry's name is built in German. The context holds static German messages, a
 * proxy ViewService, the message helper, the Shark transaction beans and the scanned cache and
 * detail-name packages. A name is the translated type, followed by ": " and a suffix taken from
 * the parameters when the type has one: the process name, the view's translation or raw id, or the
 * activity's name from a running Shark process. Types without a message come back unchanged.
 */
package com.valdador.pwfl.audit.detailName;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.SharkTransactionConfig;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewService;

import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.StaticMessageSource;

/**
 * An audit entry's name in the request's language: its translated type, and for a created
 * process, a view or an activity, what it acted on.
 */
class AuditDetailNameServiceTest {

	private static AnnotationConfigApplicationContext context;

	@BeforeAll
	static void start() {
		// Messages exist only in German and only for three types; any other type is returned as
		// given.
		StaticMessageSource messages = new StaticMessageSource();
		messages.addMessage("AUDIT_CREATE_PROCESS", Locale.GERMAN, "Prozess angelegt");
		messages.addMessage("AUDIT_RUN_VIEW", Locale.GERMAN, "Ansicht geöffnet");
		messages.addMessage("AUDIT_ACCEPT_ACTIVITY", Locale.GERMAN, "Aufgabe angenommen");
		context = new AnnotationConfigApplicationContext();
		// Registered under "messageSource", the bean name a Spring context looks up for its
		// messages.
		context.registerBean("messageSource", StaticMessageSource.class, () -> messages);
		// The proxy answers getViewTranslation and gives hashCode and equals working answers;
		// every other method returns null.
		context.registerBean(ViewService.class, () -> (ViewService) Proxy.newProxyInstance(
				AuditDetailNameServiceTest.class.getClassLoader(), new Class<?>[] {ViewService.class},
				(proxy, method, args) -> switch (method.getName()) {
					// Only view 5 in German has a translation; the locale is compared by identity
					// with the Locale.GERMAN constant.
					case "getViewTranslation" -> (Long) args[0] == 5L && args[2] == Locale.GERMAN ? "Rechnungen" : null;
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					default -> null;
				}));
		context.register(MessageHelperBean.class, SpringContext.class, SharkTransactionConfig.class, TransactionWrapper.class);
		context.scan("com.valdador.pwfl.cache.guava", "com.valdador.pwfl.audit.detailName");
		context.refresh();
		// Set after refresh on this thread; the names read it when they are built.
		LocaleContextHolder.setLocale(Locale.GERMAN);
	}

	@AfterAll
	static void stop() {
		// Reset so later tests on this thread do not inherit German.
		LocaleContextHolder.resetLocaleContext();
		context.close();
	}

	/**
	 * Wraps the type and params in an AuditDtoCore and asks the service for its name.
	 */
	private static String name(String type, String params) {
		AuditDtoCore audit = new AuditDtoCore();
		audit.setAuditType(type);
		audit.setAuditParams(params);
		return context.getBean(AuditDetailNameService.class).getAuditDetailName(audit);
	}

	@Test
	void anAcceptedActivityIsNamedByItsDefinition() throws Exception {
		// A process id unique to each run.
		String process = "urlop" + UUID.randomUUID().toString().replace("-", "");
		Properties settings = new Properties();
		settings.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
		settings.setProperty("TransactionManagerClassName", DODSExtendedTransactionFactory.class.getName());
		// Shark must be configured before packages are uploaded or connections are made.
		Shark.configure(settings);
		// A package with one process, whose single activity "check" has the name the expected
		// suffix uses.
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='Urlop'><Activities>"
				+ "<Activity Id='check' Name='Antrag prüfen'><Implementation><No/></Implementation></Activity>"
				+ "</Activities></WorkflowProcess></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		SharkTransaction t = Shark.getInstance().createTransaction();
		SharkConnection connection = Shark.getInstance().getSharkConnection();
		connection.connect(t, "admin", "", "", "");
		WfProcess wfProcess = connection.createProcess(t, process + "_pkg", process);
		// Starting the process creates its first activity, which the iterator returns next.
		wfProcess.start(t);
		WfActivity activity = wfProcess.get_iterator_step(t).get_next_n_sequence(t, 1)[0];
		// Commit before the lookups so the process and activity are stored for the service to
		// read.
		t.commit();

		// With an ActivityId, the suffix is the name of that activity's definition.
		assertEquals("Aufgabe angenommen: Antrag prüfen", name("AUDIT_ACCEPT_ACTIVITY",
				"ActivityId=" + activity.key() + "@AUDIT_PARAM@ProcessId=" + wfProcess.key()));
		// Without an ActivityId, only the translated type remains.
		assertEquals("Aufgabe angenommen", name("AUDIT_ACCEPT_ACTIVITY", "processId=" + wfProcess.key()));
	}

	@Test
	void aViewIsNamedByItsTranslationOrItsId() {
		// A numeric id with a translation gives the translation, a non-numeric id is shown as
		// given, and no viewId gives no suffix.
		assertEquals("Ansicht geöffnet: Rechnungen", name("AUDIT_RUN_VIEW", "viewId=5"));
		assertEquals("Ansicht geöffnet: abc", name("AUDIT_RUN_VIEW", "viewId=abc"));
		assertEquals("Ansicht geöffnet", name("AUDIT_RUN_VIEW", "viewName=x"));
	}

	@Test
	void aCreatedProcessIsNamedAndOtherTypesAreOnlyTranslated() {
		// Parameters split at @AUDIT_PARAM@ and each at its first '=', so the name keeps " = 2";
		// the key is spelled procesName, and x=y plays no part.
		assertEquals("Prozess angelegt: Urlop = 2", name("AUDIT_CREATE_PROCESS", "x=y@AUDIT_PARAM@procesName=Urlop = 2"));
		assertEquals("NOT_A_TYPE", name("NOT_A_TYPE", null));
	}
}
