/*
 * Manages the shares of a calendar set, meaning which users or groups it is shared with. Each
 * operation first loads the calendar set, throwing not-found if it is missing. It then lets only
 * the set's owner continue, by comparing the owner's user id with the caller's user name. Creation
 * also rejects sharing with the owner and duplicate shares before saving. Deletion starts from the
 * share id, so it must load the share first to learn which set to check ownership against.
 */
package com.valdador.pwfl.calendar.calendarSet.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetRepository;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShareId;
import com.valdador.pwfl.calendar.calendarSet.exception.CalendarSetNotFoundException;
import com.valdador.pwfl.calendar.calendarSet.exception.CalendarSetShareNotFoundException;
import com.valdador.pwfl.calendar.calendarSet.exception.UnauthorizedCalendarSetOperationException;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CalendarSetShareServiceImpl implements CalendarSetShareService {

    private final CalendarSetShareRepository calendarSetShareRepository;
    private final CalendarSetRepository calendarSetRepository;
    private final MessageHelperBean messageHelper;

    @Override
    public List<CalendarSetShare> getSharesForCalendarSet(CalendarSetId calendarSetId, User user) {
        var calendarSet = calendarSetRepository.findById(calendarSetId)
                .orElseThrow(() -> new CalendarSetNotFoundException(calendarSetId));

        // Ownership is the only permission checked, so a user the set is shared with still cannot
        // list its shares.
        if (!calendarSet.owner().userId().equals(user.getUserName())) {
            throw new UnauthorizedCalendarSetOperationException(user, calendarSetId);
        }

        return calendarSetShareRepository.findByCalendarSetId(calendarSetId);
    }

    @Override
    public CalendarSetShare createCalendarSetShare(CalendarSetShare calendarSetShare, User user) {
        var calendarSet = calendarSetRepository.findById(calendarSetShare.calendarSetId())
                .orElseThrow(() -> new CalendarSetNotFoundException(calendarSetShare.calendarSetId()));

        if (!calendarSet.owner().userId().equals(user.getUserName())) {
            throw new UnauthorizedCalendarSetOperationException(user, calendarSetShare.calendarSetId());
        }

        // The fully qualified name is needed because the imported User is the administration user,
        // while this one is the share-target user type. Only user targets can match the owner, so
        // a group containing the owner is not rejected here.
        if (calendarSetShare.shareTarget() instanceof com.valdador.pwfl.calendar.calendarSet.domain.share.User shareUser
                && shareUser.userId().equals(calendarSet.owner().userId())) {
            // The caller's user name is passed here, which equals the owner's id since the
            // ownership check above has passed.
            throw new IllegalArgumentException(messageHelper.getMessage(
                    "Uzytkownik_jest_wlascicielem_zestawu_kalendarzy",
                    user.getUserName(),
                    calendarSet.name()
            ));
        }

        // Duplicates are detected by equality on both the set id and the share target. The same
        // target on another set is allowed.
        if (calendarSetShareRepository.exists(calendarSetShare.calendarSetId(), calendarSetShare.shareTarget())) {
            throw new IllegalArgumentException(messageHelper.getMessage(
                    "Udostepnienie_zestawu_istnieje_juz_dla_uzytkownika_lub_grupy",
                    calendarSet.name(),
                    calendarSetShare.shareTarget().name()
            ));
        }

        // Returns what the repository gives back, not the argument; the in-memory repository
        // returns a new share carrying the id it assigned.
        return calendarSetShareRepository.save(calendarSetShare);
    }

    @Override
    public void deleteCalendarSetShare(CalendarSetShareId calendarSetShareId, User user) {
        // A missing share fails with the share-specific exception before the calendar set is
        // looked up.
        var calendarSetShare = calendarSetShareRepository.findById(calendarSetShareId)
                .orElseThrow(() -> new CalendarSetShareNotFoundException(calendarSetShareId));

        var calendarSet = calendarSetRepository.findById(calendarSetShare.calendarSetId())
                .orElseThrow(() -> new CalendarSetNotFoundException(calendarSetShare.calendarSetId()));

        if (!calendarSet.owner().userId().equals(user.getUserName())) {
            throw new UnauthorizedCalendarSetOperationException(user, calendarSetShare.calendarSetId());
        }

        // Deletes by id only after the ownership check has passed.
        calendarSetShareRepository.delete(calendarSetShareId);
    }
}
