package com.quaviro.sled.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Date texts for lists and logs; relative day words follow the device language (Chinese or English). */
public class DateUtil {

	protected static boolean isChinese() {
		return "zh".equals(Locale.getDefault().getLanguage());
	}

	protected static String word(String zh, String en) {
		return isChinese() ? zh : en;
	}

	protected static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/** "yyyy-MM-dd HH:mm:ss". */
	public static String dateToString(Date date) {
		return date == null ? "" : format("yyyy-MM-dd HH:mm:ss", date);
	}

	/** A time-stamped name for new files, e.g. 20240131_235959123. */
	public static String generateFileName() {
		return format("yyyyMMdd_HHmmssSSS", new Date());
	}

	/** Current time with milliseconds, for timing logs. */
	public static String generateMillisecondStr() {
		return format("HH:mm:ss.SSS", new Date());
	}

	/** Seconds as m:ss (h:mm:ss from an hour up). */
	public static String formatDisplayTime(int seconds) {
		if (seconds < 0)
			seconds = 0;
		int h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
		if (h > 0)
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		return String.format(Locale.US, "%d:%02d", m, s);
	}

	/** Days from date's day to today (0 today, 1 yesterday, negative in the future). */
	protected static int daysBefore(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		zero(c);
		Calendar today = Calendar.getInstance();
		zero(today);
		return (int) Math.round((today.getTimeInMillis() - c.getTimeInMillis()) / 86400000d);
	}

	protected static void zero(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	protected static boolean sameYear(Date date) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		c.setTime(date);
		return c.get(Calendar.YEAR) == year;
	}

	protected static String weekday(Date date) {
		return format(isChinese() ? "EEEE" : "EEE", date);
	}

	/** Conversation-list style: today HH:mm, yesterday, weekday within a week, else a date. */
	public static String getDateContent(long time) throws ParseException {
		return getDateContent(time, false);
	}

	/** As getDateContent(time), with the time of day appended to older dates when withTime. */
	public static String getDateContent(long time, boolean withTime) throws ParseException {
		Date date = new Date(time);
		int days = daysBefore(date);
		String hm = format("HH:mm", date);
		String day;
		if (days == 0)
			return hm;
		else if (days == 1)
			day = word("昨天", "Yesterday");
		else if (days > 1 && days < 7)
			day = weekday(date);
		else if (sameYear(date))
			day = format(isChinese() ? "M月d日" : "MM-dd", date);
		else
			day = format("yyyy-MM-dd", date);
		return withTime ? day + " " + hm : day;
	}

	/** Mail/blog style: just now, n minutes ago, today HH:mm, yesterday HH:mm, MM-dd HH:mm, yyyy-MM-dd. */
	public static String displayTimeNew(Date date) {
		if (date == null)
			return "";
		long diff = System.currentTimeMillis() - date.getTime();
		if (diff >= 0 && diff < 60 * 1000L)
			return word("刚刚", "Just now");
		if (diff >= 0 && diff < 60 * 60 * 1000L)
			return diff / 60000 + word("分钟前", " min ago");
		int days = daysBefore(date);
		if (days == 0)
			return format("HH:mm", date);
		if (days == 1)
			return word("昨天 ", "Yesterday ") + format("HH:mm", date);
		if (sameYear(date))
			return format("MM-dd HH:mm", date);
		return format("yyyy-MM-dd", date);
	}

	/** Notice style: as displayTimeNew, also for dates in the future. */
	public static String showTime(Date date) {
		return displayTimeNew(date);
	}
}
