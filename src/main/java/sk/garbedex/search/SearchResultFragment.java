/*
 * Shows search results as one list of cities and churches. updateResults builds a
 * SearchResultAdapter from the two lists, installs it with a fade-and-slide layout animation, and
 * routes clicks through myListener to the SearchResultCallback. The adapter puts a header row
 * before each non-empty group and caps each group, ending it with a shared "Viac..." sentinel that
 * expands the group when tapped. The adapter is kept in a field so onCreateView can reattach it
 * when the view is recreated. searchStarted and updateResults do nothing until onCreateView has
 * set root.
 */
package sk.garbedex.search;

import android.content.Context;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import sk.garbedex.C;
import sk.garbedex.R;
import sk.garbedex.data.Church;
import sk.garbedex.data.City;
import sk.garbedex.data.Place;

/**
 * Fragment with a list on search results.
 */
public class SearchResultFragment extends Fragment
{
	/**
	 * Our callback.
	 */
	private SearchResultCallback callback;
	
	/**
	 * The top-level view of this fragment.
	 */
	private View root;
	
	/**
	 * The ListView with results.
	 */
	private ListView resultList;
	
	/**
	 * Adapter of {@link #resultList}.
	 */
	private ListAdapter adapter;
	
	/**
	 * A fake City used to display "more" button.
	 */
	private static final City moreCities = new City(-1, "Viac...", new Location("null"), 0);
	
