/*
 * Declares the operations on the organisational structure: finding units and positions by id or by
 * symbol, creating, changing and removing them, checking them before saving, and attaching
 * positions to users or detaching them. The lookups take trailing association names, the form that
 * StructureCriteria.of accepts for fetch joins. The validators report failures with checked
 * exceptions, so every caller must catch or declare them.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionNotFoundException;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;

/**
 * The organisational structure: units, positions and who holds them.
 */
public interface StructureService {

    OrganizationalUnit getOrganizationalUnit(Long id, String... joins);

    OrganizationalUnit getOrganizationalUnit(String symbol, String... joins);

    Long createOrganizationalUnit(OrganizationalUnit ou);

    void updateOrganizationalUnit(OrganizationalUnit ou);

    void deleteOrganizationalUnit(Long id);

    void validateOrganizationalUnit(OrganizationalUnit ou)
            throws OrganizationalUnitAlreadyExistException, EmptyPropertyException;

    void deletePosition(String symbol);

    void addPositionToUser(String userName, Long positionId);

    void addPositionsToUser(String userName, List<Long> positionIds);

    void detachPositionFromUser(Long positionId);

    void detachAllPositions(String userName);

    /**
     * Besides an empty property and a duplicate symbol, a position can fail here as not found, a
     * third checked case the caller must handle.
     */
    void validatePosition(Position position)
            throws EmptyPropertyException, PositionAlreadyExistException, PositionNotFoundException;

    Position getPosition(Long id, String... joins);

    Position getPosition(String symbol, String... joins);

    Long createPosition(Position position);

    void updatePosition(Position position);
}
