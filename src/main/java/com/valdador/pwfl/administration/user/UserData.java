/*
 * A JPA entity in pm_userdata. Each row holds one named setting of one user as text, and
 * UserDataDaoImpl finds rows by the user's login and the setting name.
 */
package com.valdador.pwfl.administration.user;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One setting of one user, stored under the setting's name.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "pm_userdata")
@SequenceGenerator(name = "pm_userdata_id_seq", sequenceName = "pm_userdata_id_seq")
public class UserData {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_userdata_id_seq")
    private Long id;

    /**
     * The userid column is declared not null, so every stored setting belongs to exactly one user.
     */
    @ManyToOne
    @JoinColumn(name = "userid", nullable = false)
    private User user;

    @Column(name = "fieldname")
    private String fieldName;

    /**
     * A setting of any kind is stored as a string in this column, declared 4000 characters long.
     */
    @Column(name = "fieldvalue", length = 4000)
    private String fieldValue;

    /**
     * Builds a new setting; its id stays null until the sequence assigns one on persist.
     */
    public UserData(User user, String fieldName, String fieldValue) {
        this.user = user;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }
}
