/*
 * JPA entity for the global password policy profile setting, stored in
 * pm_globalpasswordpolicyprofile with ids from its own sequence. It can point to a user-defined
 * profile through userprofileid, hold a default profile constant, or both, because neither column
 * is declared non-null. Lombok's @Data supplies equals and hashCode over all fields, including the
 * id.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;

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
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "pm_globalpasswordpolicyprofile")
@SequenceGenerator(name = "pm_globpswdprof_seq", sequenceName = "pm_globpswdprof_seq")
@Data
@NoArgsConstructor
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "userProfile", "defaultProfile"})))
public class GlobalPasswordPolicyProfile {
    
    @Id
    @GeneratedValue(generator ="pm_globpswdprof_seq" , strategy = GenerationType.AUTO)
    private Long id;
    
    // Loaded eagerly with the row; many global entries may share one user-defined profile.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "userprofileid")
    private UserPasswordPolicyProfile userProfile;
    
    // Stored as the enum constant name rather than its position.
    @Enumerated(EnumType.STRING)
    private DefaultPasswordPolicyProfile defaultProfile;
}
