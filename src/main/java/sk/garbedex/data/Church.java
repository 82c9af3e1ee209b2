/*
 * Church is a Place that adds a URL alias and a city id, and it is built either from stored column
 * values or from a server JSON object. A static map keyed by church id holds Mass arrays that are
 * filled elsewhere. The static helpers read that map to report whether masses are known for a
 * church and to list them as comma-separated text. strongEquals extends the base comparison with
 * the alias and the city.
 */
package sk.garbedex.data;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import java.util.Calendar;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Church extends Place {
	/**
	 * This map is shared by every instance and keyed by church id, and a missing key means no
	 * masses are known for that church.
	 */
	public static SparseArray<Mass[]> masses = new SparseArray<Mass[]>();
	protected String urlAlias = "";
	protected int city;

	public Church(int id, String name, Location location, int importance, String urlAlias, int city) {
		super(id, name, location, importance);
		this.city = city;
		this.urlAlias = urlAlias;
	}

	/**
	 * The coordinates arrive as strings and are parsed, so a malformed value throws
	 * NumberFormatException rather than JSONException.
	 */
	public Church(JSONObject json) throws JSONException {
		this.id = json.getInt("church");
		this.name = StringEscapeUtils.unescapeJava(json.getString("title"));
		location = new Location(name);
		String lt = json.getString("lat");
		String ln = json.getString("lng");
		location.setLatitude(Double.parseDouble(lt));
		location.setLongitude(Double.parseDouble(ln));
		urlAlias = json.getString("alias");
		// getString renders a JSON null as the text "null", which is stored here as an empty
		// alias.
		if (urlAlias.equals("null")) {
			urlAlias = "";
		}
		city = json.getInt("city");
		importance = 0;
	}

	public int getCity() {
		return city;
	}

	public String getUrlAlias() {
		return urlAlias;
	}
	
	/**
	 * Returns true as soon as an array exists for the id, even when that array is empty.
	 */
	public static boolean areNextMassesAvaliable(int church) {
		if (masses == null) {
			Log.d("NOTICE", "No masses");
			return false;
		}
		Mass[] mass = masses.get(church);
		if (mass == null) {
			return false;
		}
		return true;	
	}

	/**
	 * Returns null when no array exists and "" for an empty array. For any day other than today,
	 * every non-null mass is listed. For today, the reference time is the later of then and now
	 * minus 15 minutes, and only masses at or after it are listed. For example, with now 10:00 and
	 * then 9:00, the reference is 9:45, so a 9:50 mass is listed and a 9:30 one is not.
	 */
	public static String nextMassesReadable(Calendar then, int church) {
		if (masses == null) {
			Log.d("NOTICE", "No masses");
			return null;
		}
		Mass[] mass = masses.get(church);
		if (mass == null) {
			return null;
		}
		if (mass.length == 0) {
			return "";
		}

		Calendar now = Calendar.getInstance();
		// The year is compared as well, so the same day-of-year in another year is not treated as
		// today.
		if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR) || now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			StringBuilder ret = new StringBuilder(); 
			for (Mass m : mass) {
				if (m == null) {
					continue;
				}
				if (ret.length() > 0) {
					ret.append(", ");
				}
				ret.append(m.toString());
			}
			return ret.toString();
		}
		
		Calendar n = Calendar.getInstance();
		Long l = n.getTimeInMillis();
		if (l > then.getTimeInMillis())
			then = Calendar.getInstance();
		then.add(Calendar.MINUTE, -15);
		Long t = then.getTimeInMillis();
		StringBuilder ret = new StringBuilder(); 
		for (Mass m : mass) {
			if (m == null) {
				continue;
			}
			Calendar c = m.getTime();
			l = c.getTimeInMillis();
			
			if (l >= t) {
				if (ret.length() > 0) {
					ret.append(", ");
				}
				ret.append(m.toString());
			}
		}
		return ret.toString();
	}

	@Override
	public boolean strongEquals(Object object) {
		// isInstance rejects null and any object that is not a Church before the cast.
		if (!Church.class.isInstance(object)) {
			return false;
		}
		final Church c = (Church) object;
		return super.strongEquals(object) && c.urlAlias.equals(this.urlAlias) && c.city == this.city;
	}
}
