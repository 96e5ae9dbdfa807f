/*
 * Runs each audit formatter on hand-built parameter maps and checks the rows it returns, all under
 * a German locale. The @BeforeAll method builds one Spring context for the whole class, then sets
 * the thread's locale. That context holds a static message source with German texts, a
 * DocumentClassService proxy, a UserFinder proxy, MessageHelperBean and SpringContext, which are
 * the beans and messages the assertions rely on. params turns alternating keys and values into the
 * map each formatter takes. The delegation test also configures the workflow engine, uploads a
 * one-process package and points I18Nxpdl at a bundle in a temporary directory.
 */
package com.valdador.pwfl.audit.formatter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.StaticMessageSource;

/**
 * Each audit formatter on the parameters of its entry, in German, with the messages and custom
 * names that the test gives.
 */
class FormatterTest {

	/**
	 * Shared by every test; it is created once in start and closed in stop.
	 */
	private static AnnotationConfigApplicationContext context;

	@BeforeAll
	static void start() {
		// The DocumentClassService proxy returns this class for id 5 only, so formatters given
		// docclassId 5 can show its name, while the protection test, with id 6, expects the raw
		// id.
		DocumentClass invoices = new DocumentClass();
		invoices.setName("Faktura");
		// The keys added here are the only German messages this source holds.
		StaticMessageSource messages = new StaticMessageSource();
		messages.addMessage("Tak", Locale.GERMAN, "Ja");
		messages.addMessage("Nie", Locale.GERMAN, "Nein");
		messages.addMessage("AUDIT_PARAM_DOCCLASSEXPIRETION", Locale.GERMAN, "Tage");
		messages.addMessage("AUDIT_PARAM_DOCCLASSEXPIRETION3", Locale.GERMAN, "Zeitraum");
		messages.addMessage("list", Locale.GERMAN, "Liste");
		messages.addMessage("Wszystkie", Locale.GERMAN, "Alle");
		context = new AnnotationConfigApplicationContext();
		// The bean is named messageSource so that the context takes it as its MessageSource
		// instead of creating an empty delegating one.
		context.registerBean("messageSource", StaticMessageSource.class, () -> messages);
		// The JDK dynamic proxy answers each interface call by method name. get with the Long 5
		// returns the invoice class, and any other id returns null. hashCode and equals use
		// identity, so the context can store and compare the bean. Any other method returns its
		// own name, which suits only methods that return a String or an Object.
		context.registerBean(DocumentClassService.class, () -> (DocumentClassService) Proxy.newProxyInstance(
				FormatterTest.class.getClassLoader(), new Class<?>[] {DocumentClassService.class},
				(proxy, method, args) -> switch (method.getName()) {
					// The cast requires the first argument of get to be a Long.
					case "get" -> (Long) args[0] == 5L ? invoices : null;
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					default -> method.getName();
				}));
		// Each UserFinder call other than hashCode, equals and toString returns null, so no user
		// is found; the tests expect given ids such as jk and nobody to be shown as they stand.
		context.registerBean(UserFinder.class, () -> (UserFinder) Proxy.newProxyInstance(
				FormatterTest.class.getClassLoader(), new Class<?>[] {UserFinder.class},
				(proxy, method, args) -> switch (method.getName()) {
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					case "toString" -> "no users";
					default -> null;
				}));
		// These are registered as annotated classes, so the context builds and wires them on
		// refresh.
		context.register(MessageHelperBean.class, SpringContext.class);
		// refresh creates the registered singletons, so it has to come after every register call.
		context.refresh();
		// LocaleContextHolder keeps the locale per thread, so the German expectations hold only
		// for tests that run on the thread that ran start.
		LocaleContextHolder.setLocale(Locale.GERMAN);
	}

	@AfterAll
	static void stop() {
		// Clears the thread's locale so that later test classes on the same thread do not inherit
		// German.
		LocaleContextHolder.resetLocaleContext();
		context.close();
	}

