/*
 * Guards plugin startup against a hang on uncommitted database work. Each plugin entering
 * initialization is queued with its starting thread on a DelayQueue, which one background thread
 * drains. If the plugin is still STARTING when its delay runs out, the monitor commits and resets
 * the pooled connections of the DODS default database and re-queues it at a shorter interval. Once
 * the attempt limit is passed, it interrupts the starting thread instead. The monitor thread
 * starts with this component and stops when the component is destroyed.
 */
package com.valdador.pwfl.plugin.processor;

import com.google.common.collect.Sets;
import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.appserver.server.sql.DatabaseManager;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.processor.PluginProcessorSupport;
import com.valdador.pwfl.config.EnvironmentVariables;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.enhydra.dods.DODS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

/**
 * <p>
 * This {@link com.valdador.plugin.framework.support.processor.PluginProcessor plugin processor} commits
 * all uncommited transaction to prevent possible deadlocks.
 * </p>
 */
@Component
public class SharkUncommitedTxDeadlockProtection extends PluginProcessorSupport implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(SharkUncommitedTxDeadlockProtection.class);
    /**
     * Created with the component, so the monitor thread runs from construction until destroy.
     */
    private final DeadlockMonitor deadlockMonitor = new DeadlockMonitor();

    @Override
    public void processBeforeInitialization(Plugin plugin) throws PluginsException {
        // Thread.interrupted also clears the flag, so a leftover interrupt on a reused startup
        // thread, such as one sent by this monitor for an earlier plugin, does not break this
        // start.
        if (Thread.interrupted()) {
            logger.info("Startup thread is interrupted - clearing interrupted status");
        }
        // The current thread is recorded so that it can be interrupted if startup never finishes.
        deadlockMonitor.monitor(plugin, Thread.currentThread());
    }

    @Override
    public void destroy() throws Exception {
        // Interrupting ends the run loop; entries still queued are simply dropped.
        deadlockMonitor.close();
    }

    @RequiredArgsConstructor
    private static class MonitoredPlugin implements Delayed {

        final Plugin plugin;
        final Thread startingThread;

        int attempts = 0;
        Instant postponedUntil;

        /**
         * Mutates and returns the same object. It is called only before add or after take, so a
         * queued entry's delay never changes while the DelayQueue is ordering it.
         */
        MonitoredPlugin nextAttempt(Duration duration) {
            postponedUntil = Instant.now().plus(duration);
            attempts++;
            return this;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // An entry with no deadline is ready at once; entries queued by monitor always have
            // one.
            if (postponedUntil == null) {
                return 0;
            }
            long millis = postponedUntil.toEpochMilli() - Instant.now().toEpochMilli();
            return unit.convert(millis, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            if (this == other) {
                return 0;
            }
            // Earlier deadlines sort first; the difference is reduced to its sign.
            long diff = getDelay(TimeUnit.MILLISECONDS) - other.getDelay(TimeUnit.MILLISECONDS);
            return (diff == 0) ? 0 : ((diff < 0) ? -1 : 1);
        }
    }

    private class DeadlockMonitor implements AutoCloseable {

        final BlockingQueue<MonitoredPlugin> queue = new DelayQueue<>();
        final Thread monitorThread = new Thread(this::run, "plugins-shark-deadlock-monitor");

        DeadlockMonitor() {
            monitorThread.start();
        }

        void monitor(Plugin plugin, Thread startingThread) {
            queue.add(new MonitoredPlugin(plugin, startingThread)
                    .nextAttempt(STARTUP_DEADLINE));
        }

        /**
         * Assuming the default of 10 for each setting: attempt 1 fires at 10 minutes, attempts 2
         * to 10 follow every 10 seconds, and the entry with attempts 11 fires at about 11 minutes
         * 40 seconds and interrupts. An entry whose plugin has left STARTING is dropped without a
         * log.
         */
        private void run() {
            while (true) {
                try {
                    MonitoredPlugin next = queue.take();
                    if (isStarting(next.plugin)) {
                        if (next.attempts > ATTEMPTS) {
                            interruptStartingThread(next);
                        } else {
                            tryReleaseConnections(next);
                        }
                    }
                } catch (InterruptedException e) {
                    log.info("Deadlock protection thread interrupted", e);
                    return;
                }
            }
        }

        private void interruptStartingThread(MonitoredPlugin next) {
            logger.info("Deadlock protection allowed attempts exceeded for {}. Interrupting starting thread {}", next.plugin, next.startingThread);
            // The entry is not re-queued, so this is the last action taken for the plugin.
            next.startingThread.interrupt();
        }

        private void tryReleaseConnections(MonitoredPlugin next) throws InterruptedException {
            logger.info("Deadlock protection attempt #{} for {}", next.attempts, next.plugin);
            commitAvailableConnections(next.plugin);
            if (isStarting(next.plugin)) {
                // The entry goes back only while the plugin is still starting; put does not block
                // on this unbounded queue.
                queue.put(next.nextAttempt(ATTEMPT_POSTPONE));
            }
        }

        private void commitAvailableConnections(final Plugin plugin) {
            // Tracks connections already handled, so a pooled connection handed out again ends
            // the loop. The loop also ends once as many distinct connections as are active have
            // been handled.
            Set<DBConnection> committed = Sets.newHashSet();
            // Only connections of the default database are touched.
            DatabaseManager databaseManager = DODS.getDatabaseManager();
            String dbName = databaseManager.getDefaultDB();
            while (isStarting(plugin)) {
                try {
                    if (committed.size() < databaseManager.getActiveConnectionCount(dbName)) {
                        DBConnection connection = databaseManager.allocateConnection();
                        try {
                            // The finally block still releases a connection that ends the loop here.
                            if (!committed.add(connection)) {
                                break;
                            }
                            // Committing before release lets the connection go back to the pool
                            // without holding locks from the startup work.
                            connection.commit();
                            connection.reset();
                        } finally {
                            connection.release();
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    // The failure is logged and the loop ends; the next attempt tries again.
                    logger.error("Could not commit connection to prevent plugin [{}] startup deadlock", plugin, e);
                    break;
                }
            }
        }

        private boolean isStarting(final Plugin plugin) {
            return plugin.getState() == Plugin.PluginState.STARTING;
        }

        @Override
        public void close() {
            monitorThread.interrupt();
        }
    }

    /**
     * Each setting is read from an environment variable, with 10 passed to readInt in each case.
     */
    static final Duration STARTUP_DEADLINE = Duration.ofMinutes(EnvironmentVariables.SHARK_UNCOMMITED_TX_DEADLOCK_PROTECTION_STARTUP_DEADLINE.readInt(10));
    static final Integer ATTEMPTS = EnvironmentVariables.SHARK_UNCOMMITED_TX_DEADLOCK_PROTECTION_ATTEMPTS.readInt(10);
    static final Duration ATTEMPT_POSTPONE = Duration.ofSeconds(EnvironmentVariables.SHARK_UNCOMMITED_TX_DEADLOCK_PROTECTION_ATTEMPT_POSTPONE.readInt(10));
}
