/*
 * Drives LoggerService against the running Log4j 2 configuration, in a context holding only its
 * DAO and implementation. Each test uses a logger name with a random suffix, so saved levels and
 * loggers from one run do not meet another's. One test sets a level on a parent, sees it reach a
 * child logger and sees it dropped on reset. The other adds a logger as though the config file had
 * declared it, and follows when it counts as modified.
 */
package com.valdador.pwfl.administration.logs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.logs.dao.LoggerConfigDaoImpl;
import com.valdador.pwfl.administration.logs.dto.LoggerDto;
import com.valdador.pwfl.config.logging.Log4jConfigurer;

import java.util.UUID;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class LoggerServiceTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = AdministrationTestContext.start(LoggerConfigDaoImpl.class, LoggerServiceImpl.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void aChangedLevelIsAppliedAndKeptUntilItIsReset() {
        LoggerService service = context.getBean(LoggerService.class);
        // Dashes are removed so the parent name is a single segment, and the child, made with a
        // dot, sits below it in the logger tree.
        String parent = "h4test" + UUID.randomUUID().toString().replace("-", "");
        String child = parent + ".Child";

        service.setLoggerLevel(parent, "ERROR");
        // The second call replaces the first, so exactly one saved record with WARN must remain.
        service.setLoggerLevel(parent, "WARN");
        assertEquals("WARN", service.getSavedLoggerConfiguration(parent).orElseThrow().getLoggerLevel());
        // The child has no level of its own, so it takes WARN from the parent's config.
        assertEquals(Level.WARN, LogManager.getLogger(child).getLevel());
        LoggerDto dto = service.getCurrentLoggersConfigurations().stream().filter(each -> each.getName().equals(parent)).findFirst().orElseThrow();
        assertTrue(dto.isModified());

        service.resetLoggerLevel(parent);
        assertFalse(service.getSavedLoggerConfiguration(parent).isPresent());
        // After reset no saved record remains, and the child falls back to the root logger's
        // level.
        assertEquals(LogManager.getRootLogger().getLevel(), LogManager.getLogger(child).getLevel());
    }

    @Test
    void aLoggerFromTheConfigFileIsModifiedOnlyWhileItsLevelDiffersFromTheFile() {
        LoggerService service = context.getBean(LoggerService.class);
        String name = "h64test" + UUID.randomUUID().toString().replace("-", "");
        // A LoggerConfig at INFO is added straight to the running configuration, and updateLoggers
        // applies it, so the logger exists with that level.
        LoggerContext loggers = (LoggerContext) LogManager.getContext(false);
        loggers.getConfiguration().addLogger(name, new LoggerConfig(name, Level.INFO, true));
        loggers.updateLoggers();
        loggers.getLogger(name);
        // Recording the same name and INFO in CONFIG_FILE_LOGGERS gives the service a file level
        // to compare the current level with.
        Log4jConfigurer.CONFIG_FILE_LOGGERS.add(new LoggerDto(name, "INFO"));
        Supplier<LoggerDto> listed = () -> service.getCurrentLoggersConfigurations().stream().filter(each -> each.getName().equals(name)).findFirst().orElseThrow();

        // Modified follows the level: false at INFO, true at WARN, and false again after reset.
        assertFalse(listed.get().isModified());
        service.setLoggerLevel(name, "WARN");
        assertTrue(listed.get().isModified());
        service.resetLoggerLevel(name);
        assertFalse(listed.get().isModified());
    }
}
