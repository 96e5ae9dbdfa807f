/*
 * Spring configuration that turns the injected lists of calendar, share-link and event services
 * into beans, each mapping a CalendarType to its service. Each map is an EnumMap filled in list
 * order. If two services report the same type, the later one replaces the earlier. A type that no
 * service reports is absent, and get returns null for it.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.api.CalendarEventService;
import com.valdador.pwfl.calendar.api.CalendarService;
import com.valdador.pwfl.calendar.api.CalendarShareLinkService;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@RequiredArgsConstructor
class CalendarConfiguration {

    private final List<CalendarService> calendarServices;
    private final List<CalendarShareLinkService> calendarShareLinkServices;
    private final List<CalendarEventService> calendarEventServices;

    /**
     * For example, services that report USER and PROCESS give a map of those two keys only, so
     * get(CalendarType.DEFAULT) returns null.
     */
    @Bean Map<CalendarType, CalendarService> calendarServicesByType(){
        Map<CalendarType, CalendarService> calendarServicesByType = new EnumMap<CalendarType, CalendarService>(CalendarType.class);
        calendarServices.forEach(calendarQueryService -> calendarServicesByType.put(calendarQueryService.calendarType(), calendarQueryService));
        return calendarServicesByType;
    }

    @Bean Map<CalendarType, CalendarShareLinkService> calendarShareLinkServicesByType(){
        Map<CalendarType, CalendarShareLinkService> calendarShareLinkServicesByType = new EnumMap<CalendarType, CalendarShareLinkService>(CalendarType.class);
        calendarShareLinkServices.forEach(calendarShareLinkService -> calendarShareLinkServicesByType.put(calendarShareLinkService.calendarType(), calendarShareLinkService));
        return calendarShareLinkServicesByType;
    }

    @Bean Map<CalendarType, CalendarEventService> calendarEventServicesByType(){
        Map<CalendarType, CalendarEventService> calendarEventServicesByType = new EnumMap<>(CalendarType.class);
        calendarEventServices.forEach(calendarEventService -> calendarEventServicesByType.put(calendarEventService.calendarType(), calendarEventService));
        return calendarEventServicesByType;
    }

}
