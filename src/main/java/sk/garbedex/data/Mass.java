/*
 * Holds one mass at a church at a given time with an optional note; masses sort by time and count
 * as equal when church and time both match.
 */
package sk.garbedex.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Mass implements Comparable{
	private Church church;
	private Calendar time;
	private String description;
	
	/**
	 * The k pattern gives hours 1 to 24, so 9:05 prints as 9:05 and midnight as 24:00.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("k:mm");
	
	public Mass(Church church, Calendar time, String description){
		this.church = church;
		this.time = time;
		this.description = description;
	}
	
	public Church getChurch() {
		return church;
	}
	public Calendar getTime() {
		return time;
	}
	public String getReadableTime(){
		return timeFormat.format(time.getTime())+" h.";
	}
	@Override
	public int compareTo(Object another) {
		int i = -1;
		if(Mass.class.isInstance(another)){
			Mass tmp = (Mass)another;
			i=time.compareTo(tmp.time);
		}
		return i;
	}
	@Override
	public String toString() {
		String ret = timeFormat.format(time.getTime());
		// An empty description leaves only the time, such as 18:30; otherwise the result reads
		// 18:30 (note).
		if(!description.equals("")) ret+=" ("+description+")"; 
		return ret;
	}
	@Override
	public boolean equals(Object o) {
		if(Mass.class.isInstance(o)){
			Mass mass = (Mass) o;
			if(church.equals(mass.church)&&time.equals(mass.time))
				return true;
			else return false;
		}
		else return false;
	}
	
	/**
	 * Combines the same two fields that equals compares, so equal masses hash alike.
	 */
	@Override
	public int hashCode() {
		int res = this.church.hashCode();
		res = 31*res+this.time.hashCode();
		return res;
	}

}
