package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.BaseFinder;

import java.util.List;

/**
 * Finds positions by name, symbol, holder and role.
 */
public interface PositionFinder extends BaseFinder<Position, Long> {

    List<Position> findByName(String name, String... joins);

    /**
     * @return the position of this symbol, or null when none has it
     */
    Position findBySymbol(String symbol, String... joins);

    List<Position> findByUserName(String userName, String... joins);

    List<Position> findByRole(Long roleId, String... joins);

    Position getPosition(Long id, String... joins);
}
