package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.support.BaseFinder;

import java.util.List;

/**
 * Finds substitutions.
 */
public interface SubstitutionFinder extends BaseFinder<Substitution, Long> {

    /**
     * @return the other substitutions of the same substituted user, substitute, process type and
     *         role whose time overlaps the given one's
     */
    List<Substitution> findOverlappedSubstitutions(Substitution substitution);
}
