/*
 * Configures the Shark engine with LockingToolAgentManager and uploads a package whose process
 * runs two tool activities in turn. The first is marked ACCEPT_SEQUENTIALLY true and the second
 * false, and both are carried out by a tool agent that records each application name it is asked
 * to run. Starting the process as the admin and committing runs both tools. The test then checks
 * the order of the runs, and checks that a lock row exists only for the first activity's
 * definition. That row is deleted afterwards.
 */
package com.valdador.pwfl.workflow.activity.locking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.transaction.SharkTransactionConfig;
import com.valdador.pwfl.workflow.WorkflowTestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.toolagent.AbstractToolAgent;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The tool agent manager that the engine settings name runs the tools of an activity marked
 * ACCEPT_SEQUENTIALLY under the lock on its definition, and the others as they come.
 */
class LockingToolAgentManagerTest {

    /**
     * Static because the engine creates the agent itself from its class name. It is never cleared,
     * so the assertion expects it to hold only this test's runs.
     */
    static final List<String> runs = new ArrayList<>();

    /**
     * Each application below names this class in its ToolAgentClass attribute.
     */
    public static class RecordingToolAgent extends AbstractToolAgent {
        @Override
        public void invokeApplication(SharkTransaction t, long handle, String applicationName, String processId,
                String assId, AppParameter[] parameters, Integer appMode) {
            // Only the application name is kept, which is enough to check the order of the runs.
            runs.add(applicationName);
        }
    }

    /**
     * Gives each activity a tool that refers to the application "<id>_app", and sets its
     * ACCEPT_SEQUENTIALLY attribute from the flag.
     */
    private static String activity(String id, boolean sequential) {
        return "<Activity Id='" + id + "' Name='" + id + "'><Implementation><Tool Id='" + id + "_app' Type='APPLICATION'/></Implementation>"
                + "<ExtendedAttributes><ExtendedAttribute Name='ACCEPT_SEQUENTIALLY' Value='" + sequential + "'/></ExtendedAttributes></Activity>";
    }

    private static String application(String id) {
        return "<Application Id='" + id + "_app' Name='" + id + "_app'><ExtendedAttributes><ExtendedAttribute Name='ToolAgentClass' Value='"
                + RecordingToolAgent.class.getName() + "'/></ExtendedAttributes></Application>";
    }

    @Test
    void runsTheToolsOfASequentialActivityUnderItsDefinitionsLock() throws Exception {
        String process = "locked" + UUID.randomUUID().toString().replace("-", "");
        String xpdl = "<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'><WorkflowProcesses>"
                + "<WorkflowProcess Id='" + process + "' Name='proc'><Applications>" + application("first") + application("second")
                + "</Applications><Activities>" + activity("first", true) + activity("second", false) + "</Activities>"
                + "<Transitions><Transition Id='t1' From='first' To='second'/></Transitions>"
                + "</WorkflowProcess></WorkflowProcesses></Package>";
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                WorkflowTestContext.class, ActivityLocking.class, SharkTransactionConfig.class)) {
            Properties settings = new Properties();
            // The settings start empty here and are not loaded from a defaults file; they name the
            // locking manager, the transaction factory and the administrator.
            settings.setProperty("ToolAgentManagerClassName", LockingToolAgentManager.class.getName());
            settings.setProperty("TransactionManagerClassName", "com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory");
            settings.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
            Shark.configure(settings);
            SharkEngineManager.getInstance().uploadPackage(xpdl);
            SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
            SharkTransaction t = Shark.getInstance().createTransaction();
            SharkConnection connection = Shark.getInstance().getSharkConnection();
            // Connects as the user named in DEFAULT_ADMINISTRATOR_USERNAME above.
            connection.connect(t, "admin", "", "", "");
            connection.createProcess(t, process + "_pkg", process).start(t);
            // Committed before the lock table is read through a separate JdbcTemplate on the
            // context's DataSource.
            t.commit();

            // The first activity's tool runs before the second's, following the single transition.
            assertEquals(List.of("first_app", "second_app"), runs);
            JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
            // Only the activity marked sequential left a lock row for its definition; the other
            // ran without one.
            assertEquals(List.of("first"), jdbc.queryForList(
                    "SELECT activitydefid FROM pm_activity_lock WHERE processdefid = ?", String.class, process));
            // Lock rows are keyed by process definition and stay behind otherwise.
            jdbc.update("DELETE FROM pm_activity_lock WHERE processdefid = ?", process);
        }
    }
}
