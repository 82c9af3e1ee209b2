/*
 * City is a Place built either from given values or from a server JSON object, with its name
 * unescaped and its coordinates parsed from strings and importance reset to 0.
 */
package sk.garbedex.data;

import android.location.Location;
import android.util.Log;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class City extends Place {
	public City(int id, String name, Location location, int importance) {
		super(id, name, location, importance);
	}
	/**
	 * A missing "lat" key throws JSONException so the caller can skip this entry. A missing "lng"
	 * key also throws, through getString.
	 */
	public City(JSONObject json) throws JSONException {
		this.name = StringEscapeUtils.unescapeJava(json.getString("title"));
		this.id = json.getInt("city");
        location = new Location(name);
        if (!json.has("lat")) {
        	Log.e("ERROR", "No coords for:" + name);
        	throw new JSONException("No coordinates");
        }
		String lt = json.getString("lat");
        String ln = json.getString("lng");
        location.setLatitude(Double.parseDouble(lt));
		location.setLongitude(Double.parseDouble(ln));
		importance = 0;
	}
}
