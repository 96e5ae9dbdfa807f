package com.valdador.pwfl.administration.logs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.logs.dao.LoggerConfigDaoImpl;
import com.valdador.pwfl.administration.logs.dto.LoggerDto;

import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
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
        String parent = "h4test" + UUID.randomUUID().toString().replace("-", "");
        String child = parent + ".Child";

        service.setLoggerLevel(parent, "ERROR");
        service.setLoggerLevel(parent, "WARN");
        assertEquals("WARN", service.getSavedLoggerConfiguration(parent).orElseThrow().getLoggerLevel());
        assertEquals(Level.WARN, LogManager.getLogger(child).getLevel());
        LoggerDto dto = service.getCurrentLoggersConfigurations().stream().filter(each -> each.getName().equals(parent)).findFirst().orElseThrow();
        assertTrue(dto.isModified());

        service.resetLoggerLevel(parent);
        assertFalse(service.getSavedLoggerConfiguration(parent).isPresent());
        assertEquals(LogManager.getRootLogger().getLevel(), LogManager.getLogger(child).getLevel());
    }
}
