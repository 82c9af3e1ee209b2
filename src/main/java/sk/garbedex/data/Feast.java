package sk.garbedex.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * One day of the calendar with its description. The server, the database and both methods below
 * use the same date format.
 */
public class Feast {
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private Calendar date;
	private String description;
	private boolean religious;

	public Feast(Calendar date, String description, boolean religious) {
		this.date = date;
		this.description = description;
		this.religious = religious;
	}

	public Calendar getDate() {
		return date;
	}

	public String getDateString() {
		return dateFormat.format(date.getTime());
	}

	public String getDescription() {
		return description;
	}

	public boolean isReligious() {
		return religious;
	}

	/**
	 * Midnight of the stored date; null when the text is not in dateFormat.
	 */
	public static Calendar timeToDate(String date) {
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(dateFormat.parse(date));
			return c;
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
}
