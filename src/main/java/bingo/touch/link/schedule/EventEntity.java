/*
 * Carries one calendar event between a schedule's JSON and the calendar code; apart from reminders
 * it is a plain bean with no rules of its own.
 */
package bingo.touch.link.schedule;

import java.util.ArrayList;
import java.util.List;

/**
 * One schedule as a calendar event: the caller's id (kept in the event's sync column), the provider's
 * own event id (naturalId), texts, times in ms and the reminders in minutes before the start.
 */
public class EventEntity {
    private String id;
    /**
     * Stays null unless the caller's JSON carries a naturalId, as toEventEntity passes null as the
     * fallback.
     */
    private String naturalId;
    private String title;
    private String description;
    private String eventLocation;
    private boolean allDay;
    private long dtstart;
    private long dtend;
    /**
     * Starts as an empty list so callers can add straight to getReminders(), as toEventEntity
     * does, without a null check.
     */
    private List<Long> reminders = new ArrayList<Long>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNaturalId() {
        return naturalId;
    }

    public void setNaturalId(String naturalId) {
        this.naturalId = naturalId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEventLocation() {
        return eventLocation;
    }

    public void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public long getDtstart() {
        return dtstart;
    }

    public void setDtstart(long dtstart) {
        this.dtstart = dtstart;
    }

    public long getDtend() {
        return dtend;
    }

    public void setDtend(long dtend) {
        this.dtend = dtend;
    }

    public List<Long> getReminders() {
        return reminders;
    }

    public void setReminders(List<Long> reminders) {
        // A null argument is replaced by a new empty list, so getReminders() never returns null; a
        // non-null list is stored as given, so later changes to it show here.
        this.reminders = reminders == null ? new ArrayList<Long>() : reminders;
    }
}
