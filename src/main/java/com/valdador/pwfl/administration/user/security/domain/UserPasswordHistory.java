/*
 * Persistence entity for one remembered password of a user, stored as a row in
 * pm_userpasswordhistory with its owning user and creation time. Lombok supplies accessors, the
 * empty constructor JPA needs to load rows, and a constructor taking user, password and created in
 * that order.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * The Lombok NonNull fields make the required-args constructor and the setters throw
 * NullPointerException on null input, while the no-args constructor skips those checks.
 */
@Entity
@Table(name = "pm_userpasswordhistory")
@SequenceGenerator(name = "pm_userpasswordhistory_seq", sequenceName = "pm_userpasswordhistory_seq")
@Getter
@Setter
@NoArgsConstructor
@RequiredArgsConstructor
public class UserPasswordHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_userpasswordhistory_seq")
    private Long id;

    @JoinColumn(name = "userid", nullable = false)
    @ManyToOne(fetch = FetchType.EAGER)
    @NonNull
    private User user;

    @Column(name = "rememberedpassword", nullable = false)
    @NonNull
    private String password;

    @Column( nullable = false)
    @NonNull
    private Date created;

}
