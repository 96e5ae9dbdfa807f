/*
 * Fills a task-list query row through reflection and maps it to a user activity. The test checks
 * the state, the deadline flag, the start time, and how delegations are split among the assignees.
 * A second test joins process fields in the style chosen by the export format.
 */
package com.valdador.pwfl.workflow.activity.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.UserActivityAssignee;
import com.valdador.pwfl.workflow.activity.internal.UserActivityQueryResult;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityProcessFieldDto;
import com.valdador.pwfl.workflow.assignment.TransferType;

import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The task list's rows: each assignee gets the delegations made to it, and the process fields are
 * joined per export format.
 */
class UserActivityMapperTest {

    /**
     * Built directly, without a Spring context.
     */
    private final UserActivityMapper mapper = new UserActivityMapper();

    @Test
    void assigneesGetTheDelegationsMadeToThem() {
        UserActivityQueryResult row = new UserActivityQueryResult();
        // The row's fields are set by reflection; the start date arrives as a BigInteger of
        // milliseconds, which becomes getTime() 1000.
        ReflectionTestUtils.setField(row, "activityDate", BigInteger.valueOf(1000L));
        ReflectionTestUtils.setField(row, "activityState", "open.running");
        // A deadline of 5000 is reported exceeded, while 0 further down is not, so zero reads as
        // having no deadline.
        ReflectionTestUtils.setField(row, "deadline", 5000L);
        ReflectionTestUtils.setField(row, "assignees", "anna,piotr");
        // Entries are separated by semicolons, each being delegate, assignee and type. The third
        // entry goes to the first assignee as MOVE. The first two go, in order, to the second
        // assignee: SUBSTITUTION first, then a type the mapper leaves null.
        ReflectionTestUtils.setField(row, "delegates", "jan,piotr,substitution;ewa,piotr,unknown;jan,anna,move");

        UserActivity activity = mapper.toUserActivity(row);

        assertEquals(ActivityState.RUNNING, activity.getActivityState());
        assertTrue(activity.isDeadlineExceeded());
        assertEquals(1000L, activity.getActivityStart().getTime());
        UserActivityAssignee anna = activity.getAssignees().get(0);
        assertEquals("jan", anna.getSubstitutions().get(0).getUserId());
        assertEquals(TransferType.MOVE, anna.getSubstitutions().get(0).getSubstitutionType());
        UserActivityAssignee piotr = activity.getAssignees().get(1);
        assertEquals(2, piotr.getSubstitutions().size());
        assertEquals(TransferType.SUBSTITUTION, piotr.getSubstitutions().get(0).getSubstitutionType());
        assertNull(piotr.getSubstitutions().get(1).getSubstitutionType());

        ReflectionTestUtils.setField(row, "deadline", 0L);
        // A row with no delegates at all still maps.
        ReflectionTestUtils.setField(row, "delegates", null);
        assertFalse(mapper.toUserActivity(row).isDeadlineExceeded());
    }

    @Test
    void processFieldsAreOnePerLineInPdfsOnly() {
        List<UserActivityProcessFieldDto> fields = List.of(
                UserActivityProcessFieldDto.builder().translatedName("A").value("1").build(),
                UserActivityProcessFieldDto.builder().translatedName("B").value("2;3").build());

        // A "pdf" export puts one field per line, while "XLS" joins fields with semicolons.
        // Semicolons inside a value, as in "2;3", are kept as they are.
        assertEquals("A: 1\nB: 2;3", mapper.formatProcessFields(fields, "pdf"));
        assertEquals("A: 1;B: 2;3", mapper.formatProcessFields(fields, "XLS"));
    }
}
