/*
 * Contract for checking whether a resource is taken during a period, optionally ignoring one
 * event, and whether a user has any event with a resource.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Period;

import javax.annotation.Nullable;

public interface CalendarResourceAvailabilityService {
  boolean isResourceOccupiedDuringInterval(long resourceId, Period eventPeriod, @Nullable CalendarResourceCheckEventExclusion eventExclusion);

  boolean hasAnyEventWithResource(User user, long resourceId);
}
