/*
 * Exposes calendar shares as DTOs and guards their creation and deletion, with each public method
 * running in one Spring transaction. Reads go through the DAO and are mapped by fromEntity.
 * addCalendarShare validates the DTO and confirms through the finders that the shared user or
 * group exists. It then maps the DTO with toEntity, rejects duplicates and saves. The entity
 * stores the group flag as text while the DTO holds a Boolean, and the two private mappers convert
 * between them.
 */
package com.valdador.pwfl.calendarShare;

import com.talrarex.database.CalendarShareTable;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.jooq.tools.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CalendarShareServiceImpl implements CalendarShareService {

	private final CalendarShareDao calendarShareDao;
	private final MessageHelperBean messageHelper;
	private final UserGroupFinder userGroupFinder;
	private final UserFinder userFinder;

	@ConstructorProperties({"calendarShareDao", "messageHelper", "userGroupFinder", "userFinder"})
	@Autowired
	public CalendarShareServiceImpl(final CalendarShareDao calendarShareDao, final MessageHelperBean messageHelper,
			final UserGroupFinder userGroupFinder, final UserFinder userFinder) {
		this.calendarShareDao = calendarShareDao;
		this.messageHelper = messageHelper;
		this.userGroupFinder = userGroupFinder;
		this.userFinder = userFinder;
	}

	@Override
	public List<CalendarShareDto> getCalendarSharesForOwner(String ownerName) {
		// Each entity goes through fromEntity, which trims the stored strings, so the owner,
		// resource and flag columns are expected to be non-null.
		return calendarShareDao.getCalendarSharesForOwner(ownerName).stream().map(this::fromEntity)
				.collect(Collectors.toList());
	}

	@Override
	public Optional<CalendarShareDto> getCalendarShare(Long shareId) {
		CalendarShareTable calendarShareTable = calendarShareDao.get(shareId);
		// A missing id gives an empty Optional rather than an exception, unlike
		// deleteCalendarShare.
		return calendarShareTable != null ? Optional.of(fromEntity(calendarShareTable)) : Optional.empty();
	}

	@Override
	public void deleteCalendarShare(Long id) {
		CalendarShareTable calendarShareTable = calendarShareDao.get(id);
		// Deleting an unknown id fails with a localized ServiceException instead of silently doing
		// nothing.
		if (calendarShareTable == null) {
			throw new ServiceException(messageHelper.getMessage("Udostepnienie_kalendarza_o_podanym_id_nie_istnieje"));
		}
		calendarShareDao.delete(calendarShareTable);
	}

	@Override
	public Long addCalendarShare(CalendarShareDto calendarShareDto) {
		// This null check must come first, because the later if unboxes the Boolean and would
		// otherwise throw a NullPointerException.
		if (calendarShareDto.getIsGroup() == null) {
			throw new EmptyPropertyException("isGroup");
		}

		// Blank covers null, empty and whitespace-only values, so "  " is rejected here before
		// toEntity would trim it.
		if (StringUtils.isBlank(calendarShareDto.getShareResourceId())) {
			throw new EmptyPropertyException("shareResourceId");
		}

		// The resource id is a group name when isGroup is true and a user login otherwise. The
		// lookup result is discarded and only makes the call fail fast when the target does not
		// exist.
		if (calendarShareDto.getIsGroup()) {
			Optional.ofNullable(userGroupFinder.findByName(calendarShareDto.getShareResourceId())).orElseThrow(() -> new ServiceException(messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje", calendarShareDto.getShareResourceId())));
		} else {
			Optional.ofNullable(userFinder.findByUserName(calendarShareDto.getShareResourceId())).orElseThrow(() -> new UserNotFoundException(messageHelper.getMessage("Uzytkownik_o_podanym_loginie_nie_istnieje", calendarShareDto.getShareResourceId())));
		}


		// toEntity trims both ids, so the duplicate check below compares the same trimmed values
		// that will be stored.
		CalendarShareTable calendarShare = toEntity(calendarShareDto);
		if (calendarShareDao.shareAlreadyExists(calendarShare)) {
			throw new ServiceException(messageHelper.getMessage("Powiazanie_juz_istnieje"));
		}

		// Returns the id produced by the DAO save.
		return calendarShareDao.save(calendarShare);
	}

	@Override
	public void deleteCalendarSharesByShareUserId(String shareResourceId, boolean isGroup) {
		// Removes every share granted to the given user or group, one delete per row; when nothing
		// matches, nothing is deleted.
		calendarShareDao.getCalendarSharesForResource(shareResourceId, isGroup).forEach(calendarShareDao::delete);
	}

	/**
	 * Example: a stored flag of "true " trims to "true" and maps to Boolean.TRUE, while any text
	 * other than "true" in any letter case maps to false.
	 */
	private CalendarShareDto fromEntity(CalendarShareTable calendarShareTable) {
		return CalendarShareDto.builder()
				.id(calendarShareTable.getId())
				.shareResourceId(calendarShareTable.getShareUserId().trim())
				.ownerId(calendarShareTable.getOwnerId().trim())
				.isGroup(Boolean.valueOf(calendarShareTable.getIsGroup().trim()))
				.build();
	}

	/**
	 * The DTO id is copied as is, so it may be null for a new share. The flag is written as "true"
	 * or "false"; a null flag would become null, but addCalendarShare rejects that case earlier.
	 */
	private CalendarShareTable toEntity(CalendarShareDto dto) {
		return CalendarShareTable.builder()
				.id(dto.getId())
				.shareUserId(dto.getShareResourceId().trim())
				.ownerId(dto.getOwnerId().trim())
				.isGroup(BooleanUtils.toStringTrueFalse(dto.getIsGroup()))
				.build();
	}

}