	/**
	 * A fake Church used to display "more" button.
	 */
	private static final Church moreChurches = new Church(-1, "Viac...", new Location("null"), 0, "", -1);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		root = inflater.inflate(R.layout.fragment_search_result, container, false);
		if (root != null)
		{
			resultList = (ListView)root.findViewById(R.id.results_list);
			// adapter stays null until the first updateResults call, so a view recreated after
			// results arrived gets the same adapter and click listener back.
			if (adapter != null)
			{
				resultList.setAdapter(adapter);
				resultList.setOnItemClickListener(myListener);
			}
		}
		return root;
	}
	
	/**
	 * Sets the callback that will be called on
	 * list item selection.
	 */
	public void setCallback(SearchResultCallback callback)
	{
		this.callback = callback;
	}
	
	/**
	 * Nothing happens without a callback, not even expanding a group. Header rows are Strings and
	 * match neither branch.
	 */
	private AdapterView.OnItemClickListener myListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (callback != null)
			{
				SearchResultAdapter theAdapter = (SearchResultAdapter)parent.getAdapter();
				Object o = theAdapter.getItem(position);
				if (City.class.isInstance(o))
				{
					City city = (City)o;
					// A reference comparison picks out only the shared sentinel, whatever the name
					// or id of a real city.
					if (city == moreCities)
					{
						// The adapter notifies its observers, so the list re-reads its count and
						// shows the full city list in place of the capped one.
						theAdapter.showAllCities(true);
					}
					else
					{
						// hide keyboard
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is hidden before the callback runs.
						imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
						
						callback.onCitySelected(city);
					}
				}
				else if (Church.class.isInstance(o))
				{
					Church church = (Church)o;
					if (church == moreChurches)
					{
						theAdapter.showAllChurches(true);
					}
					else
					{
						// hide keyboard
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
						
						// Unlike cities, a church is passed on by id only.
						callback.onChurchSelected(church.getId());
					}
				}
			}
		}
	};
	
	/**
	 * Called when a search starts.
	 */
	public void searchStarted()
	{
		if (root != null)
		{
			root.findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Called when results are available.
	 * Updates the {@link #resultList}.
	 */
	public void updateResults(ArrayList<City> cities, ArrayList<Church> churches)
	{
		if (root != null)
		{
			// The "no results" label shows only when both lists are empty, and the loading
			// indicator started by searchStarted is hidden either way.
			root.findViewById(R.id.no_results_found).setVisibility(cities.size() + churches.size() == 0 ? View.VISIBLE : View.INVISIBLE);
			root.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
			
			// create fancy animations
			AnimationSet set = new AnimationSet(true);

			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(300);
			set.addAnimation(animation);

			// Each row starts 0.8 of its own height above its place and slides down while fading
			// in, both over 300 ms.
			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -0.8f, Animation.RELATIVE_TO_SELF, 0.0f
			);
			animation.setDuration(300);
			set.addAnimation(animation);

			// A delay of 0.25 starts each row a quarter of the 300 ms duration, that is 75 ms,
			// after the previous one.
			LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
		
			resultList.setLayoutAnimation(controller);
			
			
			// A new adapter per result set means both groups start capped again.
			adapter = new SearchResultAdapter(cities, churches);
			resultList.setAdapter(adapter);
			resultList.setOnItemClickListener(myListener);
		}
	}
	
	/**
	 * The adapter for the {@link #resultList}.
	 * Merges cities and churches in one list
	 * divided by a row "Cities" and "Churches".
	 */
	private class SearchResultAdapter implements ListAdapter
	{
		/**
		 * A group longer than its cap shows the first N items plus the sentinel. For example, 7
		 * cities give 5 city rows and one "Viac..." row.
		 */
		private static final int MAX_CITIES = 5;
		private static final int MAX_CHURCHES = 10;

		private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();
		private ArrayList<City> cities, reducedCities;
		private ArrayList<Church> churches, reducedChurches;
		private boolean showAllCities = false;
		private boolean showAllChurches = false;
		
		public SearchResultAdapter(ArrayList<City> cities, ArrayList<Church> churches)
		{
			this.cities = cities;
			this.churches = churches;
			
			// Within the cap, reducedCities is the same list object as cities.
			if (cities.size() <= MAX_CITIES)
				reducedCities = cities;
			else
			{
				reducedCities = new ArrayList<City>();
				for (int i = 0; i < MAX_CITIES; i++)
					reducedCities.add(cities.get(i));
				reducedCities.add(moreCities);
			}
			
			if (churches.size() <= MAX_CHURCHES)
				reducedChurches = churches;
			else
			{
				reducedChurches = new ArrayList<Church>();
				for (int i = 0; i < MAX_CHURCHES; i++)
					reducedChurches.add(churches.get(i));
				reducedChurches.add(moreChurches);
			}
		}
		
		public void showAllCities(boolean yesno)
		{
			showAllCities = yesno;
			
			// Each registered observer gets onChanged and then onInvalidated.
			for (DataSetObserver o : observers)
			{
				o.onChanged();
				o.onInvalidated();
			}
		}
		public void showAllChurches(boolean yesno)
		{
			showAllChurches = yesno;
			
			for (DataSetObserver o : observers)
			{
				o.onChanged();
				o.onInvalidated();
			}
		}
		
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			ArrayList<City> cities = (showAllCities) ? this.cities : reducedCities;
			// Row 0 is always a header. When cities are shown, the churches header sits at
			// cities.size() + 1. For example, with 3 cities, rows 1 to 3 are cities and row 4 is
			// the churches header. With no cities, row 0 is the churches header and no second
			// header exists.
			return position != 0 && (cities.isEmpty() || position != cities.size() + 1);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{
			observers.add(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
			observers.remove(observer);
		}

		@Override
		public int getCount()
		{
			ArrayList<City> cities = (showAllCities) ? this.cities : reducedCities;
			ArrayList<Church> churches = (showAllChurches) ? this.churches : reducedChurches;
			
			// One header per non-empty group plus the visible items. For example, 3 cities and 12
			// churches, capped to 10 plus the sentinel, give 1 + 1 + 3 + 11 = 16 rows.
			return (cities.isEmpty() ? 0 : 1) +
					(churches.isEmpty() ? 0 : 1) +
					cities.size() +
					churches.size();
		}

		/**
		 * Returns a header String, a City or a Church by stepping the position past each block.
		 * With 3 cities, position 5 goes to 4 after the city header, to 1 after the cities, and to
		 * 0 after the churches header, giving churches.get(0). Position 4 ends at -1, giving the
		 * churches header.
		 */
		@Override
		public Object getItem(int position)
		{
			if (position < 0)
				throw new ArrayIndexOutOfBoundsException("Adapter items start at 0");
			
			ArrayList<City> cities = (showAllCities) ? this.cities : reducedCities;
			ArrayList<Church> churches = (showAllChurches) ? this.churches : reducedChurches;
			
			if (position == 0)
				return getActivity().getString(cities.isEmpty() ? R.string.churches : R.string.cities);
			if (!cities.isEmpty())
				position--;
			if (position < cities.size())
				return cities.get(position);
			else
				position -= cities.size();
			if (!churches.isEmpty())
				position--;
			if (position < 0)
				return getActivity().getString(R.string.churches);
			else
				return churches.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position serves as the id, so ids change when a group expands, and
			// hasStableIds reports false.
			return position;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// convertView is reused only when it is null-checked here. getItemViewType keeps
			// divider views and place views from being recycled into each other.
			Object o = getItem(position);
			if (String.class.isInstance(o))
			{
				String s = (String)o;
				if (convertView == null)
					convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_divider, parent, false);
				if (convertView != null)
				{
					TextView title = (TextView)convertView.findViewById(R.id.title);
					title.setText(s);
					title.setTypeface(C.getTypeface(C.HELVETICA_NEUE_CONDENSED_BOLD, getActivity()));
				}
			}
			if (o instanceof Place)
			{
				Place place = (Place)o;
				if (convertView == null)
					convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_search, parent, false);
				if (convertView != null)
				{
					ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
					TextView label = (TextView)convertView.findViewById(R.id.label);
					TextView distance = (TextView)convertView.findViewById(R.id.distance);
					
					if (City.class.isInstance(o))
						icon.setImageResource(R.drawable.icon_city);
					else
						icon.setImageResource(R.drawable.icon_church);
					
					// The icon set just above is cleared for both sentinels.
					if (o == moreCities || o == moreChurches)
						icon.setImageDrawable(null);
					
					label.setText(place.getName());
					// A distance of 0 is taken as not yet measured, so a place exactly at the
					// user's position also shows no distance. Sentinels never show one.
					if (place != moreCities && place != moreChurches && place.getDistance() > 0)
					{
						distance.setText(place.getReadableDistance());
					}
					else
					{
						// No distance has had to be measured yet
						distance.setText("");
					}
					
					label.setTypeface(C.getTypeface(C.HELVETICA_NEUE_LIGHT, getActivity()));
					distance.setTypeface(C.getTypeface(C.HELVETICA_NEUE_CONDENSED_BOLD, getActivity()));
					
					// change background according to position
					if (position % 2 == 0)
						convertView.setBackgroundResource(R.drawable.dark_bg_selector);
					else
						convertView.setBackgroundResource(R.drawable.light_bg_selector);
				}
			}
			return convertView;
		}

		/**
		 * Mirrors the position walk in getItem: 0 for headers, 1 for cities and 2 for churches.
		 * These values must stay below getViewTypeCount and match getItem, or views get recycled
		 * into the wrong layout.
		 */
		@Override
		public int getItemViewType(int position)
		{
			ArrayList<City> cities = (showAllCities) ? this.cities : reducedCities;
			ArrayList<Church> churches = (showAllChurches) ? this.churches : reducedChurches;
			
			if (position < 0)
				throw new ArrayIndexOutOfBoundsException("Adapter items start at 0");
			if (position == 0)
				return 0;
			if (!cities.isEmpty())
				position--;
			if (position < cities.size())
				return 1;
			else
				position -= cities.size();
			if (!churches.isEmpty())
				position--;
			if (position < 0)
				return 0;
			else
				return 2;
		}

		@Override
		public int getViewTypeCount()
		{
			return 3;
		}

		@Override
		public boolean isEmpty()
		{
			// Checks the full lists. A capped list is empty only when its full list is, so the
			// result does not depend on the show-all flags.
			return cities.size() == 0 && churches.size() == 0;
		}
		
	}
}
