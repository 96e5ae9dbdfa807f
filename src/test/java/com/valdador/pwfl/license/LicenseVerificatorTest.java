/*
 * Starts an annotation context with only the licence service and decrypter, saves a licence row
 * whose content is plain text bytes, and expects reading it to throw LicenseInvalidException. The
 * checks that follow read the static state of LicenseAccessor and LicenseVerificator, so they rely
 * on the failed read having happened first.
 */
package com.valdador.pwfl.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The licence checks stay in force: the tests reach them and see them refuse.
 */
class LicenseVerificatorTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = AdministrationTestContext.start(InternalLicenseService.class, LicenseDecrypter.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void aLoadedLicenceIsRefusedSoNoUserIsAllowed() {
        License license = new License();
        // Content that is not a valid licence, so it is stored and then refused when read.
        license.setContent("licence file".getBytes());
        AdministrationTestContext.transaction(context).executeWithoutResult(
                status -> context.getBean(SessionFactory.class).getCurrentSession().save(license));

        assertThrows(LicenseInvalidException.class, () -> context.getBean(InternalLicenseService.class).readLicenseDataFromDatabase());
        // After the refusal the licence is not validated and everything is blocked. As a result no
        // next user is allowed, and session counts are still checked.
        assertFalse(LicenseAccessor.getInstance().getValidate());
        assertTrue(LicenseAccessor.getInstance().isAllBlocked());
        assertFalse(LicenseVerificator.isNextUserAllowed());
        assertTrue(LicenseVerificator.shouldCheckSessionsCount());
    }
}
