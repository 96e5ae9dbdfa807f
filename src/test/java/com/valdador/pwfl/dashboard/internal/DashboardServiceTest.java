/*
 * Starts the program's full root context once, with its database, and calls the dashboard service
 * bean. Each test saves its users through the user DAO. The user made current goes into the
 * thread's user context, which the service reads when a call names no user, and that context is
 * cleared after every test. Work runs inside a transaction template whose status is set
 * rollback-only in a finally block. The tests cover naming and the default choice, refusal to
 * other users, ownership of shared dashboards, gadget import and append, and the hand-over at
 * deactivation.
 */
package com.valdador.pwfl.dashboard.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.StartTestContext;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.dashboard.exception.DashboardAlreadyExistsException;
import com.valdador.pwfl.dashboard.exception.UnauthorizedException;
import com.valdador.pwfl.dashboard.hook.helper.DeactivateUserHookHelper;
import com.valdador.pwfl.dashboard.internal.sharing.EveryoneShare;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The users' dashboards through the DashboardService bean of the program's root context, for the
 * user of the thread's user context; every test rolls its rows back.
 */
class DashboardServiceTest {

    /**
     * The context is built in start and closed in stop, and the service bean is looked up from it
     * only once.
     */
    private static XmlWebApplicationContext root;
    private static DashboardService service;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        service = root.getBean(DashboardService.class);
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    @AfterEach
    void leaveUserContext() {
        UserContext.deactivate();
    }

    /**
     * Lets test bodies throw checked exceptions, which the template's callback cannot throw.
     */
    private interface Work {
        void run() throws Exception;
    }

    /**
     * A checked exception is wrapped in an IllegalStateException so the template sees a runtime
     * failure. Failed assertions are errors and pass through unwrapped. Rollback-only is set in
     * finally, so the rows are dropped whether the work passes or fails.
     */
    private static void inRolledBackTransaction(Work work) {
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            try {
                work.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                status.setRollbackOnly();
            }
        });
    }

    /**
     * The random name keeps users of different tests and runs apart. When current is true, the
     * user also replaces whoever was the thread's current user.
     */
    private static User user(boolean current) {
        User user = new User("dash-" + UUID.randomUUID(), "x");
        root.getBean(UserDao.class).save(user);
        if (current) {
            UserContext.activate(UserInfo.of(user));
        }
        return user;
    }

    /** A user's dashboard: its name is the user's once, it is the user's first until another is made the default, and another user may not open it. */
    @Test
    void aUsersDashboardIsTheirsAndTheDefaultTheyChoose() {
        inRolledBackTransaction(() -> {
            User other = user(false);
            User owner = user(true);
            // With no user argument, the dashboard goes to the current user, owner. A second
            // "Desk" for the same user is refused.
            UserDashboard desk = (UserDashboard) service.createDashboard("Desk", "mine", "D", null);
            assertThrows(DashboardAlreadyExistsException.class, () -> service.createDashboard("Desk", null, null, null));
            // With one dashboard and no default set, the oldest, Desk, is returned.
            assertEquals(desk, service.getDefaultOrOldestDashboard());

            UserDashboard board = (UserDashboard) service.createDashboard(owner, "Board", null, "B", "blue");
            service.setUserDefaultDashboard(owner, board);
            assertEquals(board, service.getDefaultOrOldestDashboard());
            // other may not take owner's dashboard as their own default.
            assertThrows(UnauthorizedException.class, () -> service.setUserDefaultDashboard(other, board));

            // Once other is current, Desk is neither theirs nor shared with them, so reading it or
            // deleting it by id is refused.
            UserContext.activate(UserInfo.of(other));
            assertThrows(UnauthorizedException.class, () -> service.getDashboard(desk.getId()));
            assertThrows(UnauthorizedException.class, () -> service.deleteDashboard(desk.getId()));
        });
    }

    /** A user with whom a dashboard is shared may not make it theirs by updating it. */
    @Test
    void aSharedDashboardStaysItsOwners() {
        inRolledBackTransaction(() -> {
            user(true);
            UserDashboard desk = (UserDashboard) service.createDashboard("Desk", null, null, null);
            EveryoneShare share = new EveryoneShare();
            share.setDashboard(desk);
            desk.getDashboardShares().add(share);
            // The flush writes the share row, and evict detaches desk. The owner change below is
            // then not written by dirty checking and reaches the service only through
            // updateDashboard. user(true) also makes the new user current, so the update is tried
            // by a user the dashboard is shared with.
            root.getBean(SessionFactory.class).getCurrentSession().flush();
            root.getBean(SessionFactory.class).getCurrentSession().evict(desk);
            desk.setOwner(user(true));
            assertThrows(UnauthorizedException.class, () -> service.updateDashboard(desk));
        });
    }

    /** Gadgets imported from another dashboard go below the target's own, with their values; a gadget that no plugin defines is not appended. */
    @Test
    void importedGadgetsGoBelowTheTargetsOwn() {
        inRolledBackTransaction(() -> {
            user(true);
            UserDashboard source = (UserDashboard) service.createDashboard("Source", null, null, null);
            DashboardGadget notes = new DashboardGadget(source, "notes", new Layout(2, 6, 3, 0, false));
            notes.getGadgetProperties().add(new DashboardGadgetProperty(notes, "title", "Mine"));
            source.getDashboardGadgets().add(notes);
            UserDashboard target = (UserDashboard) service.createDashboard("Target", null, null, null);
            target.getDashboardGadgets().add(new DashboardGadget(target, "clock", new Layout(0, 6, 4, 0, false)));

            service.importGadgets(target, source);

            // The copy is found by key in the target's own list, and it carries the source's
            // stored property value.
            DashboardGadget copy = target.getDashboardGadgets().stream().filter(gadget -> gadget.getKey().equals("notes")).findFirst().orElseThrow();
            assertEquals(6, copy.getLayout().getPositionY());
            assertEquals("Mine", copy.getGadgetProperties().iterator().next().getValue());
            // An append with a key that no plugin defines returns an unsuccessful result. The
            // count stays at two: the clock and the imported notes.
            assertFalse(service.appendGadgetToDashboard(target.getId(), "no-such-gadget", Map.of(), null).isSuccess());
            assertEquals(2, target.getDashboardGadgets().size());
        });
    }

    /** The deactivation of a user hands the user's dashboards to another, renamed where the other already holds the name. */
    @Test
    void aDeactivatedUsersDashboardsGoToAnotherUnderAFreeName() {
        inRolledBackTransaction(() -> {
            User heir = user(false);
            User leaving = user(true);
            service.createDashboard("Desk", null, null, null);
            service.createDashboard(heir, "Desk", null, null, null);
            // The heir is put in the extra transfers under the dashboard hook's key, where the
            // assignment step looks for the receiving user.
            Deactivation deactivation = Deactivation.create(leaving.getUserName(), List.of());
            deactivation.getExtraTransfers().put("dashboardDeactivationHook", heir);

            // Both users own a "Desk", so the moved one takes a "_1" suffix. The heir ends with
            // Desk and Desk_1, and the leaving user with none.
            root.getBean(DeactivateUserHookHelper.class).executeDashboardAssignments(deactivation);

            assertEquals(List.of(), root.getBean(DashboardDao.class).getDashboardsOwnedByUser(leaving.getUserName()));
            assertEquals(Set.of("Desk", "Desk_1"), root.getBean(DashboardDao.class).getDashboardsOwnedByUser(heir.getUserName()).stream()
                    .map(UserDashboard::getName).collect(Collectors.toSet()));
        });
    }
}
