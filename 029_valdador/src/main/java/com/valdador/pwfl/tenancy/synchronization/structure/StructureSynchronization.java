/*
 * Brings the positions and organizational units described by the mapping's structure snapshot into
 * the current database, matching existing records by symbol and creating only the missing ones.
 * Work runs in three passes: positions (with their roles), then units, then the links between
 * them. The first two passes fill symbol-to-entity maps held in a SyncContext registered with the
 * base class. The last pass resolves every reference through those maps, so a link may name an
 * entity that is created later in the same run.
 */
package com.valdador.pwfl.tenancy.synchronization.structure;

import com.google.common.collect.Maps;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.tenancy.synchronization.Synchronization;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class StructureSynchronization extends Synchronization<StructureMapping> {

    @Autowired
    private RoleService roleService;
    @Autowired
    private StructureService structureService;

    public StructureSynchronization(StructureMapping mapping) {
        super(mapping);
        // positions() and units() cast context() back to SyncContext, so the context registered
        // here must stay the one that context() returns.
        registerContext(new SyncContext());
    }

    @Override
    protected void doSynchronize() throws Exception {
        // Order matters: relationship wiring reads the maps filled by the first two passes, and it
        // would find nothing if run earlier.
        synchronizePositions();
        synchronizeUnits();
        synchronizeRelationships();
    }

    private void synchronizePositions() {
        for (PositionSnapshot positionSnapshot : mapping.getStructure().getPositions()) {
            Position position = structureService.getPosition(positionSnapshot.getSymbol());
            // An existing position found by symbol is reused unchanged; only a missing one is
            // built from the snapshot and created.
            if (position == null) {
                position = positionSnapshot.newPosition();
                structureService.createPosition(position);
            }
            for (RoleSnapshot roleSnapshot : positionSnapshot.getRoles()) {
                Role role = roleService.getRole(roleSnapshot.getPackageId(), roleSnapshot.getProcessDefId(), roleSnapshot.getRoleId());
                // Roles are added for every role snapshot, whether the position was just created
                // or already existed.
                roleService.addRole(position.getId(), role.getId());
            }
            positions().put(position.getSymbol(), position);
        }
    }

    private void synchronizeUnits() {
        for (UnitSnapshot unitSnapshot : mapping.getStructure().getUnits()) {
            OrganizationalUnit unit = structureService.getOrganizationalUnit(unitSnapshot.getSymbol());
            if (unit == null) {
                unit = unitSnapshot.newUnit();
                structureService.createOrganizationalUnit(unit);
            }
            units().put(unit.getSymbol(), unit);
        }
    }

    private void synchronizeRelationships() {
        for (PositionSnapshot snapshot : mapping.getStructure().getPositions()) {
            Position position = positions().get(snapshot.getSymbol());
            // Each position is saved once, after both references are applied; a blank symbol in
            // the snapshot leaves the current reference as it was instead of clearing it.
            updatePositionHigherPosition(position, snapshot);
            updatePositionUnit(position, snapshot);
            structureService.updatePosition(position);
        }

        for (UnitSnapshot snapshot : mapping.getStructure().getUnits()) {
            OrganizationalUnit unit = units().get(snapshot.getSymbol());
            updateUnitDirectorPosition(unit, snapshot);
            updateUnitHigherUnit(unit, snapshot);
            structureService.updateOrganizationalUnit(unit);
        }
    }

    private void updatePositionHigherPosition(Position position, PositionSnapshot snapshot) {
        String higher = snapshot.getHigherPosition();
        if (StringUtils.hasText(higher)) {
            // A symbol that matches no position from this run's snapshot gives null from the map,
            // and that null is what gets set.
            Position hiPosition = positions().get(higher);
            position.setHigherPosition(hiPosition);
        }
    }

    private void updatePositionUnit(Position position, PositionSnapshot snapshot) {
        String unitSymbol = snapshot.getUnit();
        if (StringUtils.hasText(unitSymbol)) {
            OrganizationalUnit unit = units().get(unitSymbol);
            position.setOrganizationalUnit(unit);
        }
    }

    private void updateUnitDirectorPosition(OrganizationalUnit unit, UnitSnapshot snapshot) {
        String posSymbol = snapshot.getDirectorPosition();
        if (StringUtils.hasText(posSymbol)) {
            Position position = positions().get(posSymbol);
            unit.setDirectorPosition(position);
        }
    }

    private void updateUnitHigherUnit(OrganizationalUnit unit, UnitSnapshot snapshot) {
        String unitSymbol = snapshot.getHigherUnit();
        if (StringUtils.hasText(unitSymbol)) {
            OrganizationalUnit higher = units().get(unitSymbol);
            unit.setHigherOrganizationalUnit(higher);
        }
    }

    private Map<String, Position> positions() {
        return ((SyncContext) context()).positions;
    }

    private Map<String, OrganizationalUnit> units() {
        return ((SyncContext) context()).units;
    }

    /**
     * Holds the symbol-to-entity maps for one run; clear empties both.
     */
    private static class SyncContext implements Context {
        Map<String, Position> positions = Maps.newHashMap();
        Map<String, OrganizationalUnit> units = Maps.newHashMap();

        @Override
        public void clear() {
            positions.clear();
            units.clear();
        }
    }
}
