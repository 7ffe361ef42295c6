package bingo.touch.link.schedule;

/**
 * The calendar account events are written to: the account's id and name as the caller knows them, its
 * account type, and the provider's calendar row id once created.
 */
public class CalendarEntity {
    private String id;
    private String name;
    private String accountType;
    private long calendarId;

    public CalendarEntity() {
    }

    public CalendarEntity(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }
}
