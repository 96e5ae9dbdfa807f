/*
 * Maps one row of the ota_changelog table per one-time action, keyed by a string id of up to 100
 * characters, holding its project, run time, outcome stored as the enum name, and a message.
 * shouldExecute reads the stored outcome.
 */
package com.valdador.pwfl.hook.onetime;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity(name = "ota_changelog")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class OneTimeActionChangelog {

    @Id
    @Column(length = 100)
    private String id;

    @Column(length = 100)
    private String project;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "execution_date")
    private Date executionDate;

    @Column(name = "execution_result", length = 20)
    @Enumerated(EnumType.STRING)
    private ExecutionResult executionResult;

    @Column(length = 4000)
    private String message;

    /**
     * True only when the stored result is NOT_EXECUTED; any other value, including null, returns
     * false.
     */
    public boolean shouldExecute() {
        return executionResult == ExecutionResult.NOT_EXECUTED;
    }

}
