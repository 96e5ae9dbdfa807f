/*
 * Checks that exporting process calendars writes the owner, the criteria and the creation type as
 * plain strings. The test starts a calendar test context, creates one calendar with a single
 * variable criterion through the calendar service, and then exports every process calendar inside
 * a transaction. It picks out its own calendar by its unique name and compares the DTO fields with
 * what was built.
 */
package com.valdador.pwfl.configuration.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.CalendarTestContext;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.process.ProcessCalendarCriteria;
import com.valdador.pwfl.calendar.process.ProcessCalendarCriteriaOperator;
import com.valdador.pwfl.calendar.process.ProcessCalendarCriteriaType;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.configuration.calendar.processcalendar.ConfigurationExportProcessCalendars;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendar;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendarCriteria;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ConfigurationExportProcessCalendarsTest {

    /** A process calendar is exported with its owner by name and its criteria and creation type by their constant names, as the import reads them back. */
    @Test
    void aProcessCalendarIsExportedWithItsOwnerAndCriteria() {
        // The context leaves out classes whose names match either pattern and scans the three
        // packages; try-with-resources closes it even when an assertion fails.
        try (AnnotationConfigApplicationContext context = CalendarTestContext.startWithout(".*ShareServiceImpl|.*ImportStrategy",
                "com.valdador.pwfl.calendar.process", "com.valdador.pwfl.util", "com.valdador.pwfl.configuration.calendar.processcalendar")) {
            User owner = CalendarTestContext.user(context);
            // The random suffix keeps the name unique, so the filter in the export finds exactly
            // this calendar even if other calendars already exist.
            String name = "Leave " + UUID.randomUUID();
            context.getBean(ProcessCalendarService.class).createCalendar(ProcessCalendar.builder().name(name).owner(owner)
                    .processDefId("leave_request").variableIdStartDateTime("date_from").variableIdEndDateTime("date_to")
                    .criteria(Set.of(new ProcessCalendarCriteria(ProcessCalendarCriteriaType.VARIABLE, "state", ProcessCalendarCriteriaOperator.EQUAL, "approved")))
                    .build());

            // The export runs inside a transaction from the test context; orElseThrow fails the
            // test if no exported calendar carries the name.
            ConfigurationDtoProcessCalendar exported = CalendarTestContext.transaction(context).execute(status ->
                    context.getBean(ConfigurationExportProcessCalendars.class).exportProcessCalendars().stream()
                            .filter(dto -> dto.getName().equals(name)).findFirst().orElseThrow());
            // Only one criterion was given to the builder, so index 0 is that criterion.
            ConfigurationDtoProcessCalendarCriteria criteria = exported.getCriteria().getList().get(0);

            assertEquals(owner.getUserName(), exported.getOwner());
            assertEquals("leave_request", exported.getProcessDefId());
            // The builder set no creation type, and the test expects the export to write
            // "DISABLED" for it.
            assertEquals("DISABLED", exported.getProcessCreateType());
            assertEquals("VARIABLE", criteria.getType());
            assertEquals("EQUAL", criteria.getOperator());
            assertEquals("approved", criteria.getValue());
        }
    }
}
