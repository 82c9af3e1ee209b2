/*
 * Callbacks a calendar grid uses to report a chosen day, change month and query days.
 */
package sk.garbedex.calendar;

import java.util.Calendar;

public interface CalendarCallback {

	public void onDaySelected(Calendar day);

	public void nextMonth();

	public void prevMonth();

	public boolean isHoliday(Calendar day);

	public String getDayDesc(Calendar day);

}
