package com.valdador.pwfl.calendar.calendarSet.share;

import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetEntity;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShareId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.Group;
import com.valdador.pwfl.calendar.calendarSet.domain.share.ShareTarget;
import com.valdador.pwfl.calendar.calendarSet.domain.share.User;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class CalendarSetSharePersistenceMapper {
    private final UserFinder userFinder;
    private final UserGroupFinder userGroupFinder;

    CalendarSetShareEntity toEntity(CalendarSetShare calendarSetShare) {
        // A share without a domain id gets a null entity id, leaving id assignment to the sequence
        // generator on save.
        val shareId = calendarSetShare.id() != null ? Long.valueOf(calendarSetShare.id().id()) : null;
        // An id-only reference to the set, so the set itself is not loaded here.
        val calendarSet = new CalendarSetEntity(Long.valueOf(calendarSetShare.calendarSetId().id()));
        val builder = CalendarSetShareEntity.builder()
                .id(shareId)
                .calendarSet(calendarSet);
        // Only one of these branches can match a given target, so at most one of user and group is
        // set on the entity.
        if (calendarSetShare.shareTarget() instanceof User user) {
            builder.user(userFinder.findByUserName(user.userId()));
        }
        if (calendarSetShare.shareTarget() instanceof Group group) {
            builder.group(userGroupFinder.findByName(group.groupId()));
        }
        return builder.build();
    }

    CalendarSetShare toDomain(CalendarSetShareEntity entity) {
        val id = new CalendarSetShareId(entity.getId());
        val calendarSetId = new CalendarSetId(entity.getCalendarSet().getId());
        // A set group column means a group share; otherwise the share is read as a user share.
        ShareTarget shareTarget = entity.getGroup() != null ?
                new Group(entity.getGroup().getName()) :
                new User(entity.getUser().getUserName());
        return new CalendarSetShare(id, calendarSetId, shareTarget);
    }
}
