package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.support.BaseFinder;

import java.util.List;

/**
 * Finds organisational units by name, symbol, the users' positions and the structure below them.
 */
public interface OrganizationalUnitFinder extends BaseFinder<OrganizationalUnit, Long> {

    List<OrganizationalUnit> findByName(String name, String... joins);

    /**
     * @return the unit of this symbol, or null when none has it
     */
    OrganizationalUnit findBySymbol(String symbol, String... joins);

    /**
     * @return the units in which the user holds a position
     */
    List<OrganizationalUnit> findByUserName(String userName, String... joins);

    /**
     * @return the units directly below the given one
     * @throws OrganizationalUnitNotFoundException when no unit has the id
     */
    List<OrganizationalUnit> getSubOrganizationalUnits(Long id) throws OrganizationalUnitNotFoundException;

    /**
     * @return the units in which the user holds a position, and every unit below them
     */
    List<OrganizationalUnit> getSubOrganizationalUnitsForUser(String userName);
}
