/*
 * Boots the full web application context once and uploads a package with a leave process holding
 * the request's variables and a second process that runs PrzyjecieWnioskuWProcesie as a tool.
 * Setup writes two .docx templates into a temporary directory and registers them. In one
 * transaction it also ensures an admin user, saves the requester RUN, and ensures the Wnioski
 * urlopowe class, adding a RUN string index and a RUN action that copies osoba_wnioskujaca_login
 * into that index when process data changes. The first test calls GenerujMetryczke as a
 * VariablesSetter and finds its PDF by that index; the second checks where the tool fails. stop
 * removes what carries RUN, the recorded files, and the class only if this run made it.
 */
package com.valdador.util.extension.P9001.urlopy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.archive.ArchiveTestContext;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.WorkflowTestContext;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The leave request's documents: the setter that makes the request's PDF from the template
 * "wzorMetryczkiWUKoniecProcesu" into the class "Wnioski urlopowe" and attaches it to the process,
 * where the class's actions on changed process data run, and the tool that the engine runs when a
 * request is accepted.
 */
class LeaveRequestDocumentTest {

	/**
	 * "h7d" plus 12 hex digits of a random UUID; names the package, processes, user, index,
	 * action, template tag and temporary directory.
	 */
	private static final String RUN = "h7d" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	/**
	 * Looked up by name and possibly shared with other runs; classMade records whether this run
	 * created it.
	 */
	private static final String CLASS = "Wnioski urlopowe";
	/**
	 * Both are written and registered with the same text, so whichever one the setter uses gives
	 * the asserted page.
	 */
	private static final List<String> TEMPLATES = List.of("wzorMetryczkiWU", "wzorMetryczkiWUKoniecProcesu");

	private static XmlWebApplicationContext root;
	/**
	 * Ids of stored files made by the tests, deleted in stop.
	 */
	private static final List<Long> FILES = new ArrayList<>();
	private static boolean classMade;
	/**
	 * Set in the setup transaction after the index is added, and used to find the generated
	 * document.
	 */
	private static Long indexId;

	@BeforeAll
	static void start() throws Exception {
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		// Field declarations are built once from the request map and reused for both processes.
		String fields = WorkflowTestContext.fields(request());
		// The second process, RUN+"t", is built by toolProcess around PrzyjecieWnioskuWProcesie
		// with the names transaction, processId and activityId; starting it runs the tool.
		WorkflowTestContext.upload(RUN + "_pkg", "<WorkflowProcess Id='" + RUN + "' Name='urlop'><DataFields>" + fields + "</DataFields><Activities>"
				+ "<Activity Id='wniosek' Name='wniosek'><Implementation><No/></Implementation></Activity></Activities></WorkflowProcess>",
				WorkflowTestContext.toolProcess(RUN + "t", fields, PrzyjecieWnioskuWProcesie.class.getName(), "transaction", "processId", "activityId"));

		Path template = Files.createTempDirectory(RUN);
		for (String name : TEMPLATES) {
			try (XWPFDocument docx = new XWPFDocument(); FileOutputStream out = new FileOutputStream(template.resolve(name + ".docx").toFile())) {
				// biezacy_rok is not a process variable; the first test expects the current year
				// here, yet not in the setter's result.
				docx.createParagraph().createRun().setText("Wniosek @osoba_wnioskujaca_login@: @rodzaj_urlopu@, @ilosc_dni_urlopu@ dni, rok @biezacy_rok@");
				docx.write(out);
			}
		}
		transaction().executeWithoutResult(status -> {
			UserDao users = root.getBean(UserDao.class);
			// admin is created only when missing and is left in place by stop.
			if (users.findOneByProperty("userName", "admin") == null) {
				users.save(new User("admin", "admin"));
			}
			User requester = new User(RUN, "secret");
			requester.setNumber("80010112345");
			users.save(requester);
			for (String name : TEMPLATES) {
				// A template already registered under this name is kept, so its row has no RUN
				// tag, stop leaves it, and a lookup by name finds its path, not the file just
				// written.
				if (ServiceFactory.getDocumentTemplateService().getByName(name) == null) {
					DocumentTemplateTable row = new DocumentTemplateTable();
					row.setTemplateName(name);
					row.setTemplatePath(template.resolve(name + ".docx").toString());
					// stop deletes template rows whose processId is RUN, so only rows made here
					// are removed.
					row.setProcessId(RUN);
					ServiceFactory.getDocumentTemplateService().addDocumentTemplate(row);
				}
			}
			if (ServiceFactory.getDocumentClassService().getDocumentClass(CLASS) == null) {
				classMade = true;
				try {
					Directory directory = ArchiveTestContext.directory(root, RUN);
					DocumentClass documentClass = new DocumentClass();
					documentClass.setName(CLASS);
					documentClass.setDirectory(directory);
					ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
				} catch (Exception e) {
					// executeWithoutResult takes a callback that cannot throw checked exceptions,
					// so those from the archive calls are wrapped.
					throw new IllegalStateException(e);
				}
			}
			Long classId = ServiceFactory.getDocumentClassService().getDocumentClass(CLASS).getId();
			// A new index named RUN is added each run, so a document whose index holds RUN can
			// only be this run's.
			DocumentClassIndex index = DocumentClassIndex.builder().name(RUN).type(IndexType.STRING).build();
			ServiceFactory.getDocumentClassService().addIndexToDocumentClass(classId, index);
			indexId = index.getId();
			DocumentClassAction action = new DocumentClassAction();
			action.setName(RUN);
			action.setEventType(DocumentEventTypes.CHANGE_PROCESS_DATA);
			action.setHandlerType(DocumentHandlerTypes.REWRITE_IDX_FROM_PROCESS_TO_DOC);
			// value2 pairs the index id with a process variable: with index id 57 it reads
			// "57=osoba_wnioskujaca_login", so a process-data change copies the requester's login
			// into that index.
			action.setValue2(index.getId() + "=osoba_wnioskujaca_login");
			ServiceFactory.getDocumentClassService().addActionToDocumentClass(classId, action);
		});
	}

