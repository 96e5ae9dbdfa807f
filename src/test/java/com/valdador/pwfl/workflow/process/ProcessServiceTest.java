/*
 * Exercises the process, activity, document and function services of a full root context against
 * the workflow engine. Startup uploads one package with two process definitions and synchronizes
 * it. The first definition declares a title variable. The second has a single activity that
 * carries a validator list. Startup also saves the creator user. Each test then builds its own
 * processes, document classes and users through the helpers below. The random suffix is embedded
 * in every id, user name, class name and directory, so repeated runs against the same database are
 * unlikely to collide. The tests share only the context, the engine package and the creator user.
 */
package com.valdador.pwfl.workflow.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.archive.ArchiveTestContext;
import com.talrarex.util.documents.DocumentActions;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.DocumentUpload;
import com.talrarex.util.documents.DocumentUploadResult;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.AddFileResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.core.function.Function;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.workflow.process.scheduler.service.ProcessSyncIndexingService;
import com.valdador.pwfl.core.function.FunctionNotFoundException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.transfer.TransferActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.form.validator.error.ValidationException;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The process service of the program's root context creates and starts processes on the engine,
 * the document services store files in a document class and attach them to a process, and the
 * startup hook registers the workflow functions; an activity is accepted through its form validators.
 */
class ProcessServiceTest {

