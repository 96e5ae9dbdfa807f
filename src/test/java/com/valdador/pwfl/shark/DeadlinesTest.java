/*
 * Tests the engine's deadline handling in two ways. The first test builds a one-off XPDL package
 * in memory, configures Shark from the default settings and uploads the package. It then creates a
 * user, starts a process and commits it before running the deadline check and reading each
 * activity's state. The second test calls Deadlines.days directly under a fixed default time zone
 * and compares the result with java.time's calendar arithmetic.
 */
package com.valdador.pwfl.shark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.transaction.SharkTransactionConfig;
import com.valdador.pwfl.workflow.WorkflowTestContext;

import java.io.InputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The deadline check goes over the engine's running processes: an open activity whose deadline has
 * passed is aborted and the process follows the transition of the deadline's exception.
 */
class DeadlinesTest {

    @Test
    void aPassedDeadlineAbortsTheActivityAndFollowsItsException() throws Exception {
        // A UUID without dashes makes the package, process and user ids unique per run, so they
        // never collide with definitions left in the shared engine by earlier runs.
        String process = "dl" + UUID.randomUUID().toString().replace("-", "");
        // The deadline condition 0 puts the deadline at the moment the activity opens. Its
        // exception name "late" matches the EXCEPTION condition of the only transition, which
        // leads to the escalated activity.
        String xpdl = "<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'><WorkflowProcesses>"
                + "<WorkflowProcess Id='" + process + "' Name='proc'><Activities>"
                + "<Activity Id='wait' Name='Wait'><Implementation><No/></Implementation>"
                + "<Deadline><DeadlineCondition>0</DeadlineCondition><ExceptionName>late</ExceptionName></Deadline></Activity>"
                + "<Activity Id='escalated' Name='Escalated'><Implementation><No/></Implementation></Activity></Activities>"
                + "<Transitions><Transition Id='t1' From='wait' To='escalated'><Condition Type='EXCEPTION'>late</Condition></Transition></Transitions>"
                + "</WorkflowProcess></WorkflowProcesses></Package>";
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(WorkflowTestContext.class,
                SharkTransactionConfig.class)) {
            Properties settings = new Properties();
            // Properties.load throws NullPointerException if the resource is not on the classpath,
            // so the test fails early when the defaults file is missing.
            try (InputStream in = getClass().getResourceAsStream("/config-defaults/PlusWorkflow.conf")) {
                settings.load(in);
            }
            // The defaults are loaded first and these two keys are overridden afterwards, because
            // Shark.configure reads the finished Properties.
            settings.setProperty("AssignmentManagerClassName", "");
            settings.setProperty("ActivityCreationHookClassName", "");
            Shark.configure(settings);
            SharkEngineManager.getInstance().uploadPackage(xpdl);
            // The package is synchronised after the upload and before createProcess names it by
            // package and process id.
            SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
            Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser(null, "u" + process, "", "F", "L", "");
            SharkTransaction t = Shark.getInstance().createTransaction();
            SharkConnection connection = Shark.getInstance().getSharkConnection();
            connection.connect(t, "u" + process, "", "", "");
            WfProcess wfProcess = connection.createProcess(t, process + "_pkg", process);
            wfProcess.start(t);
            // The order is commit, then unlocking the transaction's processes, then release, all
            // before the check runs.
            t.commit();
            Shark.getInstance().unlockProcesses(t);
            t.release();
            // The pause lets the clock move past the moment the zero-length deadline was set.
            Thread.sleep(5);

            new Deadlines().checkDeadlines();

            List<String> states = new ArrayList<>();
            WfActivityIterator activities = wfProcess.get_iterator_step(null);
            // Counts down from how_many only to take that many items; the list keeps the
            // iterator's order, which the assert expects to be Wait then Escalated.
            for (int i = activities.how_many(null); i > 0; i--) {
                WfActivity activity = activities.get_next_object(null);
                states.add(activity.name(null) + ":" + activity.state(null));
            }
            // Wait is aborted by the deadline, and Escalated is created by the exception
            // transition but not started.
            assertEquals(List.of("Wait:closed.aborted", "Escalated:open.not_running.not_started"), states);
        }
    }

    @Test
    void aDaysDeadlineOverTheSpringClockChangeKeepsItsDayAndHour() {
        // The default zone is JVM-wide, so it is saved here and restored in the finally block to
        // keep other tests unaffected.
        TimeZone defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            ZonedDateTime friday = ZonedDateTime.of(2026, 3, 27, 10, 0, 0, 0, ZoneId.of("Europe/Warsaw"));
            // Three days from a Friday at 10:00 spans the Sunday clock change, so the expected
            // result is Monday at 10:00 local time, which is 71 elapsed hours, not 72.
            assertEquals(Date.from(friday.plusDays(3).toInstant()), Deadlines.days(Date.from(friday.toInstant()), 3, false, false));
        } finally {
            TimeZone.setDefault(defaultZone);
        }
    }
}