	@AfterAll
	static void stop() {
		transaction().executeWithoutResult(status -> {
			var session = root.getBean(SessionFactory.class).getCurrentSession();
			session.createQuery("delete from DocumentTemplateTable where processId = :run").setParameter("run", RUN).executeUpdate();
			session.createQuery("delete from User where userName = :run").setParameter("run", RUN).executeUpdate();
			// Recorded files are deleted in the same transaction as the rows, before the action
			// and index are removed by their RUN name.
			FILES.forEach(root.getBean(FileService.class)::deleteFile);
			Long classId = ServiceFactory.getDocumentClassService().getDocumentClass(CLASS).getId();
			ServiceFactory.getDocumentClassService().removeActionFromDocumentClass(classId, RUN);
			ServiceFactory.getDocumentClassService().removeIndexFromDocumentClass(classId, RUN);
			if (classMade) {
				ServiceFactory.getDocumentClassService().deleteDocumentClass(CLASS);
			}
		});
		root.close();
	}

	/**
	 * A new template over the context's transaction manager on each call.
	 */
	private static TransactionTemplate transaction() {
		return new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
	}

	/**
	 * Starts a process of the RUN package with RUN as creator; processDefId selects the leave
	 * process or the tool process.
	 */
	private static String startProcess(String processDefId, Map<String, Object> variables) {
		ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
		definition.setPackageId(RUN + "_pkg");
		definition.setProcessDefId(processDefId);
		definition.setCreator(RUN);
		definition.setVariables(variables);
		return ServiceFactory.getProcessService().createProcess(definition);
	}

	private static Map<String, Object> request() {
		// ilosc_dni_urlopu is a double, so the page shows 3.0; each call returns a new mutable
		// map.
		return new HashMap<>(Map.of("rodzaj_urlopu", "wypoczynkowy", "osoba_wnioskujaca_login", RUN, "ilosc_dni_urlopu", 3.0,
				"data_rozpoczecia_urlopu", "2026-11-09", "data_zakonczenia_urlopu", "2026-11-11"));
	}

	@Test
	void theSetterAttachesTheRequestsPdfFilledWithTheProcessVariables() throws Exception {
		String processId = startProcess(RUN, request());
		// PlusClassLoader loads the setter by name, and the test uses it only through the
		// VariablesSetter interface.
		VariablesSetter setter = (VariablesSetter) new PlusClassLoader().forName("com.valdador.util.extension.P9001.urlopy.GenerujMetryczke")
				.getDeclaredConstructor().newInstance();
		Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
		// The leave process has one activity, wniosek, so the first opened activity is the one the
		// form names.
		String activityId = root.getBean("sharkActivityFinder", ActivityFinder.class).findOpenedActivities(processId).get(0).getActivityId();
		Map<String, Object> result = setter.set(new AcceptanceActivityForm(processId, activityId, RUN, context));

		// the class's action on changed process data wrote the requester into the document's index
		Long classId = ServiceFactory.getDocumentClassService().getDocumentClass(CLASS).getId();
		// Exactly one document of the class with RUN in the RUN index shows that the action copied
		// the login.
		List<WfDocument> documents = FinderFactory.getDocumentFinder().findByIndexes(classId, Map.of(indexId, RUN), null, 0, 10).getData();
		assertEquals(1, documents.size());
		// Recorded at once, so stop deletes the file even if a later assertion fails.
		FILES.add(documents.get(0).getFile().getId());
		// One activity-document link shows the PDF was attached to the process's activity.
		assertEquals(1, root.getBean(ActivityDocumentService.class).getActivityDocuments(FILES.get(0)).size());
		try (InputStream pdf = root.getBean(FileService.class).getFileInputStream(FILES.get(0))) {
			// Every placeholder is filled: RUN, wypoczynkowy, 3.0 and the current year from the
			// clock.
			assertEquals("Wniosek " + RUN + ": wypoczynkowy, 3.0 dni, rok " + Calendar.getInstance().get(Calendar.YEAR),
					new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1).trim());
		}
		// The year filled into the PDF and biezacy_dzien are not handed back as variables to set.
		assertTrue(!result.containsKey("biezacy_rok") && !result.containsKey("biezacy_dzien"));
	}

	@Test
	void theToolThatTheEngineRunsStopsAtTheHolidayBalancesOfTheAccountingDatabase() {
		// the balances come from the accounting system's SQL Server tables (WAPRO_DB_NAME, TOP 1), which this database lacks
		Throwable failure = assertThrows(RuntimeException.class, () -> startProcess(RUN + "t", request()));
		// Unwraps to the innermost cause; its top stack frame must be in UserHolidayService, so
		// that class threw it itself rather than something it called.
		while (failure.getCause() != null) {
			failure = failure.getCause();
		}
		assertEquals(UserHolidayService.class.getName(), failure.getStackTrace()[0].getClassName());
	}
}
