/*
 * Converts in both directions between ProcessCalendarEntity and the ProcessCalendar domain object.
 * toProcessCalendar reads every stored field and wraps the three day flags into a
 * ProcessCreateRestriction. copyToEntity writes only the editable settings and replaces the whole
 * criteria set. Null restriction, creation type and criteria on the domain side become defaults:
 * every day allowed, DISABLED and no criteria. The service calls copyToEntity before saving and
 * toProcessCalendar on the result.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.calendar.ProcessCalendar;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Converts between stored process calendars and their domain model.
 */
@Component
class ProcessCalendarMapper {

    ProcessCalendar toProcessCalendar(ProcessCalendarEntity entity) {
        // A null criteria collection counts as empty. Collecting into a Set folds criteria that
        // are equal into one.
        Set<ProcessCalendarCriteria> criteria = Optional.ofNullable(entity.getCriteria()).orElse(Set.of()).stream()
                .map(c -> new ProcessCalendarCriteria(c.getType(), c.getVariableId(), c.getOperator(), c.getValue()))
                .collect(Collectors.toSet());
        return ProcessCalendar.builder()
                .id(entity.getId())
                .name(entity.getName())
                .owner(entity.getOwner())
                .shareLinkId(entity.getShareLinkId())
                .color(entity.getColor())
                .processDefId(entity.getProcessDefId())
                .variableIdStartDateTime(entity.getVariableIdStartDateTime())
                .variableIdEndDateTime(entity.getVariableIdEndDateTime())
                .durationMinutes(entity.getDurationMinutes() == null ? null : entity.getDurationMinutes().longValue())
                .allDay(entity.isAllDay())
                .nameTemplate(entity.getNameTemplate())
                .nameTemplateMonth(entity.getNameTemplateMonth())
                .nameTemplateWeek(entity.getNameTemplateWeek())
                .nameTemplateDay(entity.getNameTemplateDay())
                .descriptionTemplate(entity.getDescriptionTemplate())
                .processCreateRestriction(new ProcessCreateRestriction(entity.isAllowWorkdays(), entity.isAllowSaturdays(), entity.isAllowHolidays()))
                .processCreateType(entity.getProcessCreateType())
                .criteria(criteria)
                .build();
    }

    /**
     * Copies the calendar's settings onto the entity; its id, owner, shares and share link stay.
     */
    void copyToEntity(ProcessCalendar calendar, ProcessCalendarEntity entity) {
        // With no restriction given, workdays, Saturdays and holidays are all allowed.
        ProcessCreateRestriction restriction = Optional.ofNullable(calendar.getProcessCreateRestriction())
                .orElse(ProcessCreateRestriction.defaultRestrictions());
        // The name must not be null here; the service's validate rejects blank names before
        // calling this.
        entity.setName(calendar.getName().trim());
        entity.setColor(calendar.getColor());
        entity.setProcessDefId(calendar.getProcessDefId());
        entity.setVariableIdStartDateTime(calendar.getVariableIdStartDateTime());
        entity.setVariableIdEndDateTime(calendar.getVariableIdEndDateTime());
        // intValue keeps only the low 32 bits, so a duration above Integer.MAX_VALUE minutes is
        // not stored as given.
        entity.setDurationMinutes(calendar.getDurationMinutes() == null ? null : calendar.getDurationMinutes().intValue());
        entity.setAllDay(calendar.isAllDay());
        entity.setNameTemplate(calendar.getNameTemplate());
        entity.setNameTemplateMonth(calendar.getNameTemplateMonth());
        entity.setNameTemplateWeek(calendar.getNameTemplateWeek());
        entity.setNameTemplateDay(calendar.getNameTemplateDay());
        entity.setDescriptionTemplate(calendar.getDescriptionTemplate());
        entity.setAllowWorkdays(restriction.allowWorkdays());
        entity.setAllowSaturdays(restriction.allowSaturdays());
        entity.setAllowHolidays(restriction.allowHolidays());
        entity.setProcessCreateType(Optional.ofNullable(calendar.getProcessCreateType()).orElse(ProcessCreateType.DISABLED));
        // A new entity, or one built with the builder without criteria, has a null set; it gets an
        // empty mutable set before it is cleared.
        if (entity.getCriteria() == null) {
            entity.setCriteria(new java.util.HashSet<>());
        }
        // Every criterion is replaced, even one that has not changed: orphan removal deletes the
        // old rows and fresh rows are inserted for the new entities.
        entity.getCriteria().clear();
        // Each new criterion gets its calendar reference because that side holds the foreign key
        // of the mappedBy relation.
        Optional.ofNullable(calendar.getCriteria()).orElse(Set.of()).forEach(c -> entity.getCriteria().add(ProcessCalendarCriteriaEntity.builder()
                .calendar(entity).type(c.type()).variableId(c.variableId()).operator(c.operator()).value(c.value()).build()));
    }
}
