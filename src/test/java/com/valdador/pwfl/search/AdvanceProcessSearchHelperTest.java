/*
 * Boots the workflow engine from the default configuration and uploads two process definitions,
 * each with one activity, whose ids carry a random suffix. It then builds a Spring context from
 * the database configuration, holding the right services, a proxied view service and the search
 * helper. The first test asks the helper whether a search form lists activities. The second test
 * asks whether a user may run administrator actions on the results, searching over the two
 * uploaded types and using rights granted through Authorization during the test.
 */
package com.valdador.pwfl.search;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.search.dynamic.definition.ActivityDynamicViewDefinitionProvider;
import com.valdador.pwfl.search.dynamic.definition.ProcessDynamicViewDefinitionProvider;
import com.valdador.pwfl.security.rights.ProcessRightServiceImpl;
import com.valdador.pwfl.security.rights.RightServiceImpl;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.UUID;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * What the advanced search's results allow: whether the search lists activities, and whether the
 * user may run the administrator's actions on them (an administrator, or one who may delete every
 * process type searched).
 */
class AdvanceProcessSearchHelperTest {

    /**
     * Random hex with the dashes removed, appended to process ids and user names so that they stay
     * distinct from those of other runs against the same database.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().replace("-", "");
    private static GenericXmlApplicationContext context;
    private static AdvanceProcessSearchHelper helper;

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        // Engine settings come from the defaults file on the classpath; if that resource is
        // missing, the stream is null and load fails before the engine is configured.
        try (var in = AdvanceProcessSearchHelperTest.class.getResourceAsStream("/config-defaults/PlusWorkflow.conf")) {
            settings.load(in);
        }
        Shark.configure(settings);
        // Each package id is the process id plus _pkg, so the two uploads do not clash with each
        // other or with earlier runs.
        for (String process : new String[] { "a" + SUFFIX, "b" + SUFFIX }) {
            SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process
                    + "_pkg' Name='pkg'><WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='proc'><Activities>"
                    + "<Activity Id='a' Name='a'><Implementation><No/></Implementation></Activity></Activities>"
                    + "</WorkflowProcess></WorkflowProcesses></Package>");
        }
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        context = new GenericXmlApplicationContext();
        context.load("classpath:database-context.xml");
        // Registering the annotation processors here lets the beans registered below get their
        // annotated dependencies injected, whatever the loaded XML declares.
        AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
        context.registerBean(RightServiceImpl.class);
        context.registerBean(ProcessRightServiceImpl.class);
        // the view service is not asked here
        context.registerBean(ViewService.class, () -> (ViewService) Proxy.newProxyInstance(ViewService.class.getClassLoader(),
                new Class<?>[] { ViewService.class }, (proxy, method, args) -> switch (method.getName()) {
                    // Only the Object methods get an answer, so the container can hash, compare
                    // and print the bean; any other call throws, which would surface if the helper
                    // consulted the view service in these tests.
                    case "hashCode" -> 0;
                    case "equals" -> proxy == args[0];
                    case "toString" -> "ViewService";
                    default -> throw new UnsupportedOperationException(method.getName());
                }));
        context.registerBean(AdvanceProcessSearchHelper.class);
        // Refresh comes after every registration, because the beans must all be registered before
        // the context creates them.
        context.refresh();
        helper = context.getBean(AdvanceProcessSearchHelper.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void aSearchListsActivitiesWhenAnActivityDetailIsShownOrFiltered() {
        // A process-view form for definition id p, whose activity name filter starts empty, so it
        // is not expected to count as an activity search.
        SearchFormModelDto processes = new ProcessDynamicViewDefinitionProvider().buildSearchFormModelDtoForProcessDefId("p");

        assertFalse(helper.isActivitySearch(processes));
        assertTrue(helper.isActivitySearch(new ActivityDynamicViewDefinitionProvider().buildSearchFormModelDtoForProcessDefId("p")));
        // Setting only the activity name filter is expected to turn the same process form into an
        // activity search.
        processes.getActivityDetailsSearchModel().getName().setValue("Akceptacja");
        assertTrue(helper.isActivitySearch(processes));
    }

    @Test
    void adminActionsNeedTheAdministrationRightOrTheDeleteRightOnEveryTypeSearched() {
        String user = "search-" + SUFFIX;
        // Built with a null definition id; the process-definition filter is then set to both
        // uploaded types, joined by a semicolon.
        SearchFormModelDto model = new ProcessDynamicViewDefinitionProvider().buildSearchFormModelDtoForProcessDefId(null);
        model.getProcessDetailsSearchModel().getProcessDefinitionId().setValue("a" + SUFFIX + ";b" + SUFFIX);
        assertFalse(helper.canExecuteAdminActionsOnResults(model, user));

        // A delete right on only the first of the two types is not enough while both types are
        // searched.
        Authorization.addRight("System.Workflow.Processes.delete.a" + SUFFIX, user, false);
        assertFalse(helper.canExecuteAdminActionsOnResults(model, user));
        // Once the variables model names only that first type, the single delete right is expected
        // to suffice.
        model.getProcessVariablesSearchModel().setProcessDefinitionId("a" + SUFFIX);
        assertTrue(helper.canExecuteAdminActionsOnResults(model, user));

        String admin = "admin-" + SUFFIX;
        // A user holding System.Admin is expected to pass with no definition narrowed at all, as
        // the next line resets it to null.
        Authorization.addRight("System.Admin", admin, false);
        model.getProcessVariablesSearchModel().setProcessDefinitionId(null);
        assertTrue(helper.canExecuteAdminActionsOnResults(model, admin));
    }
}
