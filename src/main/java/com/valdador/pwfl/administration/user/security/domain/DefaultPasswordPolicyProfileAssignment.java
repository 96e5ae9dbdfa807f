/*
 * JPA entity linking a user group to one of the default password policy profiles, stored in
 * pm_defaultpswdprofileassign with ids from its own sequence. Both the profile and the group are
 * required columns, so an assignment cannot be saved without either.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_defaultpswdprofileassign")
@SequenceGenerator(name = "pm_defpswdprofeassign_seq", sequenceName = "pm_defpswdprofeassign_seq")
@Getter
@Setter
@NoArgsConstructor
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "defaultProfile", "group"})))
public class DefaultPasswordPolicyProfileAssignment {
    
    @Id
    @GeneratedValue(generator ="pm_defpswdprofeassign_seq" , strategy = GenerationType.AUTO)
    private Long id;
    
    // Stored by enum constant name, so renaming a constant breaks existing rows, while reordering
    // the constants does not.
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private DefaultPasswordPolicyProfile defaultProfile; 
    
    // Many assignments may reference the same group, and the group is loaded eagerly with each
    // assignment.
    @JoinColumn(name = "groupid", nullable = false)
    @ManyToOne(fetch = FetchType.EAGER)
    private UserGroup group;
}
