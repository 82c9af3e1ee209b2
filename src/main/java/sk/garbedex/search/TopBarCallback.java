package sk.garbedex.search;

/**
 * An interface for {@link TopBarFragment} callbacks.
 */
public interface TopBarCallback
{
	/**
	 * Called when search should begin.
	 * For example, when the user presses the magnifying glass button.
	 */
	public void onSearchStart();
	/**
	 * Called when the user presses the
	 * application logotype.
	 */
	public void onHome();
	/**
	 * Called when the text in the search bar changes or is submitted.
	 * @param query the search query.
	 */
	public void searchFor(String query);
}
