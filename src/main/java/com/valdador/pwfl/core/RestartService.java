/*
 * Picks, in list order, the first injected Restart strategy whose isRestartSupported returns true,
 * and triggers it. isRestartSupported reports whether any strategy qualifies, and restart throws
 * RestartNotSupportedException when none does. restartAsync waits five seconds and then restarts.
 */
package com.valdador.pwfl.core;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"restarts"})))
public class RestartService {

    private static final Logger log = LoggerFactory.getLogger(RestartService.class);
    private static final int DELAY = 5000;

    private final List<Restart> restarts;

    public boolean isRestartSupported() {
        return pick().isPresent();
    }

    public void restart() {
        Restart restart = pick().orElseThrow(RestartNotSupportedException::new);
        log.info("Self restarting using {}", restart);
        restart.restart();
    }

    @SneakyThrows
    @Async
    public void restartAsync() {
        // Sleeps DELAY milliseconds first. SneakyThrows lets the checked InterruptedException
        // propagate without a throws clause.
        Thread.sleep(DELAY);
        restart();
    }

    // Every strategy is asked again on each call, so the answer can differ between
    // isRestartSupported and a later restart.
    private Optional<Restart> pick() {
        return restarts.stream()
                .filter(Restart::isRestartSupported)
                .findFirst();
    }
}
