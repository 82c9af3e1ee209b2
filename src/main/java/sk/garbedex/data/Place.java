package sk.garbedex.data;

import android.location.Location;

import java.text.DecimalFormat;

import sk.garbedex.C;

/**
 * An abstract class for a place to display on
 * a map and in a list. Implements comparable
 * to be sortable and equals comparing by id.
 */
public abstract class Place implements Comparable
{
	protected int id;
	protected String name;
	protected Location location;
	protected int importance;
	protected double distance;

	private static final DecimalFormat twoDecimalPlaces = new DecimalFormat("#.##");
	private static final DecimalFormat oneDecimalPlace = new DecimalFormat("#.#");
	
	
	public Place(int id, String name, Location location, int importance)
	{
		this.name = name;
		this.id = id;
		this.location = location;
		this.importance = importance;
	}
	protected Place() {}


	public int getId()
	{
		return id;
	}
	public String getName()
	{
		return name;
	}
	public Location getLocation()
	{
		return location;
	}
	public int getImportance()
	{
		return importance;
	}
	public String getFulltext()
	{
		// The result always starts with a space, even when the name is empty. Accents go first, so
		// that "Košice" keeps its letters as "kosice" before the non-word characters are dropped.
		return ' ' + C.removeAccents(name).replaceAll("[^\\w\\s]", "").toLowerCase();
	}
	public double getDistance()
	{
		return distance;
	}
	public void updateDistance(Location position)
	{
		// Sets the distance in meters, as Location.distanceTo returns it. Until this is called the
		// distance stays 0.
		distance = position.distanceTo(location);
	}
	public String getReadableDistance()
	{
		// Examples: 1534.6 shows as "1.53 km" and 850.27 shows as "850.3 m".
		return distance >= 1000 ?
				twoDecimalPlaces.format(distance / 1000).concat(" km") :
				oneDecimalPlace.format(distance).concat(" m");
	}
	public String getAproximateDistance()
	{
		// The int cast comes before the division, so this cuts down to whole hundreds. 456.9 gives
		// "400m". 1234.7 gives 1200, which takes the km branch, and that branch formats the uncut
		// 1.2347 as "1.2 km".
		int dist = (int)distance / 100 * 100;
		return dist < 1000 ?
				dist + "m" :
				oneDecimalPlace.format(distance / 1000).concat(" km");
	}
	@Override
	public int compareTo(Object o)
	{
		if (Place.class.isInstance(o))
		{
			Place p = (Place)o;
			if (p.importance == importance)
			{
				// Higher importance sorts first, and equal importance sorts nearer first. The int
				// cast truncates, so places less than 1 m apart compare as equal.
				return (int)(distance - p.distance);
			}
			else
			{
				return p.importance - importance;
			}
		}
		else
		{
			return -1;
		}
	}
	@Override
	public boolean equals(Object o)
	{
		if (Place.class.isInstance(o))
		{
			Place p = (Place)o;
			return p.id == id;
		}
		else
		{
			return false;
		}
	}
	@Override
	public int hashCode()
	{
		// Matches equals, which compares only the id.
		return id;
	}
	public boolean strongEquals(Object o)
	{
		if (Place.class.isInstance(o))
		{
			Place p = (Place)o;
			return p.id == id && p.name.equals(name) && p.location.equals(location);
		}
		else
		{
			return false;
		}
	}
}
