/*
 * JPA entity recording one failed login attempt of a user as a row in pm_failedloggingregister,
 * with its id drawn from the matching sequence. The generated required-args constructor takes only
 * the user, and Lombok rejects a null user there. attemptDate must be set before persisting
 * because its column is not nullable.
 */
package com.valdador.pwfl.administration.user.security;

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

import java.beans.ConstructorProperties;
import java.util.Date;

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
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"user"})))
public class PersistentFailedLoggingRegister {
    
    @Id
    @GeneratedValue(generator ="pm_failedloggingregister_seq" , strategy = GenerationType.AUTO)
    private Long id;
    
    // Many rows may point to the same user, one per attempt, and the user is loaded together with
    // each row.
    @JoinColumn(name = "userid", nullable = false)
    @ManyToOne(fetch = FetchType.EAGER)
    @NonNull
    private User user;
    
    @Column(nullable = false)
    private Date attemptDate;
}
