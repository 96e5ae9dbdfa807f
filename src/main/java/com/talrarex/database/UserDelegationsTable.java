/*
 * Maps one delegation row of pm_user_delegations under an id drawn one value at a time from its
 * sequence. Lombok supplies the accessors and the empty and all-fields constructors, and the
 * shorter constructor below builds on the all-fields one.
 */
package com.talrarex.database;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A delegation of a user's (sUser) activities to another user (sDelegatedUser), for a process
 * definition and participant ("*" for all), between two instants in milliseconds.
 */
@Entity
@Table(name = "pm_user_delegations")
@SequenceGenerator(name = "pm_user_delegations_seq", sequenceName = "pm_user_delegations_seq", allocationSize = 1)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserDelegationsTable {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_user_delegations_seq")
    private Long id;
    private String sProcesId;
    private String sParticipantId;
    private String sUser;
    private String sDelegatedUser;
    /**
     * The start and finish instants are held as Long milliseconds, so either one can be null.
     */
    private Long lStartDate;
    private Long lFinishDate;
    private String isActive;
    private Long parentId;

    /**
     * Every field except parentId is taken from the arguments, and null is passed for parentId, so
     * rows built this way have no parent.
     */
    public UserDelegationsTable(Long id, String sProcesId, String sParticipantId, String sUser, String sDelegatedUser,
            Long lStartDate, Long lFinishDate, String isActive) {
        this(id, sProcesId, sParticipantId, sUser, sDelegatedUser, lStartDate, lFinishDate, isActive, null);
    }
}
