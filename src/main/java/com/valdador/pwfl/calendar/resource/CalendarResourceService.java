/*
 * Contract for calendar resource operations. It covers create, read, update and delete on model
 * objects, deactivation, resource trees for everyone or for one user, a view-access check, and
 * validation of the resources an event uses. The checked exceptions on each method show which
 * failures callers must handle.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotAllowedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceInactiveException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceOccupiedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceTreeNode;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;

import javax.annotation.Nullable;

public interface CalendarResourceService extends EditableService<CalendarResourceEntity, Long> {

	List<CalendarResource> getCalendarResources();

	CalendarResource getCalendarResource(Long id) throws CalendarResourceNotFoundException;

	/**
	 * Declares failures for an empty required property and for a referenced group that does not
	 * exist.
	 */
	CalendarResource createCalendarResource(CalendarResource calendarResource) throws EmptyPropertyException, CalendarResourceGroupNotFoundException;

	CalendarResource updateCalendarResource(Long id, CalendarResource calendarResource) throws CalendarResourceNotFoundException,
			EmptyPropertyException, CalendarResourceGroupNotFoundException;

	/**
	 * Declares a not-found failure, unlike deactivateCalendarResource, which declares no checked
	 * exceptions.
	 */
	void deleteCalendarResource(Long id) throws CalendarResourceNotFoundException;

	/**
	 * Declares UserNotFoundException, so a username that cannot be resolved fails rather than
	 * returning an empty tree.
	 */
	List<CalendarResourceTreeNode> getCalendarResourceTreeForUser(String username) throws UserNotFoundException;

	List<CalendarResourceTreeNode> getCalendarResourceTree();

	/**
	 * Both category lists are nullable and are passed on with the username to build the user's
	 * tree.
	 */
	List<CalendarResourceTreeNode> getCalendarResourceTreeForUser(String username, @Nullable List<Long> permittedCategories,
			@Nullable List<Long> userCategoryGroups) throws UserNotFoundException;

	/**
	 * Reports through its declared exceptions a group outside limitGroups, a missing permission,
	 * an unknown resource, an occupied resource or an inactive one. The nullable
	 * checkEventExclusion is an optional extra input to this check.
	 */
	void validateResourcesUsedInEvent(
			UserCalendarEvent event,
			User owningUser,
			List<CalendarResourceGroup> limitGroups,
			@Nullable CalendarResourceCheckEventExclusion checkEventExclusion
	) throws CalendarResourceGroupNotAllowedException, CalendarResourcePermissionException, CalendarResourceNotFoundException, CalendarResourceOccupiedException, CalendarResourceInactiveException;

	void deactivateCalendarResource(Long id);

	/**
	 * Answers with a boolean and declares no exception, so an unknown resource id gives no checked
	 * failure.
	 */
	boolean hasAccessToViewResource(User user, Long resourceId);

}
