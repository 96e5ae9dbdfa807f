/*
 * Records and checks grants of calendar resources. Creating a share resolves the named user or
 * user group and the resource or resource group by id, and rejects anything that is not found. It
 * then requires exactly one grantee and one target and saves the entity that
 * CalendarResourceMapper builds. The access check loads the user's shares from the share DAO. It
 * accepts a grant on the resource itself, or a grant on the resource's group or any group above
 * it.
 */
package com.valdador.pwfl.calendar.resource.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntityDao;
import com.valdador.pwfl.calendar.resource.CalendarResourceMapper;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntityDao;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
class CalendarResourceShareServiceImpl implements CalendarResourceShareService {

    private final CalendarResourceShareEntityDao dao;
    private final CalendarResourceEntityDao calendarResourceEntityDao;
    private final CalendarResourceGroupEntityDao calendarResourceGroupEntityDao;
    private final CalendarResourceMapper calendarResourceMapper;
    private final UserFinder userFinder;
    private final UserGroupFinder userGroupFinder;
    private final MessageHelperBean messageHelper;

    @Override
    public List<CalendarResourceShare> getCalendarResourceShares() {
        // Returns every stored share, each mapped through CalendarResourceMapper.
        return dao.getAll().stream().map(calendarResourceMapper::toCalendarResourceShare).toList();
    }

    @Override
    public CalendarResourceShare createCalendarResourceShare(CalendarResourceShare share) {
        // Each of the four parts is looked up only when it is given. A given name or id that
        // matches nothing throws at once, before the combination is checked.
        User user = share.getUsername() == null ? null : Optional.ofNullable(userFinder.findByUserName(share.getUsername()))
                .orElseThrow(() -> new UserNotFoundException(messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", share.getUsername())));
        UserGroup group = share.getGroup() == null ? null : Optional.ofNullable(userGroupFinder.findByName(share.getGroup()))
                .orElseThrow(() -> new UserGroupNotFoundException(messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje", share.getGroup())));
        CalendarResourceEntity resource = share.getResourceId() == null ? null : Optional.ofNullable(calendarResourceEntityDao.get(share.getResourceId()))
                .orElseThrow(() -> new CalendarResourceNotFoundException(share.getResourceId()));
        CalendarResourceGroupEntity resourceGroup = share.getResourceGroupId() == null ? null
                : Optional.ofNullable(calendarResourceGroupEntityDao.get(share.getResourceGroupId()))
                .orElseThrow(() -> new CalendarResourceGroupNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_grupy_zasobow_o_podanym_id", share.getResourceGroupId())));
        // Comparing the null tests requires exactly one of user and group and exactly one of
        // resource and resource group. With both users null, true == true throws; with both set,
        // false == false throws.
        if ((user == null) == (group == null) || (resource == null) == (resourceGroup == null)) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_mozna_podac_uzytkownika_i_grupe_uzytkownikow_jednoczesnie"));
        }
        CalendarResourceShareEntity entity = calendarResourceMapper.toCalendarResourceShareEntity(user, group, resource, resourceGroup);
        dao.save(entity);
        return calendarResourceMapper.toCalendarResourceShare(entity);
    }

    @Override
    public boolean hasAccessToResource(String userName, Long resourceId) {
        User user = userFinder.findByUserName(userName);
        CalendarResourceEntity resource = calendarResourceEntityDao.get(resourceId);
        // An unknown user or resource gives no access rather than an exception.
        if (user == null || resource == null) {
            return false;
        }
        // A share grants access when it names this resource, or when it names a resource group
        // that contains the resource's group, directly or through its parents.
        return dao.getCalendarResourceSharesForUser(user).stream().anyMatch(share -> resource.equals(share.getResource())
                || share.getResourceGroup() != null && isInGroup(resource.getResourceGroup(), share.getResourceGroup()));
    }

    /**
     * Walks from the resource's group up the parent chain and compares ids at each step. For a
     * resource in group C under B under A, a share on A matches at the third step. A resource with
     * no group returns false at once.
     */
    private static boolean isInGroup(CalendarResourceGroupEntity group, CalendarResourceGroupEntity sharedGroup) {
        for (CalendarResourceGroupEntity current = group; current != null; current = current.getParentResourceGroup()) {
            if (current.getId().equals(sharedGroup.getId())) {
                return true;
            }
        }
        return false;
    }
}
