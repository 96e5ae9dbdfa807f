/*
 * Boots the full root application context and stores two users, a resource group and a room that
 * allows no overlaps, sharing the room with one user only. It also starts a Shark workflow process
 * to book against. The test then acts as the shared user through UserContext to make, refuse,
 * delete and remake bookings, adds a recurring event on the room through its DAO, and switches to
 * the unshared user at the end. One random id names everything, so repeated runs do not meet each
 * other's rows.
 */
package com.valdador.pwfl.calendar.processReservation;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntity;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntityDao;
import com.valdador.pwfl.calendar.processReservation.exception.ProcessDoesNotExistException;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntityDao;
import com.valdador.pwfl.calendar.resource.CalendarResourceOverlappingEventsOptions;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceOccupiedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntityDao;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A process books a calendar resource through the reservation service that the root context offers
 * to plug-ins: for a user it is shared with, once a period when the resource allows no overlaps, and
 * only for a process that exists.
 */
class ProcessReservationServiceTest {

    @Test
    void aRunningProcessBooksASharedResourceOncePerPeriod() throws Exception {
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        // Hyphens are removed so the process and package ids built from this value hold only hex
        // digits after their prefixes.
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            TransactionTemplate transaction = new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
            // The users are written in a transaction of their own, so they are committed before
            // any service looks them up.
            transaction.executeWithoutResult(status -> {
                root.getBean(UserDao.class).save(new User("booker-" + id, "secret"));
                root.getBean(UserDao.class).save(new User("guest-" + id, "secret"));
            });
            CalendarResourceGroup rooms = root.getBean(CalendarResourceGroupService.class)
                    .createCalendarResourceGroup(CalendarResourceGroup.builder().name("Rooms " + id).build());
            // The room is saved straight through the DAO, whose save returns the new id, inside
            // the group the service just created; NEVER makes any overlap on it a conflict.
            Long room = transaction.execute(status -> root.getBean(CalendarResourceEntityDao.class).save(CalendarResourceEntity.builder()
                    .name("Room " + id).allowOverlappingEvents(CalendarResourceOverlappingEventsOptions.NEVER)
                    .resourceGroup(root.getBean(CalendarResourceGroupEntityDao.class).get(rooms.getId())).build()));
            // Only the booker gets a share, and the guest's refusal at the end rests on this.
            root.getBean(CalendarResourceShareService.class).createCalendarResourceShare(
                    CalendarResourceShare.builder().username("booker-" + id).resourceId(room).build());
            String processId = startProcess("res" + id);

            ProcessReservationService reservations = root.getBean(ProcessReservationService.class);
            LocalDateTime ten = LocalDateTime.of(2026, 3, 2, 10, 0);
            // The reservation service checks shares for the user made active here; the finally
            // block clears it.
            UserContext.activate("booker-" + id);
            long first = reservations.createReservation(processId, room, false, ten, ten.plusHours(1), "Meeting");
            // Half past ten to noon overlaps the first booking's ten to eleven, so the room
            // refuses it.
            assertThrows(CalendarResourceOccupiedException.class,
                    () -> reservations.createReservation(processId, room, false, ten.plusMinutes(30), ten.plusHours(2), "Meeting"));
            // The period is free, so only the unknown process id can cause this refusal.
            assertThrows(ProcessDoesNotExistException.class,
                    () -> reservations.createReservation("missing-" + id, room, false, ten.plusHours(3), ten.plusHours(4), "Meeting"));
            reservations.deleteReservation(first);
            // Once the first booking is deleted, the same overlapping period is accepted, and the
            // new id is larger than the deleted one.
            assertTrue(reservations.createReservation(processId, room, false, ten.plusMinutes(30), ten.plusHours(2), "Meeting") > first);
            // A weekly event with the room meets an all-day booking on the booking's last day.
            transaction.executeWithoutResult(status -> root.getBean(UserCalendarEventEntityDao.class).save(UserCalendarEventEntity.builder()
                    .name("Weekly " + id).owner(root.getBean(UserDao.class).findOneByProperty("userName", "booker-" + id))
                    .startDateTimeUTC(LocalDateTime.of(2026, 3, 9, 14, 0)).endDateTimeUTC(LocalDateTime.of(2026, 3, 9, 15, 0))
                    .durationMinutes(60L).recurrencePattern("FREQ=WEEKLY;COUNT=3")
                    .resources(List.of(root.getBean(CalendarResourceEntityDao.class).get(room))).build()));
            // The event was stored through the event DAO and not through the reservation service,
            // so the occupied check counts such events as well as reservations. The series' first
            // occurrence lies before the booking starts, so only a later weekly repeat can cause
            // the conflict.
            assertThrows(CalendarResourceOccupiedException.class, () -> reservations.createReservation(processId, room, true,
                    LocalDateTime.of(2026, 3, 10, 0, 0), LocalDateTime.of(2026, 3, 16, 0, 0), "Trip"));

            UserContext.activate("guest-" + id);
            // The guest has no share of the room, so even a free period is refused with a
            // permission error.
            assertThrows(CalendarResourcePermissionException.class,
                    () -> reservations.createReservation(processId, room, false, ten.plusHours(5), ten.plusHours(6), "Meeting"));
        } finally {
            // The active user is cleared before the context closes, whether or not an assertion
            // failed.
            UserContext.deactivate();
            root.close();
        }
    }

    /**
     * Deploys a one-activity process definition named after the given id, then creates and starts
     * an instance of it in its own Shark transaction. It returns the instance key, which the
     * reservation service takes as a process id.
     */
    private static String startProcess(String process) throws Exception {
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process
                + "_pkg' Name='pkg'><WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='proc'><Activities>"
                + "<Activity Id='wait' Name='Wait'><Implementation><No/></Implementation></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        // Synchronizing makes the engine take up the package just uploaded before an instance of
        // it is created.
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        SharkTransaction t = Shark.getInstance().createTransaction();
        SharkConnection connection = Shark.getInstance().getSharkConnection();
        connection.connect(t, "admin", "", "", "");
        WfProcess wfProcess = connection.createProcess(t, process + "_pkg", process);
        wfProcess.start(t);
        // The commit comes before unlocking and releasing, so the started process is stored when
        // its locks are let go.
        t.commit();
        Shark.getInstance().unlockProcesses(t);
        t.release();
        // The key is read after the transaction is released, so it is requested with no
        // transaction.
        return wfProcess.key(null);
    }
}
