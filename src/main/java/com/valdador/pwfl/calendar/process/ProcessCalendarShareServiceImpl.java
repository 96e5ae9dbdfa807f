/*
 * Shares process calendars with either one user or one user group, and lists or removes those
 * shares. Each public method first loads the calendar or share it works on. A null lookup from the
 * DAOs or finders becomes a specific exception with a localized message from messageHelper. Adding
 * and deleting are allowed only when the calling user equals the calendar's owner. Adding resolves
 * the given user and group names to entities, builds the share entity and runs validate on it
 * before saving. Listing maps each stored share back to a ProcessCalendarShare that carries names
 * instead of entity references.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarShareNotFoundException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarShareService;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class ProcessCalendarShareServiceImpl extends EditableServiceImpl<ProcessCalendarShareEntity, Long,
  ProcessCalendarShareEntityDao> implements ProcessCalendarShareService {

	private final ProcessCalendarEntityDao processCalendarEntityDao;

	private final UserFinder userFinder;

	private final UserGroupFinder userGroupFinder;

	private final MessageHelperBean messageHelper;

	private final ProcessCalendarMapper calendarMapper;


	/**
	 * The inherited dao field is set through this setter, while the other collaborators come in
	 * through the constructor; the inherited service methods and every dao call here depend on it.
	 */
	@Autowired
	public void setDao(ProcessCalendarShareEntityDao dao) {
		this.dao = dao;
	}

	@Override
	public List<ProcessCalendarShare> getProcessCalendarSharesForCalendar(long calendarId)
		throws ProcessCalendarNotFoundException {
		// The calendar is looked up first, so an unknown id throws
		// ProcessCalendarNotFoundException instead of returning an empty list.
		ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(calendarId);
		return dao.findByCalendarId(processCalendarEntity.getId())
			.stream()
			.map(this::toProcessCalendarShare)
			.toList();
	}

	@Override
	public long addProcessCalendarShare(ProcessCalendarShare processCalendarShare, User user)
		throws UnauthorizedCalendarOperationException, IllegalArgumentCalendarException,
		EmptyPropertyCalendarException, UserNotFoundException, UserGroupNotFoundException,
		ProcessCalendarShareAlreadyExistsException, ProcessCalendarNotFoundException {
		ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(
			processCalendarShare.getCalendarId());
		// The ownership check runs before any name is resolved, so a caller who is not the owner
		// gets the unauthorized error even when the names given are unknown.
		if (!processCalendarEntity.getOwner().equals(user)) {
			throw new UnauthorizedCalendarOperationException(
				messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza",
					user.getUserName(), processCalendarEntity.getName()));
		}
		// A null user name leaves userToShare null. A name that does not resolve makes getUser
		// throw, so the group lookup below never runs.
		User userToShare = Optional.ofNullable(processCalendarShare.getUserName())
			.map(this::getUser)
			.orElse(null);
		// When only a group is given, userToShare is null and this comparison is false, so the
		// check matters only for named users.
		if (processCalendarEntity.getOwner().equals(userToShare)) {
			throw new IllegalArgumentCalendarException(
				messageHelper.getMessage("Uzytkownik_jest_wlascicielem_kalendarza",
					userToShare.getUserName()),
				calendarMapper.toProcessCalendar(processCalendarEntity));
		}
		UserGroup groupToShare = Optional.ofNullable(processCalendarShare.getGroupName())
			.map(this::getUserGroup)
			.orElse(null);
		ProcessCalendarShareEntity entity = ProcessCalendarShareEntity.builder()
			.calendar(processCalendarEntity)
			.user(userToShare)
			.group(groupToShare)
			.build();
		// Validation runs on the built entity so that the both-set, neither-set and duplicate
		// checks all work on resolved references rather than raw names.
		validate(entity);
		return dao.save(entity);
	}

	/**
	 * Checks run in a fixed order: user and group both set, then neither set, then an existing
	 * share for the same calendar, user and group, with null passed for the side that is absent.
	 * Every exception carries the mapped calendar.
	 */
	private void validate(ProcessCalendarShareEntity processCalendarShare) {
		ProcessCalendar processCalendar = calendarMapper.toProcessCalendar(
			processCalendarShare.getCalendar());
		if (processCalendarShare.getUser() != null && processCalendarShare.getGroup() != null) {
			throw new IllegalArgumentCalendarException(
				messageHelper.getMessage("Nie_mozna_podac_uzytkownika_i_grupe_uzytkownikow_jednoczesnie"),
				processCalendar
			);
		}
		if (processCalendarShare.getUser() == null && processCalendarShare.getGroup() == null) {
			throw new EmptyPropertyCalendarException("userOrGroup",
				messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola",
					messageHelper.getMessage("Uzytkownik_lub_grupa_uzytkownikow")),
				processCalendar
			);
		}
		if (dao.existsByCalendarUserAndGroup(processCalendarShare.getCalendar(),
			processCalendarShare.getUser(), processCalendarShare.getGroup())) {
			// Exactly one of user or group is non-null here because of the two checks above, so
			// the name shown is always that of the side that was set.
			String resourceName = processCalendarShare.getUser() != null ?
				processCalendarShare.getUser().getUserName() :
				processCalendarShare.getGroup().getName();
			throw new ProcessCalendarShareAlreadyExistsException(
				messageHelper.getMessage(
					"Udostepnienie_kalendarza_juz_istnieje_dla_uzytkownika_grupy",
					processCalendarShare.getCalendar().getName(), resourceName),
				processCalendar
			);
		}
	}

	@Override
	public void deleteProcessCalendarShare(Long id, User user)
		throws ProcessCalendarShareNotFoundException, UnauthorizedCalendarOperationException {
		ProcessCalendarShareEntity entity = getProcessCalendarShareEntity(id);
		// This is the same owner rule as in addProcessCalendarShare, applied to the calendar the
		// stored share belongs to.
		if (!entity.getCalendar().getOwner().equals(user)) {
			throw new UnauthorizedCalendarOperationException(
				messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza",
					user.getUserName(), entity.getCalendar().getName()));
		}
		dao.delete(entity);
	}

	/**
	 * A missing user or group becomes a null name, so a share saved through
	 * addProcessCalendarShare maps to exactly one of userName or groupName.
	 */
	private ProcessCalendarShare toProcessCalendarShare(ProcessCalendarShareEntity entity) {
		return ProcessCalendarShare.builder()
			.id(entity.getId())
			.calendarId(entity.getCalendar().getId())
			.userName(entity.getUser() != null ? entity.getUser().getUserName() : null)
			.groupName(entity.getGroup() != null ? entity.getGroup().getName() : null)
			.build();
	}

	/**
	 * A null result from dao.get for an unknown id becomes ProcessCalendarShareNotFoundException.
	 */
	private ProcessCalendarShareEntity getProcessCalendarShareEntity(Long id) {
		return Optional.ofNullable(dao.get(id))
			.orElseThrow(() -> new ProcessCalendarShareNotFoundException(
				messageHelper.getMessage("Udostepnienie_kalendarza_nie_istnieje", id))
			);
	}

	private ProcessCalendarEntity getProcessCalendarEntity(long calendarId) {
		return Optional.ofNullable(processCalendarEntityDao.get(calendarId))
			.orElseThrow(() -> new ProcessCalendarNotFoundException(
				messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", calendarId))
			);
	}

	/**
	 * A null result from the finder becomes UserNotFoundException, with the user name placed in
	 * the message.
	 */
	private User getUser(String username) {
		return Optional.ofNullable(userFinder.findByUserName(username))
			.orElseThrow(() ->
				new UserNotFoundException(
					messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", username)
				)
			);
	}

	/**
	 * A null result from the finder becomes UserGroupNotFoundException, with the group name placed
	 * in the message.
	 */
	private UserGroup getUserGroup(String name) {
		return Optional.ofNullable(userGroupFinder.findByName(name))
			.orElseThrow(() ->
				new UserGroupNotFoundException(
					messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje", name))
			);
	}


	/**
	 * The names given here match the constructor parameters, in order, to the final fields they
	 * fill.
	 */
	@ConstructorProperties({"processCalendarEntityDao", "userFinder", "userGroupFinder",
		"messageHelper", "calendarMapper"})
	@Autowired
	public ProcessCalendarShareServiceImpl(final ProcessCalendarEntityDao processCalendarEntityDao,
		final UserFinder userFinder, final UserGroupFinder userGroupFinder,
		final MessageHelperBean messageHelper, final ProcessCalendarMapper calendarMapper) {
		this.processCalendarEntityDao = processCalendarEntityDao;
		this.userFinder = userFinder;
		this.userGroupFinder = userGroupFinder;
		this.messageHelper = messageHelper;
		this.calendarMapper = calendarMapper;
	}
}
