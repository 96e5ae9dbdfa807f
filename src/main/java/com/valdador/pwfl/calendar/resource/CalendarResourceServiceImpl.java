/*
 * Manages calendar resources and builds the trees of resources shown to users. Create and update
 * validate first, then resolve the resource group, save and map the entity back through
 * CalendarResourceMapper. validateResourcesUsedInEvent checks each resource an event books against
 * group limits, sharing, activity and occupancy, and it stops at the first failure. Deactivation
 * cancels the resource's current and future events and notifies each owner once. The tree methods
 * all go through tree, which keeps the resources a predicate accepts and drops any group with
 * nothing shown under it. Access decisions are delegated to CalendarResourceShareService.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.notification.EventNotificationService;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotAllowedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceInactiveException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceOccupiedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntityDao;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceTreeNode;
import com.valdador.pwfl.calendar.user.UserCalendarMapper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Calendar resources: what events and processes book, grouped in resource groups and open to
 * the users they are shared with.
 */
@Service
@Transactional
class CalendarResourceServiceImpl extends EditableServiceImpl<CalendarResourceEntity, Long, CalendarResourceEntityDao>
        implements CalendarResourceService {

    private final CalendarResourceGroupEntityDao groupDao;
    private final CalendarResourceMapper calendarResourceMapper;
    private final CalendarResourceShareService calendarResourceShareService;
    /**
     * Injected as a lazy proxy, so the real bean is looked up on its first call.
     */
    private final CalendarResourceAvailabilityService calendarResourceAvailabilityService;
    private final EventNotificationService eventNotificationService;
    private final UserCalendarMapper userCalendarMapper;
    private final UserFinder userFinder;
    private final MessageHelperBean messageHelper;

    @Autowired
    CalendarResourceServiceImpl(CalendarResourceEntityDao dao, CalendarResourceGroupEntityDao groupDao, CalendarResourceMapper calendarResourceMapper,
                                CalendarResourceShareService calendarResourceShareService,
                                @Lazy CalendarResourceAvailabilityService calendarResourceAvailabilityService,
                                EventNotificationService eventNotificationService, UserCalendarMapper userCalendarMapper, UserFinder userFinder,
                                MessageHelperBean messageHelper) {
        this.dao = dao;
        this.groupDao = groupDao;
        this.calendarResourceMapper = calendarResourceMapper;
        this.calendarResourceShareService = calendarResourceShareService;
        this.calendarResourceAvailabilityService = calendarResourceAvailabilityService;
        this.eventNotificationService = eventNotificationService;
        this.userCalendarMapper = userCalendarMapper;
        this.userFinder = userFinder;
        this.messageHelper = messageHelper;
    }

    @Override
    public List<CalendarResource> getCalendarResources() {
        // Every resource, inactive ones included.
        return dao.getAll().stream().map(calendarResourceMapper::toCalendarResource).toList();
    }

    @Override
    public CalendarResource getCalendarResource(Long id) {
        return calendarResourceMapper.toCalendarResource(getEntity(id));
    }

    @Override
    public CalendarResource createCalendarResource(CalendarResource calendarResource) {
        // A null id means the same-name check compares against every existing resource.
        validate(calendarResource, null);
        // The group is resolved first: an unknown group id throws, and a null id leaves the
        // resource without a group.
        CalendarResourceEntity entity = calendarResourceMapper.toCalendarResourceEntity(calendarResource, getGroup(calendarResource.getResourceGroupId()));
        // The id is cleared so that save inserts a new row instead of using an id the caller
        // supplied.
        entity.setId(null);
        dao.save(entity);
        return calendarResourceMapper.toCalendarResource(entity);
    }

    @Override
    public CalendarResource updateCalendarResource(Long id, CalendarResource calendarResource) {
        // The resource is loaded before validation, so an unknown id is reported before any field
        // error.
        CalendarResourceEntity entity = getEntity(id);
        // Passing the id leaves this resource out of the same-name check, so an update that keeps
        // its name passes.
        validate(calendarResource, id);
        // StringUtils.trim returns null for null, so a missing description stays null.
        entity.setName(StringUtils.trim(calendarResource.getName()));
        entity.setDescription(StringUtils.trim(calendarResource.getDescription()));
        entity.setResourceGroup(getGroup(calendarResource.getResourceGroupId()));
        entity.setAllowOverlappingEvents(calendarResource.getAllowOverlappingEvents());
        dao.update(entity);
        return calendarResourceMapper.toCalendarResource(entity);
    }

    /**
     * A resource that events have booked is deactivated instead.
     */
    @Override
    public void deleteCalendarResource(Long id) {
        CalendarResourceEntity entity = getEntity(id);
        // Any event that books the resource blocks deletion with IllegalArgumentException; only
        // resources that no event books are deleted.
        if (dao.existUserCalendarEventsUsingResource(entity)) {
            throw new IllegalArgumentException(messageHelper.getMessage("Zasob_jest_uzywany_w_wydarzeniach", entity.getName()));
        }
        dao.delete(entity);
    }

    @Override
    public List<CalendarResourceTreeNode> getCalendarResourceTreeForUser(String username) {
        // Null filters mean that no group restriction applies.
        return getCalendarResourceTreeForUser(username, null, null);
    }

    @Override
    public List<CalendarResourceTreeNode> getCalendarResourceTree() {
        // No filter: inactive and unshared resources are included.
        return tree(resource -> true);
    }

    /**
     * Only active resources shared with the user; a group filter keeps the resources under one of
     * the listed groups.
     */
    @Override
    public List<CalendarResourceTreeNode> getCalendarResourceTreeForUser(String username, List<Long> permittedCategories,
                                                                         List<Long> userCategoryGroups) {
        User user = Optional.ofNullable(userFinder.findByUserName(username))
                .orElseThrow(() -> new UserNotFoundException(messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", username)));
        // All four conditions must hold, so both group lists apply at once. For example, with
        // permitted [1] and user groups [5], a resource in group 7, whose parent is 5 and
        // grandparent 1, is shown; a resource with no group is hidden whenever either list is
        // given.
        return tree(resource -> !resource.isInactive()
                && calendarResourceShareService.hasAccessToResource(user.getUserName(), resource.getId())
                && isUnder(resource.getResourceGroup(), permittedCategories)
                && isUnder(resource.getResourceGroup(), userCategoryGroups));
    }

    @Override
    public void validateResourcesUsedInEvent(UserCalendarEvent event, User owningUser, List<CalendarResourceGroup> limitGroups,
                                             CalendarResourceCheckEventExclusion checkEventExclusion) {
        Period period = new Period(event.isAllDay(), event.getStartDateTimeUTC(), event.getEndDateTimeUTC());
        // With null limitGroups any group is allowed; an empty list allows no resource at all,
        // grouped or not.
        List<Long> allowedGroupIds = limitGroups == null ? null : limitGroups.stream().map(CalendarResourceGroup::getId).toList();
        // An event with no resource ids passes without any check.
        for (Long resourceId : Optional.ofNullable(event.getResourceIds()).orElse(List.of())) {
            // An unknown resource id throws CalendarResourceNotFoundException before the other
            // checks.
            CalendarResourceEntity resource = getEntity(resourceId);
            if (!isUnder(resource.getResourceGroup(), allowedGroupIds)) {
                throw new CalendarResourceGroupNotAllowedException(messageHelper.getMessage("Zasob_nie_nalezy_do_dozwolonych_grup", resource.getName()));
            }
            if (!calendarResourceShareService.hasAccessToResource(owningUser.getUserName(), resourceId)) {
                throw new CalendarResourcePermissionException();
            }
            if (resource.isInactive()) {
                throw new CalendarResourceInactiveException(resource.getName());
            }
            // The availability query runs only for resources that forbid overlaps; with ALWAYS it
            // is skipped. checkEventExclusion is passed through unchanged.
            if (resource.getAllowOverlappingEvents() == CalendarResourceOverlappingEventsOptions.NEVER
                    && calendarResourceAvailabilityService.isResourceOccupiedDuringInterval(resourceId, period, checkEventExclusion)) {
                throw new CalendarResourceOccupiedException(resource.getName());
            }
        }
    }

    /**
     * The resource's events from now on are cancelled, and each of their owners gets one e-mail
     * that lists his.
     */
    @Override
    public void deactivateCalendarResource(Long id) {
        CalendarResourceEntity entity = getEntity(id);
        // The resource is marked inactive before the events are cancelled, so the resource mapped
        // for the notification already shows it.
        entity.setInactive(true);
        dao.update(entity);
        // Event end times are in UTC, so now is taken in UTC too.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // An event is cancelled when it is not cancelled yet and is either recurring, whatever its
        // end, or ends after now: one that ended yesterday is left alone, one ending tomorrow is
        // cancelled. peek sets the flag on the loaded entities before map, so the mapped events
        // show it. No separate update call is made for the events.
        var cancelledByOwner = Optional.ofNullable(entity.getUserCalendarEvents()).orElse(List.of()).stream()
                .filter(event -> !event.isCancelled() && (event.getRecurrencePattern() != null || event.getEndDateTimeUTC().isAfter(now)))
                .peek(event -> event.setCancelled(true))
                .map(userCalendarMapper::toUserCalendarEvent)
                .collect(Collectors.groupingBy(UserCalendarEvent::getOwner));
        CalendarResource resource = calendarResourceMapper.toCalendarResource(entity);
        // Grouping by owner gives each owner one notification that lists all of his cancelled
        // events.
        cancelledByOwner.forEach((owner, events) ->
                eventNotificationService.notifyEventOwnerAboutEventCancellationDueToResourceDeactivation(owner, events, resource));
    }

    @Override
    public boolean hasAccessToViewResource(User user, Long resourceId) {
        // Only the share is checked; an inactive resource still counts as viewable.
        return calendarResourceShareService.hasAccessToResource(user.getUserName(), resourceId);
    }

    /**
     * Top-level groups that have something shown come first, then the shown resources that have no
     * group, each in the order the DAO returns them.
     */
    private List<CalendarResourceTreeNode> tree(Predicate<CalendarResourceEntity> shown) {
        List<CalendarResourceTreeNode> roots = new ArrayList<>();
        groupDao.getAll().stream().filter(group -> group.getParentResourceGroup() == null)
                .map(group -> groupNode(group, shown)).filter(Optional::isPresent).map(Optional::get).forEach(roots::add);
        dao.getAll().stream().filter(resource -> resource.getResourceGroup() == null && shown.test(resource))
                .map(this::resourceNode).forEach(roots::add);
        return roots;
    }

    /**
     * Empty when nothing under the group is shown.
     */
    private Optional<CalendarResourceTreeNode> groupNode(CalendarResourceGroupEntity group, Predicate<CalendarResourceEntity> shown) {
        // Built depth first, with subgroups before resources. An empty result carries upward: if
        // group A holds only group B and nothing under B is shown, neither appears.
        List<CalendarResourceTreeNode> children = new ArrayList<>();
        Optional.ofNullable(group.getResourceGroups()).orElse(List.of()).stream()
                .map(child -> groupNode(child, shown)).filter(Optional::isPresent).map(Optional::get).forEach(children::add);
        Optional.ofNullable(group.getResources()).orElse(List.of()).stream().filter(shown).map(this::resourceNode).forEach(children::add);
        if (children.isEmpty()) {
            return Optional.empty();
        }
        CalendarResourceGroup domain = calendarResourceMapper.toCalendarResourceGroup(group);
        return Optional.of(CalendarResourceTreeNode.builder().id(group.getId()).name(group.getName())
                .translatedName(domain.getTranslatedName()).children(children).build());
    }

    private CalendarResourceTreeNode resourceNode(CalendarResourceEntity resource) {
        // A leaf: it is marked as a resource and has an empty child list.
        return CalendarResourceTreeNode.builder().id(resource.getId()).name(resource.getName())
                .translatedName(calendarResourceMapper.toCalendarResource(resource).getTranslatedName()).resource(true).children(List.of()).build();
    }

    /**
     * True without a filter, or when the group or one above it is listed.
     */
    private static boolean isUnder(CalendarResourceGroupEntity group, List<Long> groupIds) {
        // A null list means no filter. An empty list matches nothing, since the loop finds no id.
        if (groupIds == null) {
            return true;
        }
        // Walks from the group up through its parents. For example, group 7 under 5 under 1
        // matches ids [1] on the third step; a null group matches nothing.
        for (CalendarResourceGroupEntity current = group; current != null; current = current.getParentResourceGroup()) {
            if (groupIds.contains(current.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name and the overlap option are required, checked in that order, and then the trimmed
     * name must be unique within the chosen group. resourceId is null on create and the resource's
     * own id on update.
     */
    private void validate(CalendarResource calendarResource, Long resourceId) {
        if (StringUtils.isBlank(calendarResource.getName())) {
            throw new EmptyPropertyException("name", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")));
        }
        if (calendarResource.getAllowOverlappingEvents() == null) {
            throw new EmptyPropertyException("allowOverlappingEvents",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nakladajace_sie_wydarzenia")));
        }
        if (dao.existsResourceWithSameNameAndGroup(calendarResource.getName().trim(), calendarResource.getResourceGroupId(), resourceId)) {
            throw new IllegalArgumentException(messageHelper.getMessage("Zasob_o_nazwie_istnieje_juz_w_wybranej_grupie", calendarResource.getName()));
        }
    }

    private CalendarResourceGroupEntity getGroup(Long groupId) {
        // A null group id means no group and does not query the DAO; an unknown id throws
        // CalendarResourceGroupNotFoundException.
        return groupId == null ? null : Optional.ofNullable(groupDao.get(groupId))
                .orElseThrow(() -> new CalendarResourceGroupNotFoundException(messageHelper.getMessage("Nie_znaleziono_grupy_zasobow_o_podanym_id", groupId)));
    }

    private CalendarResourceEntity getEntity(Long id) {
        // Shared by every lookup by id, so a missing resource always raises
        // CalendarResourceNotFoundException.
        return Optional.ofNullable(dao.get(id)).orElseThrow(() -> new CalendarResourceNotFoundException(id));
    }
}
