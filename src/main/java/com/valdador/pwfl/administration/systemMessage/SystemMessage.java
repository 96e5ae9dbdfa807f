/*
 * Maps a system message to pm_system_message, with ids from its own sequence and a many-to-many
 * link to user groups. SystemMessageDao picks out the messages in force that a user has not read,
 * for login or for work time. SystemMessageReadHistory rows record who has read each message.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.administration.user.UserGroup;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A message to the users, shown from its start to its finish, to the groups it names or to
 * everyone, on login or while working.
 */
@Entity
@Table(name = "pm_system_message")
@SequenceGenerator(name = "pm_system_message_seq", sequenceName = "pm_system_message_seq")
@Getter
@Setter
@NoArgsConstructor
public class SystemMessage {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_system_message_seq")
    private Long id;

    /**
     * The column holds at most 4000 characters.
     */
    @Column(length = 4000)
    private String message;

    /**
     * Stored by constant name, so renaming a SystemMessageType constant strands existing rows,
     * while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private SystemMessageType messageType;

    private Date startDate;

    private Date finishDate;

    /**
     * A primitive, so a message built without setting it starts disabled.
     */
    private boolean enabled;

    private boolean afterLogin;

    /**
     * The link rows live in pm_system_message_group, with messageid pointing at this message and
     * groupid at the group.
     */
    @ManyToMany
    @JoinTable(name = "pm_system_message_group", joinColumns = @JoinColumn(name = "messageid"),
            inverseJoinColumns = @JoinColumn(name = "groupid"))
    private Set<UserGroup> groups = new HashSet<>();
}
