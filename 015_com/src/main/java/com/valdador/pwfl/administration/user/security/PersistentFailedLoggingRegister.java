/*
 * JPA entity recording one failed login attempt for a user, stored in pm_failedloggingregister
 * with ids drawn from its own sequence.
 */
package com.valdador.pwfl.administration.user.security;

import com.valdador.pwfl.administration.user.User;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_failedloggingregister")
@SequenceGenerator(name = "pm_failedloggingregister_seq", sequenceName = "pm_failedloggingregister_seq")
@Getter
@Setter
@NoArgsConstructor
@RequiredArgsConstructor
public class PersistentFailedLoggingRegister {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_failedloggingregister_seq")
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "userid", nullable = false)
    @NonNull
    private User user;

    /**
     * That constructor does not set this field, so it must be assigned before persisting to
     * satisfy the not-null column.
     */
    @Column(nullable = false)
    private Date attemptDate;

}
