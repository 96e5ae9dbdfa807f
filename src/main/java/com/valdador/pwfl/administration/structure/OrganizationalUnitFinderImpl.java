/*
 * Answers unit queries with Hibernate criteria that the injected DAO runs, with
 * StructureCriteria.of adding the joins the caller asks for. Lookups by user go through the
 * positions the user holds. The per-user sub-unit search widens that set level by level through
 * the higher-unit links. Every public method runs in the transaction given by the class-level
 * annotation.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class OrganizationalUnitFinderImpl extends BaseFinderImpl<OrganizationalUnit, Long, OrganizationalUnitDao>
        implements OrganizationalUnitFinder {

    @Autowired
    public void setDao(OrganizationalUnitDao dao) {
        this.dao = dao;
    }

    @Override
    public List<OrganizationalUnit> findByName(String name, String... joins) {
        // Names are not declared unique, so several units may be returned.
        return dao.findByCriteria(StructureCriteria.of(OrganizationalUnit.class, joins).add(Restrictions.eq("name", name)));
    }

    @Override
    public OrganizationalUnit findBySymbol(String symbol, String... joins) {
        return dao.findOne(StructureCriteria.of(OrganizationalUnit.class, joins).add(Restrictions.eq("symbol", symbol)));
    }

    @Override
    public List<OrganizationalUnit> findByUserName(String userName, String... joins) {
        // The subquery collects the unit ids of the positions held by this user name, and the
        // outer query keeps the units whose id is among them. A user with two positions in one
        // unit therefore gets that unit once.
        DetachedCriteria units = DetachedCriteria.forClass(Position.class).createAlias("user", "holder")
                .add(Restrictions.eq("holder.userName", userName))
                .setProjection(Property.forName("organizationalUnit.id"));
        return dao.findByCriteria(StructureCriteria.of(OrganizationalUnit.class, joins).add(Property.forName("id").in(units)));
    }

    @Override
    public List<OrganizationalUnit> getSubOrganizationalUnits(Long id) throws OrganizationalUnitNotFoundException {
        // A null from the inherited get is taken to mean that no unit has the id.
        if (get(id) == null) {
            throw new OrganizationalUnitNotFoundException("Nie znaleziono jednostki organizacyjnej o id " + id);
        }
        return subUnits(id);
    }

    /**
     * Returns direct children only and applies no joins, unlike the public finders.
     */
    private List<OrganizationalUnit> subUnits(Long id) {
        return dao.findByCriteria(DetachedCriteria.forClass(OrganizationalUnit.class)
                .add(Restrictions.eq("higherOrganizationalUnit.id", id)));
    }

    @Override
    public List<OrganizationalUnit> getSubOrganizationalUnitsForUser(String userName) {
        // The LinkedHashSet keeps discovery order and rejects units already seen, so a loop in the
        // higher-unit links cannot make the walk run forever. For example, a user in A, where A
        // has children B and C and B has child D, gets A, B, C, D.
        Set<OrganizationalUnit> units = new LinkedHashSet<>(findByUserName(userName));
        List<OrganizationalUnit> toVisit = new ArrayList<>(units);
        while (!toVisit.isEmpty()) {
            // remove(0) takes the oldest pending unit, so levels are visited in order, with one
            // query per visited unit.
            for (OrganizationalUnit sub : subUnits(toVisit.remove(0).getId())) {
                if (units.add(sub)) {
                    toVisit.add(sub);
                }
            }
        }
        return new ArrayList<>(units);
    }
}
