/*
 * JPA entity for table pm_logger_config, storing one logger name with a level string and taking
 * ids from the sequence pm_logger_id_seq. The two-argument constructor leaves the id null so that
 * persistence assigns it on save.
 */
package com.valdador.pwfl.administration.logs.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

@Entity
@Table(name = "pm_logger_config")
@SequenceGenerator(name = "pm_logger_id_seq", sequenceName = "pm_logger_id_seq")
public class LoggerConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_logger_id_seq")
    private Long id;
    private String name;

    private String loggerLevel;

    public LoggerConfig(String name, String loggerLevel) {
        this.name = name;
        this.loggerLevel = loggerLevel;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLoggerLevel() {
        return loggerLevel;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setLoggerLevel(final String loggerLevel) {
        this.loggerLevel = loggerLevel;
    }

    /**
     * JPA requires a no-argument constructor to build instances from loaded rows.
     */
    public LoggerConfig() {
    }

}
