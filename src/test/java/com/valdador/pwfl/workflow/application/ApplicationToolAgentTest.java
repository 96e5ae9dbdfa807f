/*
 * Checks that a process whose first activity is a tool activity runs through the engine and then
 * moves on. openActivities uploads a one-off XPDL package with a tool activity "run" and a
 * transition to an activity "check" that has no implementation. It starts one process instance
 * inside a single engine transaction and returns the names of the activities left open and not
 * started. The test opens the root context before either call. It expects "check" for a registered
 * application and a BaseException for an application that nothing registers.
 */
package com.valdador.pwfl.workflow.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.StartTestContext;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A tool activity of a process runs the registered application that its tool names, through the
 * engine's default tool agent, as the program's root context starts the engine.
 */
class ApplicationToolAgentTest {

    private static List<String> openActivities(String application) throws Exception {
        // A random suffix gives each call its own package and process id, so the two calls in the
        // test, and any earlier uploads to the same engine, never clash. Removing the dashes
        // leaves only letters and digits.
        String process = "h7tool" + UUID.randomUUID().toString().replace("-", "");
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'>"
                + "<WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='loop'><Applications>"
                + "<Application Id='" + application + "' Name='" + application + "'/></Applications><Activities>"
                + "<Activity Id='run' Name='run'><Implementation><Tool Id='" + application + "' Type='APPLICATION'/></Implementation></Activity>"
                + "<Activity Id='check' Name='check'><Implementation><No/></Implementation></Activity></Activities>"
                + "<Transitions><Transition Id='t1' From='run' To='check'/></Transitions>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        // Runs before createProcess, which looks up the uploaded package by its id.
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        SharkTransaction t = Shark.getInstance().createTransaction();
        SharkConnection connection = Shark.getInstance().getSharkConnection();
        // Connects as admin, and all later calls pass the same transaction t.
        connection.connect(t, "admin", "", "", "");
        WfProcess wfProcess = connection.createProcess(t, process + "_pkg", process);
        try {
            // For a registered application the tool activity finishes inside start, and the
            // transition leaves "check" open and not started. For an unregistered one the failure
            // surfaces here and goes to the catch.
            wfProcess.start(t);
            List<String> open = new ArrayList<>();
            // A count of 0 asks the iterator for every remaining activity; the test expects
            // exactly one.
            for (WfActivity activity : wfProcess.get_activities_in_state(t, "open.not_running.not_started").get_next_n_sequence(t, 0)) {
                open.add(activity.name(t));
            }
            // The commit comes only after the names are read, because activity.name(t) still uses
            // the transaction.
            t.commit();
            return open;
        } catch (Exception e) {
            // Rolls back on any failure and rethrows it unchanged, so the test can check that the
            // type is BaseException.
            t.rollback();
            throw e;
        }
    }

    @Test
    void theToolRunsTheRegisteredApplicationAndTheProcessGoesOn() throws Exception {
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        // Try-with-resources on an existing variable closes the root context even when an
        // assertion fails.
        try (root) {
            assertEquals(List.of("check"), openActivities("whileLoopStartAppId"));
            // an application that no class registers fails the tool, and the engine's call with it
            assertThrows(BaseException.class, () -> openActivities("h7-not-registered"));
        }
    }
}
