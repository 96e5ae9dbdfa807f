/*
 * A JPA entity for the pm_notifications table, numbered from the pm_notifications_id_seq sequence,
 * with Lombok supplying the accessors and the no-argument constructor that JPA needs.
 */
package com.talrarex.database.notifications;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A message shown to a user in the application, with who or what sent it.
 */
@Entity
@Table(name = "pm_notifications")
@SequenceGenerator(name = "pm_notifications_id_seq", sequenceName = "pm_notifications_id_seq")
@Getter
@Setter
@NoArgsConstructor
public class Notification {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_notifications_id_seq")
    private Long id;

    private String sender;

    @Column(length = 4000)
    private String message;

    /**
     * Set when the object is built, so a new notification carries its creation time; a row that
     * JPA loads gets the stored value instead.
     */
    private LocalDateTime created = LocalDateTime.now();

    @Column(name = "receiver_type")
    private String receiverType;

    private String receiver;

    /**
     * Leaves receiverType and receiver null for the setters to fill.
     */
    public Notification(String sender, String message) {
        this.sender = sender;
        this.message = message;
    }
}
