/*
 * Configures the workflow engine with an administrator name and the DODS transaction factory. It
 * uploads one process definition, with an integer amount field, a string title field and one
 * activity act, whose id is faktura plus a random suffix. It then builds an annotation context
 * with the variable, process-field, header-field and search-view services. The tests save fields
 * through the administration services and read them back: the process search view should list
 * saved process fields by position, an activity without its own fields should show the process's,
 * and header-field saves should report what was added, updated and removed. All three tests use
 * the one definition id held in a static field.
 */
package com.valdador.pwfl.search.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processField.ProcessFieldDaoImpl;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.administration.processField.ProcessFieldServiceImpl;
import com.valdador.pwfl.administration.processHeaderField.DefaultProcessHeaderFieldsStatus;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldDaoImpl;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldService;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldServiceImpl;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;
import com.valdador.pwfl.archive.ArchiveTestContext;
import com.valdador.pwfl.process.variables.ProcessVariableServiceImpl;
import com.valdador.pwfl.search.AdvanceSearchVariableTypeResolver;
import com.valdador.pwfl.search.dynamic.definition.ActivityDynamicViewDefinitionProvider;
import com.valdador.pwfl.search.dynamic.definition.ProcessDynamicViewDefinitionProvider;
import com.valdador.pwfl.transaction.SharkTransactionConfig;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;
import com.valdador.pwfl.workflow.variable.VariableTypeResolverImpl;

import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The dynamic search views of a process definition loaded into the engine, built from the views'
 * definitions and the definition's process fields, and the process and header fields that the
 * administration saves.
 */
class ProcessSearchViewServiceTest {

    private static AnnotationConfigApplicationContext context;
    private static String process;

