/*
 * Imports the selected view calendars from a transfer container, matching each one's owner, view
 * and shares against users, groups and views already in the database. shouldExecute gates the run
 * on the view-calendar section being present and selected. importCalendars loads all views once,
 * then handles each selected calendar in turn: it finds the owner, finds the view, builds and
 * saves the entity, saves its shares, and records it in the audit. Exceptions are caught per
 * calendar and per share, so one bad element is logged and the rest continue.
 */
package com.valdador.pwfl.configuration.calendar.viewcalendar;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.view.ViewCalendarEntity;
import com.valdador.pwfl.calendar.view.ViewCalendarShareEntity;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;
import com.valdador.pwfl.calendar.view.api.ViewCalendarShareService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.viewcalendar.ConfigurationDtoViewCalendar;
import com.valdador.pwfl.configuration.view.ConfigurationExportViews;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Slf4j
public class ViewCalendarImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {
    
    private final ViewCalendarService viewCalendarService;
    private final ViewCalendarShareService viewCalendarShareService;
    private final ConfigurationExportViews exportViews;

    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        // When the view-calendar section is missing, this returns false before getMetadata is
        // called.
        return calendars.getViewCalendars() != null 
            && calendars.getViewCalendars().getMetadata().isSelected();
    }

    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars, 
                               List<User> allUsersInBase, 
                               List<UserGroup> allGroupsInBase, 
                               ConfigurationTransferAudit importAudit) {
        
        List<ConfigurationDtoViewCalendar> selectedViewCalendars = 
            calendars.getViewCalendars().getOnlySelectedElements();
            
        // Returns before any views are loaded when nothing is selected.
        if (CollectionUtils.isEmpty(selectedViewCalendars)) {
            return;
        }
        
        // Views are loaded once here and then searched in memory for every calendar.
        List<UserSearchViewTable> allViewsInBase = exportViews.getAllViews();
        
        for (ConfigurationDtoViewCalendar dto : selectedViewCalendars) {
            try {
                Optional<User> owner = findUser(allUsersInBase, dto.getOwner());
                // A missing owner throws. The catch below turns that into a failed-import log
                // entry, and the calendar is not saved.
                if (owner.isEmpty()) {
                    throw new IllegalArgumentException(
                        "User " + dto.getOwner() + " not exist in imported users");
                }
                
                UserSearchViewTable view = findView(dto.getView(), allViewsInBase);
                // Unlike a missing owner, a missing view only logs a warning and skips the
                // calendar, and nothing is audited for it.
                if (view == null) {
                    log.warn("View calendar '{}' view '{}' not found in imported views. Calendar skipped.", 
                            dto.getName(), dto.getView());
                    continue;
                }
                
                ViewCalendarEntity entity = createViewCalendarEntity(dto, owner.get(), view);
                // The shares are attached to the id returned by save, so saving must happen before
                // the shares are created.
                Long id = viewCalendarService.save(entity);
                
                createViewCalendarShares(id, dto, allUsersInBase, allGroupsInBase, owner.get());
                
                // Reached only after share creation returns. Share failures are caught inside that
                // step, so they do not prevent this audit entry.
                importAudit.addElement(ConfigurationTransferAudit.ElementType.VIEW_CALENDARS, dto.getName());
                
                logSuccessfulImport("View calendar", dto.getName(), 
                    "with view " + view.getViewName());
                    
            } catch (Exception e) {
                // Any exception from the lookup, save or audit steps is logged, and the loop
                // continues with the next calendar.
                logFailedImport("view calendar", dto.getName(), e);
            }
        }
    }
    
    // The view string has the form "<viewName>&;<userName>"
    private UserSearchViewTable findView(String viewString, List<UserSearchViewTable> allViewsInBase) {
        if (StringUtils.isBlank(viewString)) {
            return null;
        }
        
        // Splitting with limit 2 cuts only at the first "&;", so a user name containing "&;" stays
        // whole. Example: "Open&;admin" gives view Open and user admin, while "Open" alone gives
        // one part and null is returned.
        String[] viewParts = viewString.split("&;", 2);
        if (viewParts.length != 2) {
            return null;
        }
        
        String viewName = viewParts[0];
        String userName = viewParts[1];
        
        // Both the view name and the user name must match exactly. If several views match, the
        // first in list order wins.
        return allViewsInBase.stream()
            .filter(v -> v.getViewName().equals(viewName) && v.getUserName().equals(userName))
            .findFirst()
            .orElse(null);
    }
    
    private ViewCalendarEntity createViewCalendarEntity(ConfigurationDtoViewCalendar dto, 
                                                       User owner, 
                                                       UserSearchViewTable view) {
        // Copies the DTO fields one by one. Shares are not set here; they are saved separately
        // once the calendar has an id.
        ViewCalendarEntity entity = new ViewCalendarEntity();
        entity.setName(dto.getName());
        entity.setOwner(owner);
        entity.setVariableIdStartDateTime(dto.getVariableIdStartDateTime());
        entity.setVariableIdEndDateTime(dto.getVariableIdEndDateTime());
        entity.setDurationMinutes(dto.getDurationMinutes());
        entity.setAllDay(dto.isAllDay());
        entity.setNameTemplate(dto.getNameTemplate());
        entity.setNameTemplateMonth(dto.getNameTemplateMonth());
        entity.setNameTemplateWeek(dto.getNameTemplateWeek());
        entity.setNameTemplateDay(dto.getNameTemplateDay());
        entity.setDescriptionTemplate(dto.getDescriptionTemplate());
        entity.setColor(dto.getColor());
        entity.setView(view);
        return entity;
    }
    
    private void createViewCalendarShares(Long calendarId, 
                                         ConfigurationDtoViewCalendar dto,
                                         List<User> allUsersInBase, 
                                         List<UserGroup> allGroupsInBase,
                                         User owner) {
        // dto.getShares() itself must be non-null; only a null or empty list inside it is skipped.
        if (CollectionUtils.isNotEmpty(dto.getShares().getList())) {
            for (ConfigurationDtoCalendarShare shareDto : dto.getShares().getList()) {
                // Each share is handled on its own, so a failing share is logged inside and does
                // not stop the others.
                createViewCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase, owner);
            }
        }
    }
    
    private void createViewCalendarShareIfValid(Long calendarId, 
                                               ConfigurationDtoCalendarShare shareDto,
                                               List<User> allUsersInBase, 
                                               List<UserGroup> allGroupsInBase,
                                               User owner) {
        try {
            // The calendar is loaded by id for each share and set as that share's calendar.
            ViewCalendarEntity viewCalendar = viewCalendarService.get(calendarId);
            
            ViewCalendarShareEntity.ViewCalendarShareEntityBuilder entityBuilder = ViewCalendarShareEntity.builder()
                .calendar(viewCalendar);
            
            Optional<User> user = findUser(allUsersInBase, shareDto.getUser());
            // A user or group name not found in the base is left unset on the share. A share with
            // neither a user nor a group is not saved.
            user.ifPresent(entityBuilder::user);
            
            // A share gets both a user and a group when both names resolve.
            Optional<UserGroup> userGroup = findGroup(allGroupsInBase, shareDto.getGroup());
            userGroup.ifPresent(entityBuilder::group);
            if (user.isEmpty() && userGroup.isEmpty()) {
                return;
            }
            
            viewCalendarShareService.save(entityBuilder.build());
        } catch (Exception e) {
            // Errors here are only logged. The calendar import carries on, and the calendar is
            // still audited as imported.
            log.error("Failed to create view calendar share: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Sends the inherited share hook to the view-calendar share logic, so both paths build shares
     * the same way.
     */
    @Override
    protected void createCalendarShareIfValid(Long calendarId, 
                                             ConfigurationDtoCalendarShare shareDto,
                                             List<User> allUsersInBase, 
                                             List<UserGroup> allGroupsInBase, 
                                             User owner) {
        createViewCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase, owner);
    }
}
