package com.valdador.pwfl.license;

import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;

/**
 * What the loaded licence allows: how many users may be active and whether the sessions are
 * counted. Without a valid licence no user is allowed.
 */
public final class LicenseVerificator {

    private LicenseVerificator() {
    }

    public static boolean isNextUserAllowed() {
        return areNextUsersAllowed(1);
    }

    public static boolean areNextUsersAllowed(int newUsers) {
        LicenseData data = LicenseAccessor.getInstance();
        if (!data.getValidate() || data.isAllBlocked()) {
            return false;
        }
        if (LicenseData.getSkipValue().equals(data.getMaxUsers())) {
            return true;
        }
        Number active = (Number) SpringContext.getBean(QueryExecutor.class)
                .createQuery("select count(u) from User u where u.active = true").uniqueResult();
        return active.longValue() + newUsers <= Long.parseLong(data.getMaxUsers());
    }

    /**
     * @return whether the licence limits the active sessions; a missing licence limits them
     */
    public static boolean shouldCheckSessionsCount() {
        return !LicenseData.getSkipValue().equals(LicenseAccessor.getInstance().getMaxActiveSessions());
    }
}
