/*
 * JPA entity for pm_positions, with ids from pm_positions_seq. It ties a position to its holder,
 * its unit and a higher position. It owns the position-role link stored in pm_positionrole, and
 * through directoredUnits it sees the units whose directorPosition points at it.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A position in the organisational structure: held by one user, placed in a unit, under a higher
 * position, with the roles that it plays.
 */
@Entity
@Table(name = "pm_positions")
@SequenceGenerator(name = "pm_positions_seq", sequenceName = "pm_positions_seq")
@Getter
@Setter
@NoArgsConstructor
public class Position {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_positions_seq")
    private Long id;

    @Column(name = "positionname")
    private String name;

    /**
     * Declared unique, which lets findBySymbol expect at most one position.
     */
    @Column(name = "positionsymbol", unique = true)
    private String symbol;

    @ManyToOne
    @JoinColumn(name = "userid")
    private User user;

    @ManyToOne
    @JoinColumn(name = "organizationalunitid")
    private OrganizationalUnit organizationalUnit;

    @ManyToOne
    @JoinColumn(name = "higherpositionid")
    private Position higherPosition;

    /**
     * This is the inverse side of OrganizationalUnit.directorPosition, so adding a unit here
     * changes no unit row; the unit's directorPosition must be set instead.
     */
    @OneToMany(mappedBy = "directorPosition")
    private Set<OrganizationalUnit> directoredUnits = new HashSet<>();

    /**
     * Owning side of the link: only changes to this set are written to pm_positionrole, while
     * Role.positions just mirrors it.
     */
    @ManyToMany
    @JoinTable(name = "pm_positionrole", joinColumns = @JoinColumn(name = "positionid"),
            inverseJoinColumns = @JoinColumn(name = "roleid"))
    private Set<Role> roles = new HashSet<>();

    /**
     * Holder, unit and higher position stay null until set.
     */
    public Position(String name, String symbol) {
        this.name = name;
        this.symbol = symbol;
    }

    /**
     * Changes only this owning side; the role's own positions set is not touched.
     */
    public void addRole(Role role) {
        roles.add(role);
    }
}
