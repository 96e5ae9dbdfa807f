/*
 * Persists a mapping from a process definition and one of its variables to the kind of user
 * information, login or full name, that goes into that variable. The from factories turn incoming
 * DTOs into unsaved entities, and ReadReplacementDto turns stored rows back into a read view.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.domain;

import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.NewReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity(name = "pm_change_user_repl")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Replacement {

    /**
     * One name serves as both the generator name and the database sequence name, so both
     * annotations point at the same sequence.
     */
    private final static String SEQ = "pm_change_user_repl_id";

    @Id
    @GeneratedValue(generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;
    @Column
    private String processDefId;
    @Column
    private String variableId;
    /**
     * Stored as the constant's name, so renaming a UserInfoType constant leaves existing rows
     * unreadable as that type.
     */
    @Column
    @Enumerated(EnumType.STRING)
    private UserInfoType type;

    /**
     * Leaves id null, so saving the result inserts a new row; the type text must match a constant
     * name exactly, e.g. "LOGIN", while "login" or null makes valueOf throw.
     */
    public static Replacement from(ReplacementDto replacement) {
        return Replacement.builder()
                .processDefId(replacement.getProcessDefId())
                .variableId(replacement.getVariableId())
                .type(UserInfoType.valueOf(replacement.getType()))
                .build();
    }

    /**
     * Does the same copy for a new mapping's DTO, with the same strict type lookup.
     */
    public static Replacement from(NewReplacementDto replacement) {
        return Replacement.builder()
                .processDefId(replacement.getProcessDefId())
                .variableId(replacement.getVariableId())
                .type(UserInfoType.valueOf(replacement.getType()))
                .build();
    }

}
