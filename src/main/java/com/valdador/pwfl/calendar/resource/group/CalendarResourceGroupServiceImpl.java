/*
 * Spring service that reads, creates, updates and deletes resource groups through the inherited
 * dao, and maps entities to CalendarResourceGroup objects with CalendarResourceMapper. Create and
 * update first run validate, which rejects a blank name, a name the dao reports as taken under the
 * same parent, and a parent choice that would make the group its own ancestor. Update and delete
 * then invalidate the cached translations of the changed group. The service also works out which
 * groups a user can see from that user's resource shares. It walks each shared group down its
 * subtree and adds the groups of individually shared resources.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.CalendarResourceMapper;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotEmptyException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotFoundException;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareEntity;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareEntityDao;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor(onConstructor = @__(@Autowired))
class CalendarResourceGroupServiceImpl extends EditableServiceImpl<CalendarResourceGroupEntity, Long, CalendarResourceGroupEntityDao>
        implements CalendarResourceGroupService {

    private final CalendarResourceMapper calendarResourceMapper;
    private final MessageHelperBean messageHelper;
    private final CalendarResourceShareEntityDao calendarResourceShareEntityDao;
    private final UserFinder userFinder;
    private final ConfigElementTranslationsCache configElementTranslationsCache;

    /**
     * Setter injection fills the dao field inherited from EditableServiceImpl, which the Lombok
     * constructor for the final fields does not set.
     */
    @Autowired
    public void setDao(CalendarResourceGroupEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public List<CalendarResourceGroup> getCalendarResourceGroups() {
        return dao.getAll()
                .stream()
                .map(calendarResourceMapper::toCalendarResourceGroup)
                .toList();
    }

    @Override
    public CalendarResourceGroup getCalendarResourceGroup(Long id) throws CalendarResourceGroupNotFoundException {
        CalendarResourceGroupEntity calendarResourceGroupEntity = getCalendarResourceGroupEntity(id);
        return calendarResourceMapper.toCalendarResourceGroup(calendarResourceGroupEntity);
    }

    @Override
    public CalendarResourceGroup createCalendarResourceGroup(CalendarResourceGroup calendarResourceGroup)
            throws CalendarResourceGroupNotFoundException, EmptyPropertyException {
        // With a null id, the cycle check in validate runs only if the incoming object carries its
        // own id and a parent id.
        validate(calendarResourceGroup, null);
        // A parent id that matches no group stops creation with
        // CalendarResourceGroupNotFoundException.
        CalendarResourceGroupEntity parentCalendarResourceGroupEntity = calendarResourceGroup.getParentResourceGroupId() == null
                ? null
                : getCalendarResourceGroupEntity(calendarResourceGroup.getParentResourceGroupId());
        var calendarResourceGroupEntity = calendarResourceMapper.toCalendarResourceGroupEntity(calendarResourceGroup, parentCalendarResourceGroupEntity);
        // Clearing the id makes save insert a new row with an id from the sequence, instead of
        // keeping any id the mapped entity carries.
        calendarResourceGroupEntity.setId(null);
        dao.save(calendarResourceGroupEntity);
        return calendarResourceMapper.toCalendarResourceGroup(calendarResourceGroupEntity);
    }

    @Override
    public CalendarResourceGroup updateCalendarResourceGroup(Long id, CalendarResourceGroup calendarResourceGroup)
            throws CalendarResourceGroupNotFoundException, EmptyPropertyException {
        // The group's own id goes to the duplicate-name query and to the cycle check inside validate.
        validate(calendarResourceGroup, id);
        CalendarResourceGroupEntity calendarResourceGroupEntity = getCalendarResourceGroupEntity(id);
        // Name and description are stored trimmed, and StringUtils.trim keeps null as null.
        calendarResourceGroupEntity.setName(StringUtils.trim(calendarResourceGroup.getName()));
        calendarResourceGroupEntity.setDescription(StringUtils.trim(calendarResourceGroup.getDescription()));
        // A null parent id turns the group into a top-level one; an unknown parent id throws
        // CalendarResourceGroupNotFoundException.
        calendarResourceGroupEntity.setParentResourceGroup(calendarResourceGroup.getParentResourceGroupId() == null
                ? null
                : getCalendarResourceGroupEntity(calendarResourceGroup.getParentResourceGroupId())
        );

        dao.update(calendarResourceGroupEntity);
        // Drops this group's entries from the translations cache so later reads do not use entries
        // from before the change.
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.CALENDAR_RESOURCE_GROUP, calendarResourceGroupEntity.getId());
        return calendarResourceMapper.toCalendarResourceGroup(calendarResourceGroupEntity);
    }

    @Override
    public void deleteCalendarResourceGroup(Long id) throws CalendarResourceGroupNotFoundException,
            CalendarResourceGroupNotEmptyException {
        CalendarResourceGroupEntity calendarResourceGroupEntity = getCalendarResourceGroupEntity(id);
        // Deletion is refused while the dao reports any child entity for the group.
        if (dao.existsAnyChildEntity(calendarResourceGroupEntity)) {
            throw new CalendarResourceGroupNotEmptyException(messageHelper.getMessage("Grupa_zasobow_nie_jest_pusta", calendarResourceGroupEntity.getName()));
        }
        dao.delete(calendarResourceGroupEntity);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.CALENDAR_RESOURCE_GROUP, calendarResourceGroupEntity.getId());
    }

    /**
     * Example: a share on group 1, whose children are 2 and 3, plus a share on a resource in group
     * 7 gives groups 1, 2, 3 and 7, but group 7's own children are not added.
     */
    @Override
    public List<CalendarResourceGroup> getCalendarResourceGroupsSeenByUser(String username) throws UserNotFoundException {
        var user = getUser(username);
        var shares = calendarResourceShareEntityDao.getCalendarResourceSharesForUser(user);
        Set<CalendarResourceGroupEntity> groups = new HashSet<>();
        Set<Long> processedGroupIds = new HashSet<>();
        // Seeds the walk with the groups shared directly; shares that have no group are dropped.
        Deque<CalendarResourceGroupEntity> groupQueue = shares.stream()
                .map(CalendarResourceShareEntity::getResourceGroup)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayDeque::new));
        while (!groupQueue.isEmpty()) {
            var group = groupQueue.pop();
            // Skipping ids already seen stops repeats when two shares reach the same group, and
            // ends the loop even if the parent links form a cycle.
            if (processedGroupIds.contains(group.getId())) {
                continue;
            }
            groups.add(group);
            processedGroupIds.add(group.getId());
            Optional.ofNullable(group.getResourceGroups()).ifPresent(childGroups ->
                    childGroups
                            .stream()
                            .filter(childGroup -> !processedGroupIds.contains(childGroup.getId()))
                            .forEach(groupQueue::add)
            );
        }
        // Groups that hold a shared resource are added on their own, without their subgroups.
        shares
                .stream()
                .map(CalendarResourceShareEntity::getResource)
                .filter(Objects::nonNull)
                .map(CalendarResourceEntity::getResourceGroup)
                .filter(Objects::nonNull)
                .filter(resourceGroup -> !processedGroupIds.contains(resourceGroup.getId()))
                .forEach(groups::add);
        // The order comes from a HashSet, so callers get no defined ordering.
        return groups.stream()
                .map(calendarResourceMapper::toCalendarResourceGroup)
                .toList();
    }

    private CalendarResourceGroupEntity getCalendarResourceGroupEntity(Long id) {
        // A null result from dao.get becomes CalendarResourceGroupNotFoundException with a
        // localized message.
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new CalendarResourceGroupNotFoundException(messageHelper.getMessage("Nie_znaleziono_grupy_zasobow_o_podanym_id", id)));
    }

    private User getUser(String username) {
        // A null result from the finder becomes UserNotFoundException naming the login.
        return Optional.ofNullable(userFinder.findByUserName(username))
                .orElseThrow(() -> new UserNotFoundException(messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", username)));
    }

    private void validate(CalendarResourceGroup calendarResourceGroup, @Nullable Long resourceGroupId) {
        if (StringUtils.isBlank(calendarResourceGroup.getName())) {
            throw new EmptyPropertyException("name", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Nazwa")));
        }
        // If the dao reports a clash for this name and parent id, the change is rejected with
        // IllegalArgumentException.
        if (dao.existsResourceGroupWithSameNameAndParentGroup(
                calendarResourceGroup.getName(), calendarResourceGroup.getParentResourceGroupId(), resourceGroupId)) {
            throw new IllegalArgumentException(
                    messageHelper.getMessage("Grupa_zasobow_o_nazwie_istnieje_juz_w_wybranej_grupie", calendarResourceGroup.getName()));
        }
        // On create, resourceGroupId is null, so the id inside the object is used instead; with no
        // id at all, nothing could form a cycle and the check is skipped.
        Long groupId = resourceGroupId != null ? resourceGroupId : calendarResourceGroup.getId();
        if (groupId != null && calendarResourceGroup.getParentResourceGroupId() != null) {
            validateParentGroup(calendarResourceGroup, groupId);
        }
    }

    /**
     * Walks up from the requested parent through each ancestor, and if the walk reaches groupId
     * the change would close a loop. Example: 1's parent is 2 and 2's parent is 3; setting 3's
     * parent to 1 visits 1, then 2, then finds 2's parent is 3 and throws.
     */
    private void validateParentGroup(CalendarResourceGroup group, Long groupId) {
        Long parentId = group.getParentResourceGroupId();
        if (parentId == null) {
            return;
        }
        if (groupId.equals(parentId)) {
            throw new IllegalArgumentException(
                    messageHelper.getMessage("Grupa_zasobow_nie_moze_byc_nadrzedna_dla_samej_siebie"));
        }
        Long currentParentId = parentId;
        Set<Long> visitedIds = new HashSet<>();
        // visitedIds ends the walk if the stored chain already loops without passing through
        // groupId.
        while (currentParentId != null && visitedIds.add(currentParentId)) {
            CalendarResourceGroupEntity parentEntity = dao.get(currentParentId);
            // An id with no row ends the walk quietly; if that is the direct parent, create or
            // update then fails when loading it.
            if (parentEntity == null) {
                break;
            }
            CalendarResourceGroup parentGroup = calendarResourceMapper.toCalendarResourceGroup(parentEntity);
            if (groupId.equals(parentGroup.getId())) {
                throw new IllegalArgumentException(
                        messageHelper.getMessage("Wykryto_zamkniety_cykl_zaleznosci_miedzy_grupami_zasobow"));
            }
            currentParentId = parentGroup.getParentResourceGroupId();
        }
    }
}
