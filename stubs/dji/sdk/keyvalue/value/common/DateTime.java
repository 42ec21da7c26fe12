/* Stand-in for the drone SDK's date-time value (a media file's capture time). */
package dji.sdk.keyvalue.value.common;

import java.io.Serializable;

/**
 * Holds a date and time as six int fields, fixed once the constructor sets them.
 */
public class DateTime implements Serializable {
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;

    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getYear() { return year; }

    public int getMonth() { return month; }

    public int getDay() { return day; }

    public int getHour() { return hour; }

    public int getMinute() { return minute; }

    public int getSecond() { return second; }
}
