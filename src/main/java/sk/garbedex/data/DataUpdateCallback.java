/*
 * Receives the update result codes; the providers shown send 0, 1 or 2.
 */
package sk.garbedex.data;

public interface DataUpdateCallback {
	public void feastsUpdated(int i);
	public void citiesUpdated(int i);
	public void churchesUpdated(int i);
}
