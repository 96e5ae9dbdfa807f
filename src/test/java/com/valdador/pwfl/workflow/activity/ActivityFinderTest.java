/*
 * Starts a small Spring context holding the database setup, the Shark transaction config and the
 * activity finder with its DAO. It then configures the Shark engine from the default settings
 * file, uploads a two-activity package, creates a user and starts a process as that user. The
 * finder is checked at three points on a single engine transaction: right after the start, when
 * only the first activity exists, not started and assigned to the user; after the user accepts it,
 * when it is running with the user as resource; and after it completes, when the second activity
 * is the only open one. At the end the transaction's process locks are dropped and the transaction
 * is released.
 */
package com.valdador.pwfl.workflow.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.pwfl.transaction.SharkTransactionConfig;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.internal.ActivityDaoImpl;
import com.valdador.pwfl.workflow.activity.internal.ActivityFinderImpl;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The engine writes its processes, activities and assignments to its instance tables as they
 * change; the activity finder reads them back through the program's Hibernate mapping.
 */
class ActivityFinderTest {

    /**
     * Imports only the beans the finder needs, plus the database setup from XML, and enables
     * annotation-driven transactions for them.
     */
    @Configuration
    @EnableTransactionManagement
    @ImportResource("classpath:database-context.xml")
    @Import({SharkTransactionConfig.class, ActivityFinderImpl.class, ActivityDaoImpl.class, QueryExecutor.class})
    static class Context {
        /** The Hibernate transaction manager is the primary one, as in the root context. */
        @Bean
        static BeanFactoryPostProcessor primaryTransactionManager() {
            // Runs on the bean definitions before any bean is created, so the primary flag is set
            // before anything looks up a transaction manager by type. It relies on the imported
            // XML defining a bean named transactionManager; without one, getBeanDefinition throws
            // NoSuchBeanDefinitionException.
            return factory -> factory.getBeanDefinition("transactionManager").setPrimary(true);
        }
    }

    @Test
    void theFinderFollowsTheEnginesActivitiesAndAssignments() throws Exception {
        // The random part keeps the package and process definition ids apart from those uploaded
        // by earlier runs; it is also the base of the user name.
        String process = "find" + UUID.randomUUID().toString().replace("-", "");
        String user = "u" + process;
        // The process has two activities joined by one transition, and neither has an
        // implementation, so only the first exists after the start.
        String xpdl = "<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'><WorkflowProcesses>"
                + "<WorkflowProcess Id='" + process + "' Name='proc'><Activities>"
                + "<Activity Id='first' Name='First'><Implementation><No/></Implementation></Activity>"
                + "<Activity Id='second' Name='Second'><Implementation><No/></Implementation></Activity></Activities>"
                + "<Transitions><Transition Id='t1' From='first' To='second'/></Transitions>"
                + "</WorkflowProcess></WorkflowProcesses></Package>";
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Context.class)) {
            Properties settings = new Properties();
            // The defaults are read from the classpath. If the file is missing, the stream is null
            // and Properties.load throws a NullPointerException.
            try (InputStream in = getClass().getResourceAsStream("/config-defaults/PlusWorkflow.conf")) {
                settings.load(in);
            }
            settings.setProperty("AssignmentManagerClassName", "");
            settings.setProperty("ActivityCreationHookClassName", "");
            // Must come before any call to Shark.getInstance() or the engine manager below.
            Shark.configure(settings);
            SharkEngineManager.getInstance().uploadPackage(xpdl);
            SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
            Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser(null, user, "", "First", "Last", "");
            // This one transaction carries every engine call of the test, up to the unlock and
            // release at the end.
            SharkTransaction t = Shark.getInstance().createTransaction();
            SharkConnection connection = Shark.getInstance().getSharkConnection();
            connection.connect(t, user, "", "", "");
            WfProcess wfProcess = connection.createProcess(t, process + "_pkg", process);
            wfProcess.start(t);
            String processId = wfProcess.key(t);
            ActivityFinder finder = context.getBean(ActivityFinder.class);

            // Only the first activity has been created, so exactly one row is expected. Its
            // process and process definition must match the ones just started.
            List<Activity> assigned = finder.findActivitiesAssignedToUser(user, "process");
            assertEquals(1, assigned.size());
            Activity first = assigned.get(0);
            assertEquals("first", first.getActivityDefinitionId());
            assertEquals(ActivityState.NOT_STARTED, first.getState());
            assertEquals(processId, first.getProcess().getProcessId());
            assertEquals(process, first.getProcess().getProcessDefinition().getProcessDefinitionId());
            // Narrowing the same query to the started process must still find that one activity.
            assertEquals(1, finder.findActivitiesAssignedToUserFromProcess(user, processId).size());

            // Walks from the process to its first activity and takes the first of at most one of
            // its assignments.
            WfAssignment assignment = wfProcess.get_iterator_step(t).get_next_object(t).get_sequence_assignment(t, 1)[0];
            // Accepting the assignment is what the next assertions observe: the activity becomes
            // RUNNING, and the user becomes its resource and the user name on its assignment.
            assignment.set_accepted_status(t, true);
            Activity accepted = finder.getActivity(processId, first.getActivityId(), "assignments");
            assertEquals(ActivityState.RUNNING, accepted.getState());
            assertEquals(user, accepted.getResourceId());
            assertEquals(user, accepted.getAssignments().iterator().next().getUserName());
            // Completing the first activity follows the transition, so the engine creates the
            // second one.
            assignment.activity(t).complete(t);

            List<Activity> opened = finder.findOpenedActivities(processId);
            assertEquals(1, opened.size());
            assertEquals("second", opened.get(0).getActivityDefinitionId());
            // Both activities count here, whatever their state.
            assertEquals(2, finder.findByProcessId(processId).size());
            assertEquals(ActivityState.COMPLETED, finder.getActivity(processId, first.getActivityId()).getState());
            // An activity id that does not exist in the process yields null rather than an
            // exception.
            assertNull(finder.getActivity(processId, "none"));
            Shark.getInstance().unlockProcesses(t);
            t.release();
        }
    }
}
