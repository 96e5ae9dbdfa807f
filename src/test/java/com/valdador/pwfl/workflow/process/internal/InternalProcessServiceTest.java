/*
 * Checks the internal process service and the comment service against one process created at
 * startup from a single-activity definition. start uploads the package, creates the process and
 * keeps its only open activity, and both tests work on that pair. The status test writes rows into
 * pm_activity_status directly to steer which refusal checkIfCanOpen reports. stop deletes the
 * status and comment rows written for the process before closing the context.
 */
package com.valdador.pwfl.workflow.process.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.hibernate.query.NamedParametersQuery;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAccepted;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptedOrAcceptingByAnotherUser;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptingByAnotherUser;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.AopTestUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The process internals of the root context: the process tree and who may open an activity (the
 * activity's stored status tells why another may not), and the comments on a process's activities.
 */
class InternalProcessServiceTest {

    private static final String SUFFIX = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private static final String PROCESS = "ip" + SUFFIX;
    private static final String USER = "ip-" + SUFFIX;

    private static XmlWebApplicationContext root;
    /**
     * Set once in start. Both tests and the cleanup in stop use them.
     */
    private static String processId;
    private static String activityId;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + PROCESS + "_pkg' Name='pkg'>"
                + "<WorkflowProcesses><WorkflowProcess Id='" + PROCESS + "' Name='Invoice'><Activities><Activity Id='check' Name='Check'>"
                + "<Implementation><No/></Implementation></Activity></Activities></WorkflowProcess></WorkflowProcesses></Package>");
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId(PROCESS + "_pkg");
        definition.setProcessDefId(PROCESS);
        definition.setCreator(USER);
        definition.setVariables(Map.of());
        processId = ServiceFactory.getProcessService().createProcess(definition);
        activityId = root.getBean("sharkActivityFinder", ActivityFinder.class).findOpenedActivities(processId).get(0).getActivityId();
    }

    @AfterAll
    static void stop() {
        // Each entry joins a table name with its process-id column, so one DELETE template serves
        // both tables.
        for (String table : new String[] { "pm_activity_status WHERE process_id", "pm_activitycomments WHERE processid" }) {
            new NamedParametersQuery("DELETE FROM " + table + " = :processId", Map.of("processId", processId), null).executeUpdate();
        }
        root.close();
    }

    @Test
    void theAssigneeOpensTheActivityAndAnotherUserLearnsFromItsStatusWhyNot() throws Exception {
        InternalProcessService processes = root.getBean(InternalProcessService.class);
        // A process with no sub-processes yields a set holding only its own id.
        assertEquals(Set.of(processId), processes.getProcessAndSubProcessIds(processId));

        // The open checks take an engine transaction, which is released in finally whether or not
        // the assertions pass.
        SharkTransaction t = Shark.getInstance().createTransaction();
        try {
            // The creator may open the activity, and the result resolves back to the same activity
            // key.
            assertEquals(activityId, processes.checkIfCanOpen(t, USER, processId, activityId).activity(t).key(t));
            // With status type 0 as the newest row, another user's attempt fails with the combined
            // exception whose cause is AlreadyAccepted. With type 1, the cause is
            // AlreadyAcceptingByAnotherUser.
            status(0);
            assertInstanceOf(AlreadyAccepted.class, assertThrows(AlreadyAcceptedOrAcceptingByAnotherUser.class,
                    () -> processes.checkIfCanOpen(t, "other-" + SUFFIX, processId, activityId)).getCause());
            status(1);
            assertInstanceOf(AlreadyAcceptingByAnotherUser.class, assertThrows(AlreadyAcceptedOrAcceptingByAnotherUser.class,
                    () -> processes.checkIfCanOpen(t, "other-" + SUFFIX, processId, activityId)).getCause());
        } finally {
            t.release();
        }
    }

    @Test
    void aCommentIsSavedWithItsDefinitionsAndReadWithItsProcessAndTheHistoryCommentsRightLetsAnyoneComment() throws Exception {
        CommentService comments = ServiceFactory.getCommentService();
        // Unwraps the service proxy to call canUserAddComment on the implementation.
        CommentServiceImpl impl = AopTestUtils.getTargetObject(comments);
        Comment comment = new Comment();
        comment.setProcessId(processId);
        comment.setActivityId(activityId);
        comment.setUserId(USER);
        comment.setComment("checked");
        // Only the process id, activity id, user and text are set. The saved comment comes back
        // with the definition ids of its process and activity filled in.
        comments.createComment(comment);
        List<Comment> saved = comments.getCommentsForProcess(processId);
        assertEquals(1, saved.size());
        assertEquals(PROCESS, saved.get(0).getProcessDefId());
        assertEquals("check", saved.get(0).getActivityDefId());
        // Text of only whitespace is refused with EmptyPropertyException.
        comment.setComment(" ");
        assertThrows(EmptyPropertyException.class, () -> comments.createComment(comment));
        Comment longComment = new Comment();
        longComment.setProcessId(processId);
        longComment.setActivityId(activityId);
        longComment.setUserId(USER);
        // A 4001-character comment is accepted, and the longest text read back is 4000 characters,
        // so it is stored cut to that length.
        longComment.setComment("x".repeat(4001));
        comments.createComment(longComment);
        assertEquals(4000, comments.getCommentsForProcess(processId).stream().mapToInt(c -> c.getComment().length()).max().getAsInt());

        String other = "other-" + SUFFIX;
        // The commenting user may comment, while another user may not until granted the
        // history-comments right for this definition. The right is removed again afterwards.
        assertTrue(impl.canUserAddComment(processId, activityId, USER));
        assertFalse(impl.canUserAddComment(processId, activityId, other));
        Authorization.addRight("system.workflow.processes.historycomments." + PROCESS, other, false);
        assertTrue(impl.canUserAddComment(processId, activityId, other));
        Authorization.deleteRight("system.workflow.processes.historycomments." + PROCESS, other, false);
    }

    /**
     * Clears the newest flag on every status row of the process, then inserts a row with the given
     * type. The new row's status_is_newest is left to the column default.
     */
    private static void status(int type) {
        new NamedParametersQuery("UPDATE pm_activity_status SET status_is_newest = false WHERE process_id = :processId",
                Map.of("processId", processId), null).executeUpdate();
        new NamedParametersQuery("INSERT INTO pm_activity_status (process_id, activity_id, status_type) VALUES (:processId, :activityId, :type)",
                Map.of("processId", processId, "activityId", activityId, "type", type), null).executeUpdate();
    }
}
