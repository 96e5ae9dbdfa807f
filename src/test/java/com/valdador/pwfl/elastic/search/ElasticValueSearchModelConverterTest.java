/*
 * Tests the converter that turns search-form DTOs into the model sent to the search server. One
 * Spring context is built in start from database-context.xml plus the rights, search-helper and
 * converter classes. ViewService and SystemPropertiesBean are replaced by proxies that answer only
 * getBoolean, with false, plus hashCode and equals. The workflow engine is configured with
 * PlusworkflowXmlInterface as its XML interface before the context is created, and stop
 * reconfigures it from the unchanged defaults. The tests cover per-word name search in the user's
 * locale, the current-user tag among user-picker values, narrowing of definition ids to the
 * allowed list, and adding a subflow from an external package.
 */
package com.valdador.pwfl.elastic.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.user.UserIdCache;
import com.valdador.pwfl.database.XpdlDataSourceFactory;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSingleTerm;
import com.valdador.pwfl.elastic.search.model.ElasticValueSearchModel;
import com.valdador.pwfl.experimental.ExperimentalConfiguration;
import com.valdador.pwfl.search.AdvanceProcessSearchHelper;
import com.valdador.pwfl.search.FieldsToRetrieveResolver;
import com.valdador.pwfl.search.SearchFormModelBuilder;
import com.valdador.pwfl.search.dynamic.definition.ProcessDynamicViewDefinitionProvider;
import com.valdador.pwfl.security.rights.ProcessRightServiceImpl;
import com.valdador.pwfl.security.rights.RightServiceImpl;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.exception.NoPermissionToProcessException;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.xpdl.PlusworkflowXmlInterface;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.repositorypersistence.data.XPDL;
import org.enhydra.shark.repositorypersistence.data.XPDLData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * The search form as the search server's model: the details filtered by their typed fields, in
 * the user's language, and the process definitions searched narrowed to those the user may see.
 */
class ElasticValueSearchModelConverterTest {

    /**
     * The defaults exactly as loaded, kept so stop can restore the engine's configuration without
     * the XML interface override.
     */
    private static Properties settings;
    private static GenericXmlApplicationContext context;
    private static ElasticValueSearchModelConverter converter;

    @BeforeAll
    static void start() throws Exception {
        settings = new Properties();
        try (var in = ElasticValueSearchModelConverterTest.class.getResourceAsStream("/config-defaults/PlusWorkflow.conf")) {
            settings.load(in);
        }
        // The override goes into a copy, so settings stays as it was read.
        Properties withReader = new Properties();
        withReader.putAll(settings);
        withReader.setProperty("XMLInterfaceClassName", "com.valdador.pwfl.xpdl.PlusworkflowXmlInterface");
        // The engine must be configured before the context exists; the last test fetches this XML
        // interface from SharkEngineManager and casts it.
        Shark.configure(withReader);
        context = new GenericXmlApplicationContext();
        context.load("classpath:database-context.xml");
        // A GenericXmlApplicationContext processes annotations only when its XML asks for it, so
        // the processors are registered here for the beans added below.
        AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
        context.registerBean(RightServiceImpl.class);
        context.registerBean(ProcessRightServiceImpl.class);
        // The supplier makes the context hold the proxy instead of building a real ViewService.
        context.registerBean(ViewService.class, () -> proxy(ViewService.class));
        context.registerBean(SystemPropertiesBean.class, () -> proxy(SystemPropertiesBean.class));
        context.registerBean(AdvanceProcessSearchHelper.class);
        context.registerBean(FieldsToRetrieveResolver.class);
        context.registerBean(SearchFormModelBuilder.class);
        context.registerBean(UserIdCache.class);
        context.registerBean(ElasticValueSearchModelConverter.class);
        // Refresh comes after every registration; it is what creates the beans, so the converter
        // can be fetched only afterwards.
        context.refresh();
        converter = context.getBean(ElasticValueSearchModelConverter.class);
    }

