/*
 * JPA entity for pm_roles, with ids from pm_roles_seq. A role is identified by package, process
 * definition and role id. RoleDaoImpl.getRole falls back from a process's role to the package's
 * role of the same id.
 */
package com.valdador.pwfl.administration.structure;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A participant role of a process package; a role without a process is defined for the whole
 * package.
 */
@Entity
@Table(name = "pm_roles")
@SequenceGenerator(name = "pm_roles_seq", sequenceName = "pm_roles_seq")
@Getter
@Setter
@NoArgsConstructor
public class Role {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_roles_seq")
    private Long id;

    private String packageId;

    private String processDefId;

    private String roleId;

    private String roleName;

    /**
     * Inverse side of Position.roles; changes made here are not stored, so roles are attached
     * through Position.addRole.
     */
    @ManyToMany(mappedBy = "roles")
    private Set<Position> positions = new HashSet<>();

    /**
     * The display name starts as the role id, so Role("p", "proc", "approver") gets roleName
     * approver.
     */
    public Role(String packageId, String processDefId, String roleId) {
        this.packageId = packageId;
        this.processDefId = processDefId;
        this.roleId = roleId;
        this.roleName = roleId;
    }

    /**
     * True when no process definition is set, which makes the role one that serves the whole
     * package.
     */
    public boolean isPackageLevel() {
        return processDefId == null;
    }
}
