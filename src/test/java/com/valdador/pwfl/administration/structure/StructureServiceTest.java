/*
 * Checks the organisational structure services in a context with their finders and DAOs. The unit
 * helper creates a unit with a random symbol under an optional higher unit, so each test builds a
 * fresh branch. One test gives a user a position in a top unit. It expects the position finder to
 * list that position, and the unit finder to return the unit and the one below it. The other test
 * checks two ways validatePosition refuses a position.
 */
package com.valdador.pwfl.administration.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.structure.exception.PositionAlreadyExistException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class StructureServiceTest {

    private static AnnotationConfigApplicationContext context;
    /**
     * Fetched once after the context starts and shared by the unit helper and the tests.
     */
    private static StructureService service;

    @BeforeAll
    static void start() {
        context = AdministrationTestContext.start(StructureServiceImpl.class, PositionFinderImpl.class,
                OrganizationalUnitFinderImpl.class, PositionDaoImpl.class, OrganizationalUnitDaoImpl.class, RoleDaoImpl.class);
        service = context.getBean(StructureService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    private static OrganizationalUnit unit(OrganizationalUnit higher) {
        OrganizationalUnit unit = new OrganizationalUnit();
        unit.setName("Unit");
        unit.setSymbol("OU-" + UUID.randomUUID());
        unit.setHigherOrganizationalUnit(higher);
        service.createOrganizationalUnit(unit);
        return unit;
    }

    @Test
    void aUserGivenAPositionWorksInItsUnitAndTheUnitsBelow() {
        User user = AdministrationTestContext.user(context);
        OrganizationalUnit department = unit(null);
        OrganizationalUnit team = unit(department);
        Position position = new Position("Manager", "P-" + UUID.randomUUID());
        position.setOrganizationalUnit(department);
        // createPosition returns the new id, which addPositionToUser takes together with the user
        // name.
        Long id = service.createPosition(position);

        service.addPositionToUser(user.getUserName(), id);

        List<Position> positions = context.getBean(PositionFinder.class).findByUserName(user.getUserName());
        assertEquals(List.of(position.getSymbol()), positions.stream().map(Position::getSymbol).collect(Collectors.toList()));
        Set<String> units = context.getBean(OrganizationalUnitFinder.class).getSubOrganizationalUnitsForUser(user.getUserName())
                .stream().map(OrganizationalUnit::getSymbol).collect(Collectors.toSet());
        // The position sits only in the department, yet the team below it is found too; comparing
        // sets makes the order of the result irrelevant.
        assertEquals(Set.of(department.getSymbol(), team.getSymbol()), units);
    }

    @Test
    void aPositionNeedsANameAndAFreeSymbol() {
        Position taken = new Position("Clerk", "P-" + UUID.randomUUID());
        service.createPosition(taken);

        // A name made of one space counts as empty.
        assertThrows(EmptyPropertyException.class, () -> service.validatePosition(new Position(" ", "P-new")));
        // Reusing a symbol a stored position already has gives PositionAlreadyExistException.
        assertThrows(PositionAlreadyExistException.class, () -> service.validatePosition(new Position("Clerk", taken.getSymbol())));
    }
}
