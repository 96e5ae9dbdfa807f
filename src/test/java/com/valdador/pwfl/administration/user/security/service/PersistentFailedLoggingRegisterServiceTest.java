/*
 * Tests the register of failed logins, with the service class itself and its DAO as the only
 * beans. Attempts are recorded by user name, counted within a time window and cleared by
 * invalidation. The context is built once and closed after all tests.
 */
package com.valdador.pwfl.administration.user.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.dao.PersistentFailedLoggingRegisterDaoImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class PersistentFailedLoggingRegisterServiceTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = AdministrationTestContext.start(PersistentFailedLoggingRegisterService.class, PersistentFailedLoggingRegisterDaoImpl.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void failedLoginsAreCountedInTheirWindowUntilInvalidated() {
        // A user saved through the test context, so the attempts below refer to an existing user
        // name.
        User user = AdministrationTestContext.user(context);
        PersistentFailedLoggingRegisterService service = context.getBean(PersistentFailedLoggingRegisterService.class);
        service.registerFailedLoginAttempt(user.getUserName());
        service.registerFailedLoginAttempt(user.getUserName());
        // An attempt for a name no user has raises no error and does not add to the real user's
        // count.
        service.registerFailedLoginAttempt("no-such-user");

        // The two attempts just made fall within the window of 60 000 passed as the second
        // argument, so both are counted.
        assertEquals(2, service.getFailedLoggingAttemptsCount(user.getUserName(), 60_000L));
        service.invalidateFailedLogins(user.getUserName());
        // After invalidation the same window counts nothing, so invalidated attempts no longer
        // take part in the count.
        assertEquals(0, service.getFailedLoggingAttemptsCount(user.getUserName(), 60_000L));
    }
}
