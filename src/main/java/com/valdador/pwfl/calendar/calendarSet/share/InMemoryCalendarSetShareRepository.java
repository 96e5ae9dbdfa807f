/*
 * Keeps calendar set shares in a concurrent map keyed by the numeric share id, with nothing
 * persisted beyond the process. Lookups by calendar set and the existence check scan every stored
 * share. Saving always inserts a new entry under the next free id.
 */
package com.valdador.pwfl.calendar.calendarSet.share;

import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShareId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.ShareTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

@Repository
public class InMemoryCalendarSetShareRepository implements CalendarSetShareRepository {

    /**
     * Key is the long inside CalendarSetShareId, so lookup and delete unwrap the id with id().
     */
    private final Map<Long, CalendarSetShare> database = new ConcurrentHashMap<>();

    @Override
    public List<CalendarSetShare> findByCalendarSetId(CalendarSetId calendarSetId) {
        return database.values().stream()
                .filter(calendarSetShare -> calendarSetShare.calendarSetId().equals(calendarSetId))
                .toList();
    }

    @Override
    public Optional<CalendarSetShare> findById(CalendarSetShareId calendarSetShareId) {
        return Optional.ofNullable(database.get(calendarSetShareId.id()));
    }

    @Override
    public synchronized CalendarSetShare save(CalendarSetShare calendarSetShare) {
        // The next id is the highest key plus one. For example, keys {1, 3} give 4, and an empty
        // map gives 1. After deleting the current highest id, that id is handed out again. The
        // method is synchronized so two concurrent saves cannot compute the same id.
        long id = database.keySet().stream().max(Long::compareTo).orElse(0L) + 1L;
        // Any id on the incoming share is ignored, so save never updates an existing entry.
        CalendarSetShare domainToSave = new CalendarSetShare(new CalendarSetShareId(id), calendarSetShare.calendarSetId(), calendarSetShare.shareTarget());
        database.put(id, domainToSave);
        return domainToSave;
    }

    @Override
    public void delete(CalendarSetShareId calendarSetShareId) {
        database.remove(calendarSetShareId.id());
    }

    @Override
    public boolean exists(CalendarSetId calendarSetId, ShareTarget shareTarget) {
        // Relies on equals of CalendarSetId and ShareTarget to match stored shares.
        return database.values().stream()
                .anyMatch(calendarSetShare -> calendarSetShare.calendarSetId().equals(calendarSetId)
                        && calendarSetShare.shareTarget().equals(shareTarget));
    }

    void deleteAll() {
        database.clear();
    }

    List<CalendarSetShare> findAll() {
        // Returns a new list, so callers can modify it without touching the map.
        return new ArrayList<>(database.values());
    }
}
