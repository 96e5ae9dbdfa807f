/*
 * JPA entity for pm_organizationalunits, with ids drawn from the pm_organizationalunits_seq
 * sequence. Units form a tree through the higher-unit link, which OrganizationalUnitFinderImpl
 * walks downward to collect sub-units.
 */
package com.valdador.pwfl.administration.structure;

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
 * A unit of the organisational structure, under a higher unit, led from a director's position.
 */
@Entity
@Table(name = "pm_organizationalunits")
@SequenceGenerator(name = "pm_organizationalunits_seq", sequenceName = "pm_organizationalunits_seq")
@Getter
@Setter
@NoArgsConstructor
public class OrganizationalUnit {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_organizationalunits_seq")
    private Long id;

    @Column(name = "organizationalunitname")
    private String name;

    /**
     * Declared unique, which lets findBySymbol expect at most one unit.
     */
    @Column(name = "organizationalunitsymbol", unique = true)
    private String symbol;

    /**
     * Null for a unit at the top of the tree; subUnits filters on this link's id to find a unit's
     * direct children.
     */
    @ManyToOne
    @JoinColumn(name = "higherorganizationalunitid")
    private OrganizationalUnit higherOrganizationalUnit;

    /**
     * Position.directoredUnits is the inverse side of this link.
     */
    @ManyToOne
    @JoinColumn(name = "directorpositionid")
    private Position directorPosition;
}
