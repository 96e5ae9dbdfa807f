/*
 * Maps one read of a system message to pm_system_message_read_history, with sequence-generated
 * ids. Records are built with the Lombok builder and expose getters only.
 * SystemMessageReadHistoryDao.exists checks whether a user already has a record for a message.
 */
package com.valdador.pwfl.administration.systemMessage;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * That a user has read a system message, and when.
 */
@Entity
@Table(name = "pm_system_message_read_history")
@SequenceGenerator(name = "pm_system_message_read_history_seq", sequenceName = "pm_system_message_read_history_seq")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemMessageReadHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_system_message_read_history_seq")
    private Long id;

    /**
     * Every record must point at a message, since the messageid column is not null.
     */
    @ManyToOne
    @JoinColumn(name = "messageid", nullable = false)
    private SystemMessage systemMessage;

    /**
     * The reader is kept as a plain login name rather than a link to User, so no foreign key ties
     * it to usertable.
     */
    private String userName;

    private Date readDate;
}
