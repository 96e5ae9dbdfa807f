/*
 * Answers position queries with Hibernate criteria that the injected DAO runs. Each query is built
 * by StructureCriteria.of with the caller's joins and runs in the class-level transaction.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class PositionFinderImpl extends BaseFinderImpl<Position, Long, PositionDao> implements PositionFinder {

    @Autowired
    public void setDao(PositionDao dao) {
        this.dao = dao;
    }

    @Override
    public List<Position> findByName(String name, String... joins) {
        return dao.findByCriteria(StructureCriteria.of(Position.class, joins).add(Restrictions.eq("name", name)));
    }

    @Override
    public Position findBySymbol(String symbol, String... joins) {
        return dao.findOne(StructureCriteria.of(Position.class, joins).add(Restrictions.eq("symbol", symbol)));
    }

    @Override
    public List<Position> findByUserName(String userName, String... joins) {
        // createAlias makes an inner join, so positions with no holder are never matched.
        DetachedCriteria dc = StructureCriteria.of(Position.class, joins).createAlias("user", "holder");
        return dao.findByCriteria(dc.add(Restrictions.eq("holder.userName", userName)));
    }

    @Override
    public List<Position> findByRole(Long roleId, String... joins) {
        // Inner join through pm_positionrole: a position is matched when any one of its roles has
        // this id.
        DetachedCriteria dc = StructureCriteria.of(Position.class, joins).createAlias("roles", "role");
        return dao.findByCriteria(dc.add(Restrictions.eq("role.id", roleId)));
    }

    @Override
    public Position getPosition(Long id, String... joins) {
        // Delegates to the inherited get with the joins, and that method decides what a missing id
        // yields.
        return get(id, joins);
    }
}
