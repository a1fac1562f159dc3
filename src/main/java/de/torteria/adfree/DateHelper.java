/*
 * Computes the bounds of a budget month that can start on a day other than the 1st, shifted by a
 * day offset read from preferences. firstOfcurrentMonth holds the shifted start of the selected
 * period. getFirstOfMonthWithoutOffset recovers the calendar month the period is named after, and
 * the end, label and year values are built from it. The constructor picks the period that contains
 * now, and addMonth moves it by whole months through setFirstOfCurrentMonth, which reapplies the
 * offset. All values use the default Calendar and locale.
 */
package de.torteria.adfree;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {
	public static final String DATE_FORMAT = "MMMM yyyy";
	public static final String DATE_FORMAT_SHORT = "MMM yyyy";
	public static String DATE_FORMAT2 = "dd.MM.yyyy";
	
	// difference to 1st of month as number of days
	public static int DATE_OFFSET = 20;

	private Date firstOfcurrentMonth = new Date();
	/**
	 * Signed day shift, set once in the constructor and reused by every computation.
	 */
	private int offset = 0;

	public DateHelper(Context context) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Date now = cal.getTime();

		// Start from the 1st of the current calendar month at midnight.
		cal.set(Calendar.DATE, 1);

		offset = readOffset(context);
		// A pref of 15 gives offset -5, so the start moves back to day 26 or 27 of the previous
		// month.
		cal.add(Calendar.DATE, offset);

		// check if we have to jump to next / prev month
		firstOfcurrentMonth = cal.getTime();
		// getEndOfMonthDate reads the field assigned just above, so that assignment must come
		// first.
		Date firstOfcurrentMonth = getFirstOfcurrentMonth();
		Date endOfMonthDate = getEndOfMonthDate();

		// With offset 5 and today the 3rd, the start is the 6th of this month. now is earlier, so
		// the period steps back one month and starts on the 6th of the previous month. The step
		// goes from the 1st and the offset is applied again, as months differ in length.
		cal.add(Calendar.DATE, -offset);
		if (now.getTime() < firstOfcurrentMonth.getTime()) {
			cal.add(Calendar.MONTH, -1);
		} else if (now.getTime() > endOfMonthDate.getTime()) {
			cal.add(Calendar.MONTH, 1);
		}
		cal.add(Calendar.DATE, offset);

		this.firstOfcurrentMonth = cal.getTime();
	}

	public int readOffset(Context context) {
		int offset = PrefHelper.readPrefInt("pref_offset", context, DATE_OFFSET);
		// Example: a pref of 20 gives 0, and 25 gives 5.
		return offset - DATE_OFFSET;
	}

	public Date getFirstOfcurrentMonth() {
		return firstOfcurrentMonth;
	}

	/**
	 * The day and time are discarded, so any date in a month gives the same shifted start.
	 */
	public void setFirstOfCurrentMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		cal.add(Calendar.DATE, offset);

		firstOfcurrentMonth = cal.getTime();
	}

	public Date getFirstOfMonthWithoutOffset() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(firstOfcurrentMonth);
		cal.set(Calendar.DATE, 1);
		
		// A negative offset puts the start in the previous calendar month, so one month is added
		// to name the period. With offset -5, a start on the 26th of one month names the next
		// month.
		if (offset < 0) {
			cal.add(Calendar.MONTH, 1);
		}

		return cal.getTime();
	}

	@SuppressLint("SimpleDateFormat")
	public String getMonthYearString() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
		return format.format(getFirstOfMonthWithoutOffset());
	}

	// Apr 2016
	@SuppressLint("SimpleDateFormat")
	public String getShortMonthYearString() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_SHORT, Locale.getDefault());
		return format.format(getFirstOfMonthWithoutOffset());
	}

	@SuppressLint("SimpleDateFormat")
	public String getMonthSpanString() {
		DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		// Runs from the shifted start to the shifted end in the locale's short date style.
		return format.format(firstOfcurrentMonth) + " - " + format.format(getEndOfMonthDate());
	}

	public long getStartOfMonth() {
		return firstOfcurrentMonth.getTime();
	}

	public long getStartOfYear() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getFirstOfMonthWithoutOffset());
		// January 1st of the named year, shifted by the same offset as every period start.
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.add(Calendar.DATE, offset);
		return cal.getTimeInMillis();
	}

	public long getStartOfMonthWithoutOffset() {
		return getFirstOfMonthWithoutOffset().getTime();
	}

	public int getMonthNumber() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(firstOfcurrentMonth);
		// Zero-based month of the shifted start, which is the month before the named one when the
		// offset is negative.
		return cal.get(Calendar.MONTH);
	}

	public static Date setToLastMinute(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	public static Date setToTomorrow(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The result is noon of the next day, not midnight.
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_YEAR, 1);
		return cal.getTime();
	}

	public Date getEndOfMonthDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getFirstOfMonthWithoutOffset());
		// Last day of the named month at 23:59:59.999, then shifted by the offset. With offset 5
		// the period ends on the 5th of the next month.
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		
		cal.add(Calendar.DATE, offset);
		
		return cal.getTime();
	}

	public long getEndOfMonth() {
		return getEndOfMonthDate().getTime();
	}

	public long getToday() {
		Calendar cal = Calendar.getInstance();
		// End of today, so anything dated today counts as up to now.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime().getTime();
	}

	public void addMonth(int offset) {
		// Stepping from the named month, not the shifted start, keeps the offset from being
		// applied twice when setFirstOfCurrentMonth adds it again.
		Date date = getFirstOfMonthWithoutOffset();
		// add offset to date
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MONTH, offset);
		date = cal.getTime();

		setFirstOfCurrentMonth(date);
	}
	
	public void nextMonth() {
		addMonth(1);
	}
	
	public void prevMonth() {
		addMonth(-1);
	}

	public Date getTodayInCurrentMonth() {
		Date today = new Date();

		// Build first day of the newly selected month
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(firstOfcurrentMonth);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);

		// Set calendar to the new month, but don't change the day. If the day is not contained in this new month just
		// take the last day of the month.
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);
		int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// getDate is the day of the month, clamped so a 31 becomes 30 in a 30-day month.
		calendar.set(Calendar.DATE, Math.min(today.getDate(), lastDay));

		// check if we have to jump to next / prev month
		Date firstOfcurrentMonth = getFirstOfcurrentMonth();
		Date endOfMonthDate = getEndOfMonthDate();
		Date date = calendar.getTime();
		// With offset 5 and start on the 6th, today's day 3 lands before the start and moves to
		// the 3rd of the next month, which lies inside the period.
		if (date.getTime() < firstOfcurrentMonth.getTime()) {
			calendar.add(Calendar.MONTH, 1);
		} else if (date.getTime() > endOfMonthDate.getTime()) {
			calendar.add(Calendar.MONTH, -1);
		}

		return calendar.getTime();
	}
}
