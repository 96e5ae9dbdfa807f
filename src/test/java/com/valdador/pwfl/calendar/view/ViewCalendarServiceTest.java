/*
 * Within a calendar test context, stores a public saved view for one user and builds a view
 * calendar on it. It then shares the calendar with a colleague through the share service and
 * checks what the colleague may read, list and delete. A calendar without a view is refused.
 */
package com.valdador.pwfl.calendar.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.CalendarTestContext;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;
import com.valdador.pwfl.calendar.view.api.ViewCalendarShareService;
import com.valdador.pwfl.view.ViewAccessLevel;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ViewCalendarServiceTest {

    @Test
    void aViewCalendarIsSeenByItsOwnerAndThoseItIsSharedWith() {
        try (AnnotationConfigApplicationContext context = CalendarTestContext.start("com.valdador.pwfl.calendar.view", "com.valdador.pwfl.util")) {
            ViewCalendarService service = context.getBean(ViewCalendarService.class);
            User owner = CalendarTestContext.user(context);
            User colleague = CalendarTestContext.user(context);
            // The view row is saved through the current Hibernate session in a transaction, and
            // the saved object, now holding its id, is returned for the calendar to use.
            UserSearchViewTable view = CalendarTestContext.transaction(context).execute(status -> {
                UserSearchViewTable stored = UserSearchViewTable.builder().viewName("Leave").userName(owner.getUserName())
                        .accessLevel(ViewAccessLevel.PUBLIC).build();
                context.getBean(SessionFactory.class).getCurrentSession().save(stored);
                return stored;
            });

            // The padded name comes back trimmed when the calendar is read.
            ViewCalendar created = (ViewCalendar) service.createCalendar(ViewCalendar.builder().name(" Leave ").owner(owner).view(view)
                    .variableIdStartDateTime("date_from").durationMinutes(60L).build());
            // Before the share exists, the colleague cannot read the calendar.
            assertThrows(UnauthorizedCalendarOperationException.class, () -> service.getCalendar(created.getId(), colleague));
            // service.get supplies the calendar's entity for the share to point at, inside the
            // same transaction as the save.
            CalendarTestContext.transaction(context).executeWithoutResult(status -> context.getBean(ViewCalendarShareService.class)
                    .save(ViewCalendarShareEntity.builder().calendar(service.get(created.getId())).user(colleague).build()));

            ViewCalendar read = (ViewCalendar) service.getCalendar(created.getId(), colleague);
            assertEquals("Leave", read.getName());
            assertEquals(view.getId(), read.getView().getId());
            assertEquals(60L, read.getDurationMinutes());
            // The colleague is a new user, so the shared calendar is the only one listed.
            assertEquals(1, service.getCalendars(colleague).size());
            // A share lets the colleague read the calendar but not delete it.
            assertThrows(UnauthorizedCalendarOperationException.class, () -> service.deleteCalendar(created.getId(), colleague));
            assertThrows(EmptyPropertyCalendarException.class, () -> service.createCalendar(ViewCalendar.builder().name("No view").owner(owner)
                    .variableIdStartDateTime("date_from").build()));
        }
    }
}
