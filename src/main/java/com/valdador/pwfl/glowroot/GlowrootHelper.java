/*
 * Spring bean that gathers Glowroot trace metadata. Given process and activity ids, it resolves
 * their definition ids and package inside a Shark transaction, using UNKNOWN for anything it
 * cannot resolve, and it reports the current user's name. The constructor stores the instance in a
 * static field so code outside Spring can reach it through getInstance, which returns null until
 * Spring has created the bean.
 */
package com.valdador.pwfl.glowroot;

import com.talrarex.enhydra.shark.exception.LockTimeoutException;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.process.internal.exception.ProcessLockTimeoutException;

import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class GlowrootHelper {

    private static final Logger log = LoggerFactory.getLogger(GlowrootHelper.class);
    /**
     * Placeholder for any value that could not be resolved; GlowrootActivityMetadata's builder
     * also uses it as the default for every field.
     */
    public static final String UNKNOWN = "<unknown>";

    private static GlowrootHelper INSTANCE;

    @Autowired
    private TransactionWrapper transactionWrapper;

    public GlowrootHelper() {
        // A second construction fails with IllegalArgumentException, which keeps the static
        // instance pointing at the first bean.
        Assert.isNull(INSTANCE, "");
        INSTANCE = this;
    }

    public static GlowrootHelper getInstance() {
        return INSTANCE;
    }

    /**
     * If you want to fail the user's request, catch {@link ProcessLockTimeoutException} and rethrow it (or wrap it).
     * Otherwise, handle it internally (preferably by trying again later).
     *
     * @throws ProcessLockTimeoutException when the process lock could not be acquired
     */
    public GlowrootActivityMetadata getActivityMetadata(String processId, String activityId) {
        // All lookups share one Shark transaction from the wrapper, and the lambda's return value
        // becomes the method's result.
        return transactionWrapper.doInSharkTransaction(sharkTransaction -> {
            // Process and activity ids are set before the try, so even a failed lookup returns
            // them.
            GlowrootActivityMetadata.Builder metadataBuilder = GlowrootActivityMetadata.builder()
                    .processId(processId)
                    .activityId(activityId);
            try {
                String processDefId = Optional.ofNullable(SharkFunctions.tryGetProcessDefId(sharkTransaction, processId))
                        .orElse(UNKNOWN);
                metadataBuilder.processDefId(processDefId);

                String activityDefId = Optional.ofNullable(SharkFunctions.tryGetActivityDefId(sharkTransaction, processId, activityId))
                        .orElse(UNKNOWN);
                metadataBuilder.activityDefId(activityDefId);

                // The package manager is consulted only when the process definition is known;
                // otherwise the package stays UNKNOWN.
                String packageId = !processDefId.equals(UNKNOWN) ? XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId) : UNKNOWN;
                metadataBuilder.packageId(packageId);

                return metadataBuilder.build();
            } catch (Exception e) {
                // A lock timeout is recognized by the root cause, since it may arrive wrapped, and
                // it is rethrown as ProcessLockTimeoutException with the process id. Any other
                // failure is logged, and the partly filled metadata is returned with unresolved
                // fields left as UNKNOWN.
                Throwable rootCause = ExceptionUtils.getRootCause(e);
                if (rootCause instanceof LockTimeoutException) {
                    LockTimeoutException lockException = (LockTimeoutException) rootCause;
                    throw new ProcessLockTimeoutException(lockException.getProcessId(), e);
                }
                log.warn("Failed to acquire full glowroot metadata about activity, returning whatever is possible for traces", e);
                return metadataBuilder.build();
            }
        });
    }

    public String getUserName() {
        // Returns UNKNOWN whenever no UserContext is active.
        return UserContext.isActive() ? UserContext.current().getUser().getUserName() : UNKNOWN;
    }
}
