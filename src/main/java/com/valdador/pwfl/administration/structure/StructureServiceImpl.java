/*
 * Keeps organizational units and positions, and the link from a position to a user. Reads go
 * through the finders or ouDao and writes through the DAOs. Before a unit or position is deleted,
 * the references to it are cleared with bulk HQL updates run by QueryExecutor. The class-level
 * @Transactional runs each public call in a transaction. The validate methods check that name and
 * symbol are filled in and, for entities without an id, that the symbol is not taken.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("structureService")
@Transactional
public class StructureServiceImpl implements StructureService {

	private static final Logger log = LoggerFactory.getLogger(StructureServiceImpl.class);

	@Autowired
	private OrganizationalUnitDao ouDao;
	@Autowired
	private PositionDao positionDao;
	@Autowired
	private RoleDao roleDao;
	@Autowired
	private QueryExecutor executor;
	@Autowired
	private PositionFinder positionFinder;
	@Autowired
	private OrganizationalUnitFinder ouFinder;
	@Autowired
	private UserService us;

	/*
	 * OrganizationalUnit
	 */
	@Override
	public OrganizationalUnit getOrganizationalUnit(Long id, String... joins) {
		return ouDao.get(id, joins);
	}

	/**
	 * Looks a unit up by symbol; validation and deletion by symbol rely on it returning null when
	 * no unit has that symbol.
	 */
	public OrganizationalUnit getOrganizationalUnit(String symbol, String... joins) {
		return ouFinder.findBySymbol(symbol, joins);
	}

	@Override
	public Long createOrganizationalUnit(OrganizationalUnit ou) {
		log.debug("Create OU: {}", ou);
		return ouDao.save(ou);
	}

	@Override
	public void updateOrganizationalUnit(OrganizationalUnit ou) {
		ouDao.update(ou);
	}

	/**
	 * Does nothing when no unit has that symbol.
	 */
	public void deleteOrganizationalUnit(String symbol) {
		OrganizationalUnit ou = getOrganizationalUnit(symbol);
		if (ou != null) {
			deleteOrganizationalUnit(ou);
		}
	}

	@Override
	public void deleteOrganizationalUnit(Long id) {
		OrganizationalUnit ou = getOrganizationalUnit(id);
		if (ou != null) {
			deleteOrganizationalUnit(ou);
		}
	}

	private void deleteOrganizationalUnit(OrganizationalUnit ou) {
		// Before the delete, positions in the unit and child units under it are unlinked by bulk
		// HQL updates, so nothing still points at the removed id. Such updates go straight to the
		// database and do not change entities already loaded in the session.
		Query q = executor.createQuery("update Position p set p.organizationalUnit=null "
				+ "where p.organizationalUnit.id=:ouId");
		q.setParameter("ouId", ou.getId());
		q.executeUpdate();
		q = executor.createQuery("update OrganizationalUnit ou set ou.higherOrganizationalUnit=null "
				+ "where ou.higherOrganizationalUnit.id=:ouId");
		q.setParameter("ouId", ou.getId());
		q.executeUpdate();
		ouDao.delete(ou);
	}

	@Override
	public void validateOrganizationalUnit(OrganizationalUnit ou) throws OrganizationalUnitAlreadyExistException, EmptyPropertyException {
		if (StringUtils.isBlank(ou.getName())) {
			throw new EmptyPropertyException("name");
		}
		if (StringUtils.isBlank(ou.getSymbol())) {
			throw new EmptyPropertyException("symbol");
		}
		// The symbol is checked for uniqueness only on a unit not yet saved; for an existing unit
		// with an id, the check is skipped.
		if (ou.getId() == null) {
			if (getOrganizationalUnit(ou.getSymbol()) != null) {
				throw new OrganizationalUnitAlreadyExistException("Jednostka z symbolem: " + ou.getSymbol() + " już istnieje");
			}
		}
	}

	/*
	 * Position
	 */
	@Override
	public void deletePosition(String symbol) {
		// directoredUnits is joined because the private delete walks that collection.
		Position position = getPosition(symbol, "directoredUnits");
		if (position != null) {
			deletePosition(position);
		}
	}

	public void deletePosition(Long id) {
		Position position = getPosition(id, "directoredUnits");
		if (position != null) {
			deletePosition(position);
		}
	}

	private void deletePosition(Position position) {
		// Each unit this position directs loses its director rather than being deleted.
		for (OrganizationalUnit ou : position.getDirectoredUnits()) {
			ou.setDirectorPosition(null);
		}
		if (position.getUser() != null) {
			// This call reloads the position by id with its roles and user before clearing the
			// user.
			detachPositionFromUser(position.getId());
		}
		// Subordinate positions keep existing but lose their higher position.
		detachSubPositions(position);
		positionDao.delete(position);
	};

	private void detachSubPositions(Position position) {
		Query q = executor.createQuery("update Position p set p.higherPosition=null where p.higherPosition.id=:pId");
		q.setParameter("pId", position.getId());
		q.executeUpdate();
	}

	/*
	 * User - Role - Position
	 */
	@Override
	public void addPositionToUser(String userName, Long positionId) {
		Position p = getPosition(positionId, "roles");
		User u = us.getUser(userName);
		// A position holds a single user, so assigning a position that is already taken replaces
		// its previous user.
		p.setUser(u);
		updatePosition(p);
	}

	@Override
	public void addPositionsToUser(String userName, List<Long> positionIds) {
		// Each id goes through addPositionToUser, inside the same transaction as this call.
		for (Long pId : positionIds) {
			addPositionToUser(userName, pId);
		}
	}

	@Override
	public void detachPositionFromUser(Long positionId) {
		Position p = getPosition(positionId, "roles", "user");
		User user = p.getUser();
		// A position without a user is left as it is, and no update is written.
		if (user == null) {
			return;
		}
		p.setUser(null);
		updatePosition(p);
	}

	@Override
	public void detachAllPositions(String userName) {
		List<Position> positions = positionFinder.findByUserName(userName);
		for (Position p : positions) {
			detachPositionFromUser(p.getId());
		}
	}

	@Override
	public void validatePosition(Position position) throws EmptyPropertyException, PositionAlreadyExistException, PositionNotFoundException {
		if (StringUtils.isBlank(position.getName())) {
			throw new EmptyPropertyException("name");
		}
		if (StringUtils.isBlank(position.getSymbol())) {
			throw new EmptyPropertyException("symbol");
		}
		if (position.getId() == null) {
			if (getPosition(position.getSymbol()) != null) {
				throw new PositionAlreadyExistException("Stanowisko z symbolem: " + position.getSymbol() + " już istnieje");
			}
		}
		// A higher position has to exist only when it already has an id; one without an id passes
		// this check.
		if (position.getHigherPosition() != null) {
			if (position.getHigherPosition().getId() != null) {
				if (getPosition(position.getHigherPosition().getId()) == null) {
					throw new PositionNotFoundException("Nie znaleziono stanowiska nadrzędnego o id: " + position.getHigherPosition().getId());
				}
			}
		}
	}

	@Override
	public Position getPosition(Long id, String... joins) {
		return positionFinder.getPosition(id, joins);
	}

	public Position getPosition(String symbol, String... joins) {
		return positionFinder.findBySymbol(symbol, joins);
	}

	@Override
	public Long createPosition(Position position) {
		// Returns the id produced by the DAO save.
		return positionDao.save(position);
	}

	@Override
	public void updatePosition(Position position) {
		positionDao.update(position);
	}

}