    @BeforeAll
    static void start() throws Exception {
        // The random suffix keeps this definition id unique, so fields saved for it in other runs
        // are not read back here.
        process = "faktura" + UUID.randomUUID().toString().replace("-", "");
        Properties settings = new Properties();
        // The engine is configured from these two settings alone, with no defaults file loaded.
        settings.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
        settings.setProperty("TransactionManagerClassName", DODSExtendedTransactionFactory.class.getName());
        Shark.configure(settings);
        // The package declares amount as INTEGER and title as STRING, and activity act has no
        // implementation element; the first test expects the integer field to come back as a range
        // search.
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'>"
                + "<WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='Faktura'><DataFields>"
                + "<DataField Id='amount' Name='amount'><DataType><BasicType Type='INTEGER'/></DataType></DataField>"
                + "<DataField Id='title' Name='title'><DataType><BasicType Type='STRING'/></DataType></DataField>"
                + "</DataFields><Activities><Activity Id='act' Name='act'/></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        context = new AnnotationConfigApplicationContext();
        context.register(ArchiveTestContext.class, SpringContext.class, SharkTransactionConfig.class, TransactionWrapper.class,
                VariableTypeResolverImpl.class, AdvanceSearchVariableTypeResolver.class, ProcessVariableServiceImpl.class, ProcessSearchViewService.class,
                ProcessDynamicViewDefinitionProvider.class, ActivityDynamicViewDefinitionProvider.class, ProcessFieldServiceImpl.class,
                ProcessFieldDaoImpl.class, ProcessHeaderFieldServiceImpl.class, ProcessHeaderFieldDaoImpl.class);
        // Adds the cache package's components beside the classes registered above, before the
        // refresh.
        context.scan("com.valdador.pwfl.cache");
        // As in applicationContext.xml, the Hibernate transaction manager is the primary one beside the engine's.
        context.addBeanFactoryPostProcessor(factory -> factory.getBeanDefinition("transactionManager").setPrimary(true));
        context.refresh();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Builds an unsaved process field for this test's definition; a null activity id makes it a
     * process-level field, and the position orders it in the view.
     */
    private static ProcessField field(String variableId, String activityDefId, int position) {
        ProcessField field = new ProcessField();
        field.setProcessDefId(process);
        field.setActivityDefId(activityDefId);
        field.setVariableId(variableId);
        field.setPosition(position);
        return field;
    }

    /**
     * Ids of the form's variable search fields in the order the model holds them, so the
     * assertions can check ordering.
     */
    private static List<String> variables(SearchFormModelDto model) {
        return model.getProcessVariablesSearchModel().getVariables().stream().map(VariableSearchModelDto::getId).collect(Collectors.toList());
    }

    @Test
    void theViewsOfADefinitionShowItsProcessFields() {
        ProcessSearchViewService views = context.getBean(ProcessSearchViewService.class);
        ProcessFieldService fields = context.getBean(ProcessFieldService.class);
        // Title is given position 2 and amount position 1, listed in the reverse order of their
        // positions, so the expected amount-then-title result shows the view sorts by position
        // rather than by input order.
        fields.saveProcessFields(List.of(field("title", null, 2), field("amount", null, 1)), process, null);

        // get() assumes the definition has a PROCESS view; an unknown definition gives an empty
        // Optional instead, as the check on an unknown id below asserts.
        SearchFormModelDto model = views.findViewForProcessDefIdAndType(process, ProcessSearchViewType.PROCESS).get().getSearchFormModelDto();
        assertEquals(List.of("amount", "title"), variables(model));
        assertEquals(process, model.getProcessDetailsSearchModel().getProcessDefinitionId().getValue());
        // The first variable is amount, the INTEGER field, and its value model is expected to have
        // a range active.
        assertTrue(model.getProcessVariablesSearchModel().getVariables().get(0).getValue().isRangeActive());
        // The ACTIVITY view of the same definition is expected to show the activity name column.
        assertTrue(views.findViewForProcessDefIdAndType(process, ProcessSearchViewType.ACTIVITY).get().getSearchFormModelDto().getActivityDetailsSearchModel()
                .getName().getExtraValueSearchModel().isShowColumn());

        // Saving title alone at position 0 puts it ahead of amount at position 1, so the order
        // flips; amount is still listed, so a single save leaves the other fields in place.
        fields.saveProcessField(field("title", null, 0));
        assertEquals(List.of("title", "amount"), variables(views.findViewForProcessDefIdAndType(process, ProcessSearchViewType.PROCESS).get().getSearchFormModelDto()));
        assertTrue(views.findViewForProcessDefIdAndType("unknown" + process, ProcessSearchViewType.PROCESS).isEmpty());
    }

    /** An activity without fields of its own shows the process's; a field whose variable is gone is dropped and the rest renumbered. */
    @Test
    void anActivityFallsBackToTheProcessFieldsOfVariablesThatStillStand() {
        ProcessFieldService fields = context.getBean(ProcessFieldService.class);
        // gone is not a data field of the definition while title is; both are saved for activity
        // act at positions 1 and 2.
        fields.saveProcessFields(List.of(field("gone", "act", 1), field("title", "act", 2)), process, "act");

        List<ProcessField> forActivity = fields.getProcessFieldsForActivity(process, "act");

        // Only title remains, and its position moves from 2 to 1.
        assertEquals(List.of("title"), forActivity.stream().map(ProcessField::getVariableId).collect(Collectors.toList()));
        assertEquals(1, forActivity.get(0).getPosition());
        // Reading act's own fields directly also gives one field, not the two that were saved.
        assertEquals(1, fields.getProcessFields(process, "act").size());
        // The comparison is by count only, against whatever the process level holds at that
        // moment.
        assertEquals(fields.getProcessFields(process, null).size(), fields.getProcessFieldsForActivity(process, "other").size());
    }

    @Test
    void savingHeaderFieldsKeepsOnlyTheGivenSupportedOnes() {
        ProcessHeaderFieldService headers = context.getBean(ProcessHeaderFieldService.class);
        // First save: NAME at position 1 and STATE at position 2.
        headers.saveProcessHeaderFields(List.of(header(ProcessHeaderFieldType.NAME, 1), header(ProcessHeaderFieldType.STATE, 2)), process);

        // Second save: STATE again at a new position, INITIATOR new, NAME left out; the returned
        // status sorts these into saved, updated and deleted lists.
        DefaultProcessHeaderFieldsStatus status = headers.saveProcessHeaderFields(
                List.of(header(ProcessHeaderFieldType.STATE, 1), header(ProcessHeaderFieldType.INITIATOR, 2)), process);

        assertEquals(List.of(ProcessHeaderFieldType.INITIATOR), types(status.getSavedFields()));
        assertEquals(List.of(ProcessHeaderFieldType.STATE), types(status.getUpdatedFields()));
        assertEquals(List.of(ProcessHeaderFieldType.NAME), types(status.getDeletedFields()));
        // Afterwards only the second list is stored, read back in position order as STATE then
        // INITIATOR.
        assertEquals(List.of(ProcessHeaderFieldType.STATE, ProcessHeaderFieldType.INITIATOR), types(headers.getProcessHeaderFields(process)));
        // Saving a PACKAGE_ID header on its own is refused with ServiceException.
        assertThrows(ServiceException.class, () -> headers.saveProcessHeaderField(header(ProcessHeaderFieldType.PACKAGE_ID, 3)));
    }

    /**
     * Builds an unsaved header field of the given type and position for this test's definition.
     */
    private static ProcessHeaderField header(ProcessHeaderFieldType type, int position) {
        ProcessHeaderField field = new ProcessHeaderField();
        field.setProcessDefId(process);
        field.setType(type);
        field.setPosition(position);
        return field;
    }

    /**
     * Types of the given header fields, keeping their order, so lists can be compared directly.
     */
    private static List<ProcessHeaderFieldType> types(List<ProcessHeaderField> fields) {
        return fields.stream().map(ProcessHeaderField::getType).collect(Collectors.toList());
    }
}
