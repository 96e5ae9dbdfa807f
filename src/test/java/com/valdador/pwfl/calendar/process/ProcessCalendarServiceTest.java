/*
 * Creates a process calendar through the service bean of a calendar test context and reads it back
 * as its owner. It checks the stored process definition, the default creation type, the one
 * criterion and the name returned as its translation, then shows that a second user and a calendar
 * without a process are refused.
 */
package com.valdador.pwfl.calendar.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.CalendarTestContext;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ProcessCalendarServiceTest {

    @Test
    void theOwnerKeepsHisProcessCalendarWithItsCriteriaAndOthersAreRefused() {
        // The try block closes the context when the test ends, whether it passes or fails.
        try (AnnotationConfigApplicationContext context = CalendarTestContext.startWithout(".*ShareServiceImpl",
                "com.valdador.pwfl.calendar.process", "com.valdador.pwfl.util")) {
            ProcessCalendarService service = context.getBean(ProcessCalendarService.class);
            User owner = CalendarTestContext.user(context);

            ProcessCalendar created = (ProcessCalendar) service.createCalendar(ProcessCalendar.builder().name("Leave").owner(owner)
                    .processDefId("leave_request").variableIdStartDateTime("date_from").variableIdEndDateTime("date_to")
                    .criteria(Set.of(new ProcessCalendarCriteria(ProcessCalendarCriteriaType.VARIABLE, "state", ProcessCalendarCriteriaOperator.EQUAL, "approved")))
                    .build());
            ProcessCalendar read = (ProcessCalendar) service.getCalendar(created.getId(), owner);

            assertEquals("leave_request", read.getProcessDefId());
            // The builder sets no process creation type, so DISABLED is what the service stores
            // when none is given.
            assertEquals(ProcessCreateType.DISABLED, read.getProcessCreateType());
            // Taking the first element is enough because the set holds exactly one criterion.
            assertEquals("approved", read.getCriteria().iterator().next().value());
            assertEquals("Leave", service.getCalendarTranslation(created.getId(), TranslatedFieldType.NAME, Locale.ENGLISH));
            // Each call to user gives another user, so this one is not the owner.
            assertThrows(UnauthorizedCalendarOperationException.class, () -> service.getCalendar(created.getId(), CalendarTestContext.user(context)));
            // With no process definition or date variables set, creation fails before anything is
            // stored.
            assertThrows(EmptyPropertyCalendarException.class, () -> service.createCalendar(ProcessCalendar.builder().name("No process").owner(owner).build()));
        }
    }
}
