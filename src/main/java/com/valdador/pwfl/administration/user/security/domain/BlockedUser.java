/*
 * JPA entity marking a user as blocked, stored in pm_blockeduser with ids from its own sequence.
 * It records when the block started and whether an administrator imposed it, and both columns
 * reject null. The builder starts blockedByAdmin at false unless it is set explicitly, while the
 * all-args constructor takes whatever value it is given.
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
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.beans.ConstructorProperties;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_blockeduser")
@SequenceGenerator(name = "pm_blockeduser_seq", sequenceName = "pm_blockeduser_seq")
@Getter
@Setter
@NoArgsConstructor
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "user", "blockedTime", "blockedByAdmin"})))
public class BlockedUser {
    
    @Id
    @GeneratedValue(generator ="pm_blockeduser_seq" , strategy = GenerationType.AUTO)
    private Long id;
    
    // One-to-one join on userid; the user is loaded eagerly together with the block row.
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "userid", nullable = false)
    private User user;
    
    @Column(nullable = false)
    private Date blockedTime;
    
    @Column(nullable = false)
    @Builder.Default
    private Boolean blockedByAdmin = defaultBlockedByAdmin();

    // Supplies the builder's default for blockedByAdmin.
    private static Boolean defaultBlockedByAdmin() {
        return false;
    }
}
