/*
 * Turns a stored reservation into a calendar event for a given viewing user. Whether the user may
 * see the process history decides between a restricted event and a full one. The full event also
 * carries the process id, the id of an activity assigned to that user in the process, and a title
 * from ReservationTitleResolver.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventDisplay;
import com.valdador.pwfl.calendar.event.ProcessResourceReservationEvent;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.workflow.CheckProcessAccess;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProcessResourceReservationEventMapper {

	private final ReservationTitleResolver reservationTitleResolver;

	private final CheckProcessAccess checkProcessAccess;

	private final ActivityFinder activityFinder;

	private final MessageHelperBean messageHelper;

	public ProcessResourceReservationEvent toProcessResourceReservationEvent(ProcessResourceReservation domain, User user) {

		// Users without access to the process only see the slot as occupied
		if (!checkProcessAccess.canUserViewProcessHistory(user.getUserName(), domain.processId().processId())) {

			// The title here is a fixed message looked up through MessageHelperBean, so the
			// reservation's own name template is not shown, and processId and activityId stay
			// unset.
			return ProcessResourceReservationEvent.builder()
					.id(domain.id().id())
					.title(messageHelper.getMessage("Wydarzenie"))
					.allDay(domain.period().allDay())
					.startDateTimeUTC(domain.period().startDateTimeUtc())
					.endDateTimeUTC(domain.period().endDateTimeUtc())
					.eventDisplay(EventDisplay.OCCUPIED)
					.resourceId(domain.resourceId().id())
					.build();

		}

		// Takes the first of the user's assigned activities in this process, or null when there is
		// none; when there are several, the finder's order decides which one is used.
		String activityId = activityFinder
				.findActivitiesAssignedToUserFromProcess(user.getUserName(),
						domain.processId().processId())
				.stream()
				.findFirst()
				.map(Activity::getActivityId)
				.orElse(null);

		// Title resolution happens only on this branch, after the access check has passed.
		String title = this.reservationTitleResolver.resolveTitle(domain);

		return ProcessResourceReservationEvent.builder()
				.id(domain.id().id())
				.title(title)
				.allDay(domain.period().allDay())
				.startDateTimeUTC(domain.period().startDateTimeUtc())
				.endDateTimeUTC(domain.period().endDateTimeUtc())
				.eventDisplay(EventDisplay.OCCUPIED)
				.processId(domain.processId().processId())
				.activityId(activityId)
				.resourceId(domain.resourceId().id())
				.build();

	}

}