    /**
     * Twelve hex characters of a random UUID with its dashes stripped. PROCESS, USER and the class
     * and directory names built below all embed it.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private static final String PROCESS = "ps" + SUFFIX;
    private static final String USER = "ps-" + SUFFIX;

    /**
     * Opened once in start and closed in stop. Beans such as the document, file and indexing
     * services are read from it in each test.
     */
    private static XmlWebApplicationContext root;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        // PROCESS declares only a STRING data field named title, which the first test relies on to
        // refuse an undeclared variable. PROCESS + "v" has one activity whose VALIDATORS extended
        // attribute names the validator id noSuchValidator with the action accept; the accept test
        // expects that validator to fail.
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + PROCESS + "_pkg' Name='pkg'>"
                + "<WorkflowProcesses><WorkflowProcess Id='" + PROCESS + "' Name='Invoice'><DataFields>"
                + "<DataField Id='title' Name='title'><DataType><BasicType Type='STRING'/></DataType></DataField></DataFields>"
                + "<Activities><Activity Id='check' Name='Check'><Implementation><No/></Implementation></Activity></Activities>"
                + "</WorkflowProcess><WorkflowProcess Id='" + PROCESS + "v' Name='Validated'><Activities><Activity Id='check' Name='Check'>"
                + "<Implementation><No/></Implementation><ExtendedAttributes><ExtendedAttribute Name='VALIDATORS' "
                + "Value='[{&quot;id&quot;:&quot;noSuchValidator&quot;,&quot;action&quot;:&quot;accept&quot;}]'/></ExtendedAttributes>"
                + "</Activity></Activities></WorkflowProcess></WorkflowProcesses></Package>");
        // Synchronization comes right after the upload and before any test creates a process from
        // these definitions.
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        // Saves the creator named by every definition. The save runs inside a TransactionTemplate
        // so that it is committed before the first test runs.
        transaction().executeWithoutResult(status -> root.getBean(UserDao.class).save(new User(USER, "secret")));
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    /**
     * A new template over the context's transaction manager on each call. With
     * executeWithoutResult the lambda's work commits on normal return and is rolled back on a
     * runtime exception.
     */
    private static TransactionTemplate transaction() {
        return new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
    }

    /**
     * Targets the plain PROCESS definition, the one declaring title.
     */
    private static ProcessBuilderDefinition definition(Map<String, Object> variables) {
        return definition(PROCESS, variables);
    }

    /**
     * Every definition lives in this run's package and names USER as creator. The variables map is
     * passed through unchanged.
     */
    private static ProcessBuilderDefinition definition(String processDefId, Map<String, Object> variables) {
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId(PROCESS + "_pkg");
        definition.setProcessDefId(processDefId);
        definition.setCreator(USER);
        definition.setVariables(variables);
        return definition;
    }

    @Test
    void aProcessIsCreatedAndStartedWithItsVariablesAndAnUndeclaredVariableIsRefused() {
        ProcessService processes = ServiceFactory.getProcessService();
        // title is declared by PROCESS, so creation succeeds. The process is expected to be
        // RUNNING with the value in its context.
        String processId = processes.createProcess(definition(Map.of("title", "FV/1")));

        Process process = processes.getProcess(processId);
        assertEquals(ProcessState.RUNNING, process.getState());
        assertEquals("Invoice", process.getName());
        assertEquals("FV/1", processes.getProcessContext(processId).get("title"));

        // amount is not a data field of PROCESS, so creating with it must fail with a
        // ServiceException instead of silently dropping the value.
        assertThrows(ServiceException.class, () -> processes.createProcess(definition(Map.of("amount", 5))));
    }

    @Test
    void theProcessIndexerIndexesAProcessWithItsDetails() throws Exception {
        String processId = ServiceFactory.getProcessService().createProcess(definition(Map.of("title", "FV/2")));
        // Indexes the new process right away, so the following get finds its document.
        root.getBean(ProcessSyncIndexingService.class).index(processId, false, true);

        // The index name is derived from the process prefix, the package id and the definition id,
        // so each run reads an index of its own.
        String index = ElasticUtils.buildIndexName(IndexPrefix.PROCESS, PROCESS + "_pkg", PROCESS);
        // Fetches the stored document by process id as a plain map and takes its nested
        // processDetails object, whose processId and state are compared.
        Map<?, ?> details = (Map<?, ?>) root.getBean(ElasticsearchClient.class).get(g -> g.index(index).id(processId), Map.class)
                .source().get("processDetails");
        assertEquals(processId, details.get("processId"));
        assertEquals("RUNNING", details.get("state"));
    }

    @Test
    void anActivityIsAcceptedAndAValidatorThatFailsStopsTheAcceptance() {
        ActivityService activities = ServiceFactory.getActivityService();
        String processId = ServiceFactory.getProcessService().createProcess(definition(Map.of()));
        // The definition has a single activity with no implementation, so the first opened
        // activity is the one to accept.
        String activityId = root.getBean("sharkActivityFinder", ActivityFinder.class).findOpenedActivities(processId).get(0).getActivityId();
        AcceptationDefinition acceptation = new AcceptationDefinition(processId, activityId, USER, "accept");
        // Ownership is ignored, so USER can accept without being the assignee.
        acceptation.setIgnoreOwnerShip(true);
        activities.acceptActivity(acceptation);
        // After acceptance the activity is expected to be COMPLETED.
        assertEquals(ActivityState.COMPLETED, activities.getActivity(processId, activityId).getState());

        // Uses the validated definition, whose activity names a validator id that is expected to
        // fail.
        String validatedId = ServiceFactory.getProcessService().createProcess(definition(PROCESS + "v", Map.of()));
        String validatedActivityId = root.getBean("sharkActivityFinder", ActivityFinder.class).findOpenedActivities(validatedId).get(0).getActivityId();
        AcceptationDefinition validated = new AcceptationDefinition(validatedId, validatedActivityId, USER, "accept");
        validated.setIgnoreOwnerShip(true);
        // The acceptance must throw a ValidationException whose errors are keyed by the failing
        // validator's id, noSuchValidator.
        ValidationException refused = assertThrows(ValidationException.class, () -> activities.acceptActivity(validated));
        assertTrue(refused.getErrors().getErrorsByValidator().containsKey("noSuchValidator"));
        // A refused acceptance must leave the activity in an open state, so nothing of the
        // acceptance is kept.
        assertTrue(ActivityState.isOpen(activities.getActivity(validatedId, validatedActivityId).getState()));
    }

    @Test
    void aDocumentIsStoredAttachedToAProcessCheckedInAndOneWithTheIndexesOfAnotherSavedAsItsNextVersion() throws Exception {
        DocumentClass documentClass = new DocumentClass();
        DocumentClassIndex number = DocumentClassIndex.builder().name("number").type(IndexType.STRING).orderId(1L).build();
        // The class and its number index are created in one transaction. The services' checked
        // exceptions are wrapped in IllegalStateException so the lambda compiles, and that runtime
        // exception rolls both steps back.
        transaction().executeWithoutResult(status -> {
            try {
                Directory directory = ArchiveTestContext.directory(root, SUFFIX);
                documentClass.setName("dc-" + SUFFIX);
                documentClass.setDirectory(directory);
                ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
                // Adding the index uses the class id read after createDocumentClass.
                // number.getId() is later used as the key for the index values.
                ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(), number);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        String processId = ServiceFactory.getProcessService().createProcess(definition(Map.of()));

        // A process id in the definition stores the file and links it to that process. The link
        // shows as one activity-document entry for the file.
        WfDocument document = root.getBean(DocumentService.class).addDocument(file(documentClass, "first", processId));
        FileService files = root.getBean(FileService.class);
        WfFile first = files.getFile(document.getFile().getId());
        // The file at the stored full path must hold exactly the uploaded text.
        assertEquals("first", Files.readString(new java.io.File(first.getFullPath()).toPath()));
        assertEquals(1, root.getBean(ActivityDocumentService.class).getActivityDocuments(first.getId()).size());

        // Checking in a new file against first makes it version 2 of the same document. The
        // document then points at the new file, and the process link moves with it: first has no
        // entries left and secondId has one.
        Long secondId = files.checkIn(file(documentClass, "second", null), first.getId(), "v2");
        assertEquals(2, files.getVersionForFile(secondId).getVersion());
        assertEquals(secondId, root.getBean(DocumentService.class).getDocument(secondId).getFile().getId());
        assertTrue(root.getBean(ActivityDocumentService.class).getActivityDocuments(first.getId()).isEmpty());
        assertEquals(1, root.getBean(ActivityDocumentService.class).getActivityDocuments(secondId).size());

        // The first file with this number value in the class is saved as a new document, so
        // getSavedAsNewVersion is false.
        DocumentDefinition numbered = file(documentClass, "third", null);
        numbered.getIndexes().put(number.getId(), "FV/" + SUFFIX);
        assertFalse(files.getFileSaver().addFileWithMetaResult(numbered).getSavedAsNewVersion());
        DocumentDefinition sameNumber = file(documentClass, "fourth", null);
        sameNumber.getIndexes().put(number.getId(), "FV/" + SUFFIX);
        // A later file in the same class with the same number value is expected to become version
        // 2 of the third file's document.
        AddFileResultMeta fourth = files.getFileSaver().addFileWithMetaResult(sameNumber);
        assertTrue(fourth.getSavedAsNewVersion());
        assertEquals(2, files.getVersionForFile(fourth.getFile().getId()).getVersion());
        // a file that cannot be attached to its process leaves no content behind
        java.io.File directory = new java.io.File(first.getFullPath()).getParentFile();
        // Lists the directory that first was stored in, before a save whose process id does not
        // exist and so throws. An unchanged entry count afterwards shows that the failed save left
        // no file behind.
        int stored = directory.list().length;
        assertThrows(RuntimeException.class, () -> files.getFileSaver().addFileWithMetaResult(file(documentClass, "fifth", "no-such-process")));
        assertEquals(stored, directory.list().length);
    }

    @Test
    void detachingADocumentFromOneProcessKeepsItsNewLinkToAnotherInTheSameTransaction() throws Exception {
        // The helper creates the class and its index in a transaction of their own that is
        // committed before the process and file exist.
        DocumentClass documentClass = documentClass("dcd-", DocumentClassIndex.builder().name("number").type(IndexType.STRING).orderId(1L).build());
        String first = ServiceFactory.getProcessService().createProcess(definition(Map.of()));
        String second = ServiceFactory.getProcessService().createProcess(definition(Map.of()));
        DocumentService documents = root.getBean(DocumentService.class);
        WfDocument document = documents.addDocument(file(documentClass, "shared", first));
        // Both calls run in one engine transaction. The link to second is made first, and the
        // detach that follows must remove only the link to first, not the one just added.
        TransactionWrapper.get().doInSharkTransaction((TransactionWrapper.SharkRunnable) transaction -> {
            documents.attachDocumentToProcess(document, USER, second, null);
            root.getBean(FileService.class).detachFileFromProcess(document.getFile().getId(), first);
        });
        // Reads the file's links of kind process. Mapping them to process ids must give exactly
        // second.
        List<ActivityDocument> links = root.getBean(ActivityDocumentService.class).getActivityDocuments(document.getFile().getId(), "process");
        assertEquals(List.of(second), links.stream().map(link -> link.getProcess().getProcessId()).toList());
    }

    @Test
    void aTransferOfTwoOldUsersToOneNewUserEachReplacesBothInTheVariables() {
        // Two old and two new user names, each made unique by SUFFIX. All four are saved in one
        // transaction before the process uses them.
        List<String> users = Stream.of("old1-", "old2-", "new1-", "new2-").map(prefix -> prefix + SUFFIX).toList();
        transaction().executeWithoutResult(status -> users.forEach(user -> root.getBean(UserDao.class).save(new User(user, "secret"))));
        // title holds both old names joined by a semicolon, the form the transfer is expected to
        // rewrite name by name.
        String processId = ServiceFactory.getProcessService().createProcess(definition(Map.of("title", users.get(0) + ";" + users.get(1))));
        String activityId = root.getBean("sharkActivityFinder", ActivityFinder.class).findOpenedActivities(processId).get(0).getActivityId();
        // Each old user maps to a set of one new user: old1 to new1 and old2 to new2. With suffix
        // s, the title "old1-s;old2-s" must become "new1-s;new2-s".
        root.getBean(TransferActivityService.class).transfer(processId, activityId,
                Map.of(users.get(0), Set.of(users.get(2)), users.get(1), Set.of(users.get(3))), true);
        assertEquals(users.get(2) + ";" + users.get(3), ServiceFactory.getProcessService().getProcessContext(processId).get("title"));
    }

    @Test
    void aNewDocumentStartsTheProcessOfItsClassActionWithItsIndexValues() throws Exception {
        DocumentClassIndex number = DocumentClassIndex.builder().name("number").type(IndexType.STRING).orderId(1L).build();
        DocumentClass documentClass = documentClass("dca-", number);
        // The action fires on NEW_DOCUMENT_IN_ARCHIVE and creates a process of the PROCESS
        // definition. value2 maps the index to a variable as "<index id>=title", so the document's
        // number value becomes the process's title.
        DocumentClassAction action = new DocumentClassAction();
        action.setName("start-" + SUFFIX);
        action.setEventType(DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
        action.setHandlerType(DocumentHandlerTypes.CREATE_NEW_PROCESS);
        action.setValue(PROCESS);
        action.setValue2(number.getId() + "=title");
        ServiceFactory.getDocumentClassService().addActionToDocumentClass(documentClass.getId(), action);
        DocumentDefinition definition = file(documentClass, "invoice", null);
        definition.getIndexes().put(number.getId(), "FV/A" + SUFFIX);
        WfDocument document = root.getBean(DocumentService.class).addDocument(definition);
        ActivityDocumentService attachments = root.getBean(ActivityDocumentService.class);

        // Runs the class's new-document actions, with the class id given as a string. The one
        // process started this way is the file's first attachment, and its title must be the index
        // value.
        DocumentActions.executeNewDocInArchiveActions(String.valueOf(documentClass.getId()), new DocumentUploadResult(document.getFile().getId()));
        String processId = attachments.getActivityDocuments(document.getFile().getId()).get(0).getProcess().getProcessId();
        assertEquals("FV/A" + SUFFIX, ServiceFactory.getProcessService().getProcessContext(processId).get("title"));

        // Running the same event through the action service starts a second process, so the file
        // has two attachments. DOCUMENT_EXPIRED matches no action of this class, so the count
        // stays at two.
        ServiceFactory.getDocumentClassActionService().executeArchiveActions(document, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
        assertEquals(2, attachments.getActivityDocuments(document.getFile().getId()).size());
        ServiceFactory.getDocumentClassActionService().executeArchiveActions(document, DocumentEventTypes.DOCUMENT_EXPIRED);
        assertEquals(2, attachments.getActivityDocuments(document.getFile().getId()).size());
    }

    @Test
    void anUploadedFileGetsItsIndexesOrBecomesTheNextVersionOfTheOneDocumentWithTheSameValues() throws Exception {
        DocumentClassIndex number = DocumentClassIndex.builder().name("number").type(IndexType.STRING).orderId(1L).build();
        DocumentClass documentClass = documentClass("dcu-", number);
        // The keys are the index id as a string. The map is a mutable HashMap copy and is reused
        // for both saves.
        HashMap<String, Object> indexes = new HashMap<>(Map.of(String.valueOf(number.getId()), "U/" + SUFFIX));
        FileFinder finder = FinderFactory.getFileFinder();

        // Stores the upload in the class with no index values yet. Its file id is read back from
        // the class's listing on the next line.
        DocumentUpload.saveOnDisc(new ByteArrayInputStream("first".getBytes(StandardCharsets.UTF_8)), documentClass.getId().toString(), "a.txt");
        // Reads the first page, from offset 0 with up to 10 entries. The class was created for
        // this test, so its only entry is this upload.
        Long first = finder.getDocumentsFromDocumentClass(documentClass.getId().toString(), 0, 10).get(0).getId();
        // Saving the index values gives the file a document whose number index reads back as the
        // saved value.
        long documentId = DocumentUpload.saveIndexes(first, USER, documentClass.getId().toString(), indexes, true).getDocumentId();
        assertEquals("U/" + SUFFIX, root.getBean(DocumentService.class).getDocument(documentId, documentClass.getId()).getIndexValue("number"));

        DocumentUpload.saveOnDisc(new ByteArrayInputStream("second".getBytes(StandardCharsets.UTF_8)), documentClass.getId().toString(), "b.txt");
        // The class now holds two files, and the new one is the id that is not first.
        Long second = finder.getDocumentsFromDocumentClass(documentClass.getId().toString(), 0, 10).stream()
                .map(WfFile::getId).filter(id -> !id.equals(first)).findFirst().get();
        // The same index values again, so the second file joins the first file's document as
        // version 2 instead of starting a new document.
        assertEquals(documentId, DocumentUpload.saveIndexes(second, USER, documentClass.getId().toString(), indexes, true).getDocumentId());
        assertEquals(2, root.getBean(FileService.class).getVersionForFile(second).getVersion());
    }

    /**
     * Creates a class named by prefix plus SUFFIX, in a directory under the same name, and adds
     * the single index. Both steps commit together, and the returned object carries the id set
     * during creation.
     */
    private static DocumentClass documentClass(String prefix, DocumentClassIndex index) {
        DocumentClass documentClass = new DocumentClass();
        transaction().executeWithoutResult(status -> {
            try {
                Directory directory = ArchiveTestContext.directory(root, prefix + SUFFIX);
                documentClass.setName(prefix + SUFFIX);
                documentClass.setDirectory(directory);
                ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
                ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(), index);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return documentClass;
    }

    @Test
    void theStartupHookRegistersTheWorkflowFunctionsThatConditionsCall() throws Exception {
        // ifFn is expected to be registered at startup with twelve overrides.
        Function ifFn = root.getBean(FunctionRegistry.class).getFunction("ifFn");
        assertEquals(12, ifFn.getOverrides().size());
        // An unknown function name raises FunctionNotFoundException rather than returning null.
        assertThrows(FunctionNotFoundException.class, () -> root.getBean(FunctionRegistry.class).getFunction("noSuch" + SUFFIX));
    }

    /**
     * The file name is the content string plus .txt, and the body is that string in UTF-8. A null
     * processId leaves the stored file unattached to any process.
     */
    private static DocumentDefinition file(DocumentClass documentClass, String content, String processId) {
        DocumentDefinition definition = new DocumentDefinition();
        definition.setDocumentClassId(documentClass.getId());
        definition.setFileName(content + ".txt");
        definition.setInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        definition.setUserName(USER);
        definition.setProcessId(processId);
        return definition;
    }
}
