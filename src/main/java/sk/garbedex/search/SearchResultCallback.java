package sk.garbedex.search;

import sk.garbedex.data.Church;
import sk.garbedex.data.City;

/**
 * Interface for {@link SearchResultFragment} callbacks.
 */
public interface SearchResultCallback
{
	/**
	 * Called when a church is selected from the list.
	 * @param churchId the churche's id.
	 */
	public void onChurchSelected(int churchId);

	/**
	 * Called when a church is selected from the list, but user
	 * want's to open map view.
	 * @param church the church
	 */
	public void onChurchFullscreenMap(Church church);

	/**
	 * Called when a church is seleced from the list.
	 * @param id the church's id.
	 * @param fullscreen <b>true</b> if the map should
	 * be shown fullscreen, <b>false</b> otherwise.
	 */
	public void onChurchSelected(int id, boolean fullscreen);

	/**
	 * Called when a city is selected from the list.
	 * @param city the selected city.
	 */
	public void onCitySelected(City city);

	/**
	 * Called when fullscreen map should me shown
	 */
	public void fullscreenMap();

	/**
	 *  Called when distances of places to {@link SearchResultFragment}
	 *  users position must be updated.
	 */
	public void updateDistance(double km);
}