	/**
	 * Pairs up the arguments as key, value, key, value; params("a", "1", "b", "2") gives {a=1,
	 * b=2}. An odd count throws ArrayIndexOutOfBoundsException at the last key, and a repeated key
	 * keeps its last value.
	 */
	private static HashMap<String, String> params(String... keysAndValues) {
		HashMap<String, String> params = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	@Test
	void delegationNamesItsProcessAndParticipant(@TempDir Path bundles) throws Exception {
		// The random suffix gives each run a process and package id of its own.
		String process = "delegacja" + UUID.randomUUID().toString().replace("-", "");
		Properties settings = new Properties();
		settings.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
		// Configures the engine with an administrator name, then uploads an XPDL package whose
		// single process has the display name Urlop and synchronizes the engine's packages, so the
		// formatter can find the process by its id.
		Shark.configure(settings);
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='Urlop'/></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		// The bundle key is the package id, then participant, then the participant id; the test
		// expects szef to come out as Chef through it.
		Files.writeString(bundles.resolve("xpdl_de.properties"), process + "_pkg.participant.szef=Chef\n");
		I18Nxpdl.initialize(bundles.toString());
		// With the full parameter set the rows come under upper-case keys, with the process and
		// participant given by name and usernameId shown as it stands.
		Map<String, String> rows = new AddOrDeleteDelegationFormatter().format(params("userDelegationId", "4", "processName", process,
				"participantName", "szef", "usernameId", "jk", "delegatedUserName", "ab", "startDate", "2026-01-01"));
		assertEquals("Urlop", rows.get("PROCESS_NAME"));
		assertEquals("Chef", rows.get("PARTICIPANT_NAME"));
		assertEquals("jk", rows.get("USER_NAME"));
		// A process name of * is shown as the German text of the Wszystkie key, Alle.
		assertEquals("Alle", new AddOrDeleteDelegationFormatter().format(params("userDelegationId", "4", "processName", "*",
				"participantName", "szef")).get("PROCESS_NAME"));
		// Without userDelegationId, the formatter is expected to return a map equal to its input.
		assertEquals(Map.of("processName", process), new AddOrDeleteDelegationFormatter().format(params("processName", process)));
	}

	@Test
	void addUserTranslatesPositionsAndFlag() {
		// Only the first entry of the positions string is expected to be translated: "Kierownik,
		// Kierownik,Faktura" becomes "Leiter, Kierownik,Faktura".
		Map<String, String> rows = new AddUserFormatter().format(params("userId", "jk", "userPositionsName",
				"Kierownik, Kierownik,Faktura", "selfPasswordAssign", "true"));
		assertEquals("jk", rows.get("USERNAME"));
		assertEquals("Leiter, Kierownik,Faktura", rows.get("USERPOSITIONSNAME"));
		// true is shown as the German text of the Tak key, Ja.
		assertEquals("Ja", rows.get("SELFPASSWORDASSIGN"));
		// With only userId given, the formatter is expected to return an empty map.
		assertTrue(new AddUserFormatter().format(params("userId", "jk")).isEmpty());
	}

	@Test
	void positionsAndOrgUnitsShowChanges() {
		// A value with a semicolon is an old;new pair shown as old > new with both sides
		// translated, as in "Kierownik;Faktura" becoming "Leiter > Rechnung". In a comma list an
		// unknown entry such as x stays as it is.
		Map<String, String> added = new AddPositionFormatter().format(params("positionName", "Kierownik",
				"positionHigherPositionName", "Kierownik;Faktura", "positionRolesName", "Faktura, x"));
		assertEquals("Leiter", added.get("POSITION_NAME"));
		assertEquals("Leiter > Rechnung", added.get("POSITIONHIGHERPOSITIONNAME"));
		assertEquals("Rechnung, x", added.get("POSITIONROLESNAME"));
		assertEquals("a > Leiter", new ChangePositionFormatter().format(
				params("positionOrganizationalUnit", "a;Kierownik")).get("POSITIONORGANIZATIONALUNIT"));
		// The director comes under ORGUNITDIRECTORNAME, not under the upper-cased parameter key.
		Map<String, String> unit = new ChangeOrgUnitFormatter().format(params("orgUnitId", "3", "orgUnitDirector", "Kierownik"));
		assertEquals("3", unit.get("ORGUNITID"));
		assertEquals("Leiter", unit.get("ORGUNITDIRECTORNAME"));
	}

	@Test
	void linkTranslatesNameAndDescription() {
		// The name is expected to be translated, and the description to be kept under LINKDESCR.
		Map<String, String> rows = new BaseLinkFormatter().format(params("linkId", "1", "linkName", "Faktura", "linkDescr", "d"));
		assertEquals("Rechnung", rows.get("LINK_NAME"));
		assertEquals("d", rows.get("LINKDESCR"));
	}

	@Test
	void documentClassEntries() {
		// maxFileSize 0 is expected to be shown empty, and cipherAlgorithm also comes back empty
		// in this entry, where docclassEncoding is false. docclassName, cipherAlgorithm and
		// docclassEncoding keep their own casing as row keys.
		Map<String, String> added = new AddDocClassFormatter().format(params("docclassName", "Faktura",
				"maxFileSize", "0", "expireDocumentType", "dayCnt", "docclassEncoding", "false", "cipherAlgorithm", "AES", "keyLenght", "128"));
		assertEquals("Rechnung", added.get("docclassName"));
		assertEquals("", added.get("MAXFILESIZE"));
		assertEquals("", added.get("cipherAlgorithm"));
		assertEquals("Nein", added.get("docclassEncoding"));
		// dayCnt;period becomes Tage > Zeitraum through the two AUDIT_PARAM_DOCCLASSEXPIRETION
		// keys, and false;true becomes Nein > Ja.
		Map<String, String> updated = new UpdateDocClassFormatter().format(params("docclassName", "Faktura",
				"expireDocumentType", "dayCnt;period", "docclassIndexing", "false;true"));
		assertEquals("Tage > Zeitraum", updated.get("EXPIREDOCUMENTTYPE"));
		assertEquals("Nein > Ja", updated.get("DOCCLASSINDEXING"));
		// With only the class name, the update formatter puts the name under DOC_CLASS_NAME.
		assertEquals("Rechnung", new UpdateDocClassFormatter().format(params("docclassName", "Faktura")).get("DOC_CLASS_NAME"));
	}

	@Test
	void associationsTranslateClassesAndIndexPairs() {
		// associatedIndexes holds pairs split by semicolons, with the two names of each pair split
		// by a comma; they are shown as a -> b and joined by "; ". displayedIndexes is a semicolon
		// list, also joined by "; ".
		Map<String, String> added = new AddDocumentClassAssociationFormatter().format(params("baseClass", "Faktura",
				"associatedClass", "b", "associatedIndexes", "Faktura,Kierownik;x,y", "displayedIndexes", "Faktura;z"));
		assertEquals("Rechnung -> Leiter; x -> y", added.get("ASSOCIATED_INDEXES"));
		assertEquals("Rechnung; z", added.get("DISPLAYED_INDEXES"));
		// This input, with no associatedClass and the unpaired index a, is expected to give an
		// empty map.
		assertTrue(new AddDocumentClassAssociationFormatter().format(params("baseClass", "Faktura",
				"associatedIndexes", "a", "displayedIndexes", "z")).isEmpty());
		// In the update entry, associatedClass is an old;new pair, while the current and old index
		// lists arrive as separate parameters.
		Map<String, String> updated = new UpdateDocumentClassAssociationFormatter().format(params("baseClass", "b",
				"associatedClass", "Faktura;Kierownik", "associatedIndexes", "a,b", "oldAssociatedIndexes", "c,Faktura",
				"displayedIndexes", "a", "oldDisplayedIndexes", "b"));
		assertEquals("Rechnung > Leiter", updated.get("ASSOCIATED_CLASS"));
		assertEquals("c -> Rechnung", updated.get("OLD_ASSOCIATED_INDEXES"));
		// The parameter key association_id, with its underscore, is shown as ASSOCIATION_ID.
		Map<String, String> deleted = new DeleteDocumentClassAssociationFormatter().format(params("association_id", "9", "baseClass", "Faktura"));
		assertEquals("9", deleted.get("ASSOCIATION_ID"));
		assertEquals("Rechnung", deleted.get("BASE_CLASS"));
	}

	@Test
	void indexAndProtectionNameTheClassOrItsId() {
		// docclassId 5 makes the proxy return the invoice class, so its name is shown. indexType
		// string;list becomes string > Liste, since only list has a message. indexValue a;b is
		// kept as one string.
		Map<String, String> index = new UpsertDocClassIndexFormatter().format(params("docclassId", "5",
				"indexName", "Kierownik", "indexType", "string;list", "indexValue", "a;b", "indexPattern", "p"));
		assertEquals("Rechnung", index.get("DOC_CLASS_NAME"));
		assertEquals("string > Liste", index.get("DOC_CLASS_INDEX_TYPE"));
		assertEquals("a;b", index.get("DOC_CLASS_INDEX_VALUES"));
		assertEquals("p", index.get("DOC_CLASS_INDEX_REGEX"));
		// No class exists for docclassId 6, so DOC_CLASS_ID carries the raw id; isGroup true and
		// rightLevel list go through the Tak and list messages.
		Map<String, String> protection = new UpsertDocClassProtectionFormatter().format(params("userName", "nobody",
				"isGroup", "true", "docclassId", "6", "rightLevel", "list"));
		assertEquals("nobody", protection.get("USER_NAME"));
		assertEquals("6", protection.get("DOC_CLASS_ID"));
		assertEquals("Ja", protection.get("IS_GROUP"));
		assertEquals("Liste", protection.get("RIGHT_LEVEL"));
		// A docclassId that is not a number is expected to give an empty map rather than an
		// exception.
		assertTrue(new UpsertDocClassIndexFormatter().format(params("docclassId", "x")).isEmpty());
	}
}