    /** Asks nothing but the system parameters, each of them off. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type) {
        // hashCode returns 0 and equals compares identity; any method other than getBoolean throws
        // UnsupportedOperationException naming it, so code that reaches an unexpected method fails
        // at once.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> switch (method.getName()) {
            case "hashCode" -> 0;
            case "equals" -> proxy == args[0];
            case "getBoolean" -> Boolean.FALSE;
            default -> throw new UnsupportedOperationException(method.getName());
        });
    }

    @AfterAll
    static void stop() {
        // The context is closed before the engine is reconfigured with the settings that lack the
        // override.
        context.close();
        Shark.configure(settings);
    }

    @Test
    void aProcessNameIsSearchedInTheUsersLanguageWordByWord() throws Exception {
        // The locale picks the language suffix of the name field, so English yields
        // "processDetails.name.en".
        LocaleContextHolder.setLocale(Locale.ENGLISH);
        SearchFormModelDto form = new ProcessDynamicViewDefinitionProvider().buildSearchFormModelDtoForProcessDefId(null);
        form.getProcessDetailsSearchModel().getName().setValue("faktura zakupu");

        ElasticSearchModel model = converter.fromSearchModel(form, null, null);

        // Only process details are filled in, so this is not an activity search and processDetails
        // is the only response field.
        assertFalse(model.isActivitySearch());
        assertEquals(List.of("processDetails"), model.getResponseFields());
        var name = model.getProcess().stream().filter(field -> field.getName().equals("processDetails.name.en")).findFirst().orElseThrow();
        assertEquals(2, name.getTerms().size());
    }

    @Test
    void theCurrentUserTagAmongLoginsIsSearchedByTheUsersLogin() throws Exception {
        ValueSearchModelDto users = new ValueSearchModelDto();
        users.setType("USER_PICKER");
        users.setValues(new String[] { "jan", "<USERNAME>" });
        // The "<USERNAME>" tag is replaced by the current login "anna" and "jan" is kept, both as
        // terms of the single field owner.userName.keyword.
        List<ElasticValueSearchModel> models = converter.buildUserPickerElasticSearchValues("owner", users, "anna", true);
        assertEquals(List.of("owner.userName.keyword"), models.stream().map(ElasticValueSearchModel::getName).toList());
        assertEquals(List.of("jan", "anna"), models.get(0).getTerms().stream().map(ElasticSearchSingleTerm::getValue).toList());
    }

    @Test
    void onlyTheDefinitionsThatTheUserMaySeeAreSearched() {
        ValueSearchModelDto definitions = new ValueSearchModelDto();
        definitions.setValues(new String[] { "invoice", "holiday" });
        // Of "invoice" and "holiday", only "holiday" appears in the allowed list, so it is the
        // only value left.
        converter.filterAuthorizedProcesses(true, definitions, List.of("holiday", "order"));
        assertArrayEquals(new String[] { "holiday" }, definitions.getValues());

        ValueSearchModelDto none = new ValueSearchModelDto();
        // An empty selection is filled with the whole allowed list, here "order".
        none.setValues(new String[0]);
        converter.filterAuthorizedProcesses(true, none, List.of("order"));
        assertArrayEquals(new String[] { "order" }, none.getValues());

        ValueSearchModelDto forbidden = new ValueSearchModelDto();
        // A single value set through setValue that is not in the allowed list makes the converter
        // throw NoPermissionToProcessException.
        forbidden.setValue("invoice");
        assertThrows(NoPermissionToProcessException.class, () -> converter.filterAuthorizedProcesses(true, forbidden, List.of("order")));
    }

    /** The packages are opened as the engine's repository hands them on, and kept for the reader in its tables. */
    @Test
    void aSubflowOfAnExternalPackageIsSearchedWhereItHasTheFields() throws Exception {
        // The base-36 nanosecond suffix gives the package and process ids new values on each run.
        String id = "sub" + Long.toString(System.nanoTime(), 36);
        String field = "<DataFields><DataField Id='kwota' Name='kwota'><DataType><BasicType Type='STRING'/></DataType></DataField></DataFields>";
        String external = "<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + id + "_ext' Name='e'><WorkflowProcesses><WorkflowProcess Id='"
                + id + "_sub' Name='s'>" + field + "<Activities><Activity Id='a' Name='a'><Implementation><No/></Implementation></Activity>"
                + "</Activities></WorkflowProcess></WorkflowProcesses></Package>";
        // The main package names the external one through an ExternalPackage href, and its single
        // activity is a SubFlow of the external package's process.
        String main = "<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + id + "_pkg' Name='p'><ExternalPackages><ExternalPackage href='"
                + id + "_ext.xpdl'/></ExternalPackages><WorkflowProcesses><WorkflowProcess Id='" + id + "' Name='p'>" + field + "<Activities>"
                + "<Activity Id='a' Name='a'><Implementation><SubFlow Id='" + id + "_sub'/></Implementation></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>";
        PlusworkflowXmlInterface xml = (PlusworkflowXmlInterface) SharkEngineManager.getInstance().getXMLInterface();
        // With suppressClose set to true, the data source keeps reusing one connection of the
        // context's pool. The temporary tables created next belong to that connection's session,
        // so this keeps them visible to the reader.
        SingleConnectionDataSource packages = new SingleConnectionDataSource(context.getBean(DataSource.class).getConnection(), true);
        JdbcTemplate jdbc = new JdbcTemplate(packages);
        jdbc.execute("create temp table xpdls (objectid bigint, xpdlid varchar, xpdlversion varchar); create temp table xpdldata (xpdl bigint, xpdlcontent bytea)");
        // Binds the package tables for XpdlDataSourceFactory; the finally block unbinds them again
        // with null.
        XpdlDataSourceFactory.bindDataSource(packages);
        ExperimentalConfiguration.initialize();
        try {
            // The external package is handled before the main package that refers to it.
            for (String xpdl : List.of(external, main)) {
                // Each package is parsed from its text, given internal version "1",
                // Java-serialized, and opened again from an XPDL record holding those bytes.
                var pack = xml.openPackageFromStream(xpdl.getBytes(), true);
                pack.setInternalVersion("1");
                ByteArrayOutputStream serialized = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(serialized)) {
                    out.writeObject(pack);
                }
                xml.openPackageFromStream(new XPDL(pack.getId(), "1", new Timestamp(0), new XPDLData(null, serialized.toByteArray())), false);
                // The XPDL text's length serves as the object id of both rows of one package,
                // tying the xpdls row to its xpdldata row.
                jdbc.update("insert into xpdls values (?, ?, '1')", xpdl.length(), pack.getId());
                jdbc.update("insert into xpdldata values (?, ?)", xpdl.length(), xpdl.getBytes());
            }
            // The result holds the process id followed by its subflow's id.
            ValueSearchModelDto model = converter.addSubprocessToProcessDefId(id, xml, List.of("kwota"));
            assertArrayEquals(new String[] { id, id + "_sub" }, model.getValues());
        } finally {
            XpdlDataSourceFactory.bindDataSource(null);
            packages.destroy();
        }
    }
}
