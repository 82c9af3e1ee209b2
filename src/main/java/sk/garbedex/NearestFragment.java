/*
 * Shows a list of masses near the user with a distance slider, and reports the user's choices back
 * through a SearchResultCallback. The owner sets the callback, calls startLoading before a search
 * and delivers results through updateData; showLabel and hideLabel toggle the location heading.
 * The slider and the ten-minute check in onResume both call updateDistance to ask for fresh data.
 * The distance field is shared by the slider listeners, onCreateView and getDistance, and mCities
 * is read by the inner adapter to name each church's city.
 */
package sk.garbedex;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import sk.garbedex.data.City;
import sk.garbedex.data.Mass;
import sk.garbedex.search.SearchResultCallback;

public class NearestFragment extends Fragment
{private static final int MAX_DISTANCE=50;
/**
 * The pattern "#" prints a whole number, so 13.25 is shown as "13".
 */
private static final DecimalFormat noDecimals=new DecimalFormat("#");

private View root=null;
private ListView massList;
private ListAdapter adapter;
/**
 * Stays zero until updateData runs with a view, so the first onResume with a callback always asks
 * for data.
 */
private long lastUpdateTime=0l;
/**
 * Search radius in km, held between 1 and MAX_DISTANCE by the slider formula and read back in
 * onCreateView to restore the slider position.
 */
private double distance=25;
private SearchResultCallback callback;
private SparseArray<City> mCities;

private TextView tDistance;

AdapterView.OnItemClickListener onMassSelected=new AdapterView.OnItemClickListener()
{
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id)
			{
				// The adapter item at the tapped position is the Mass drawn in that row, so its
				// church id is what gets reported.
				if(callback!=null)
					callback.onChurchSelected(((Mass)adapter.getItem(position)).getChurch().getId(),true);

			}
		};


		SeekBar.OnSeekBarChangeListener onDistanceChange=new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
			{
				// Squares the progress, treated as 0 to 100, so short distances get finer steps:
				// progress 50 gives 1+49×0.25 = 13.25 km, 100 gives 50 km and 0 gives 1 km.
				distance=1+(MAX_DISTANCE-1)*Math.pow(progress/100d,2);

				tDistance.setText(noDecimals.format(distance).concat(" km"));

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// A new search is requested only when the thumb is released, not on every step of
				// a drag.
				if(callback!=null)
					callback.updateDistance(distance);

			}
		};

public void setCallback(SearchResultCallback callback)
{this.callback=callback;}

@Override
public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
{//inicializácia väčšiny gui komponentov
		root=inflater.inflate(R.layout.fragment_nearest,container,false);
		if(root!=null)
		{massList=(ListView)root.findViewById(R.id.nearest_list);
			tDistance=(TextView)root.findViewById(R.id.label_current_distance);
				// An adapter built by an earlier updateData is reattached when the view is created
				// again.
				if(adapter!=null)
					massList.setAdapter(adapter);

				massList.setOnItemClickListener(onMassSelected);

				SeekBar distance=(SeekBar)root.findViewById(R.id.distance_seek_bar);
				distance.setOnSeekBarChangeListener(onDistanceChange);
				// Inverse of the slider formula: the default 25 km gives sqrt(24/49)×100 ≈ 69.99,
				// rounded to 70. The listener is attached and tDistance found first, so a progress
				// change here also refreshes the km label.
				distance.setProgress((int)Math.round(Math.sqrt((this.distance-1)/(MAX_DISTANCE-1))*100));
tDistance.setTypeface(C.getTypeface(C.HELVETICA_NEUE_LIGHT,getActivity()));
		TextView label=(TextView)root.findViewById(R.id.label_show_in_radius);
		label.setTypeface(C.getTypeface(C.HELVETICA_NEUE_CONDENSED_BOLD,getActivity()));
		label.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Tapping the radius label asks the callback for the full-screen map.
					if(callback!=null)
						callback.fullscreenMap();
				}
			});
		}
		return root;
	}

	/**
	 * When the view does not exist yet, only mCities is kept; the masses are dropped and
	 * lastUpdateTime is left unchanged.
	 */
	public void updateData(ArrayList<Mass> masses,String label,SparseArray<City> mCities)
		{this.mCities=mCities;
				if(massList!=null)
				{TextView error=(TextView)root.findViewById(R.id.no_results_found);
						if(masses.isEmpty())
						{error.setVisibility(View.VISIBLE);

								// An empty list gets a message chosen by network state, telling no
								// results apart from no connection.
								if(C.isNetworkAvailable(getActivity()))
									error.setText(R.string.noMasses);else
									error.setText(R.string.noConnection);


						}
						 else
							error.setVisibility(View.INVISIBLE);
				
				root.findViewById(R.id.nearest_loading).setVisibility(View.INVISIBLE);
				// Each call builds a new adapter; the adapter ignores data-set observers, so
				// replacing it is how the list refreshes.
				adapter=new NearestAdapter(masses);
				massList.setAdapter(adapter);
				
				TextView labelView=(TextView)root.findViewById(R.id.nearest_location_label);
				labelView.setTypeface(C.getTypeface(C.HELVETICA_NEUE_CONDENSED_BOLD,getActivity()));
				labelView.setText(label);
				// Timestamp read by the ten-minute check in onResume.
				lastUpdateTime=System.currentTimeMillis();}
	}

	public double getDistance()
		{return distance;}
		
		public void showLabel()
			{if(root!=null)
				root.findViewById(R.id.nearest_location_label).setVisibility(View.VISIBLE);}
			
		public void hideLabel()
			{if(root!=null)
				root.findViewById(R.id.nearest_location_label).setVisibility(View.GONE);}

	@Override
	public void onResume()
	{super.onResume();
		// 600000 ms is ten minutes; results older than that trigger a new search with the current
		// radius.
		if(callback!=null)
			if(System.currentTimeMillis()-lastUpdateTime>600000l)
				callback.updateDistance(distance);

		// Repeats the empty-list message choice of updateData for the adapter kept from before.
		TextView error=(TextView)root.findViewById(R.id.no_results_found);
		
				if(adapter!=null&&!adapter.isEmpty())
					error.setVisibility(View.INVISIBLE);
					else
					{error.setVisibility(View.VISIBLE);
								if(C.isNetworkAvailable(getActivity()))
									error.setText(R.string.noMasses);
									else
									error.setText(R.string.noConnection);
									
				}}

				/**
				 * Shows the spinner and hides the no-results message while a search runs;
				 * updateData hides the spinner again.
				 */
				public void startLoading()
					{if(root!=null)
						{root.findViewById(R.id.nearest_loading).setVisibility(View.VISIBLE);
						root.findViewById(R.id.no_results_found).setVisibility(View.INVISIBLE);}
					}

		/**
		 * Read-only adapter over a fixed list; every row uses one view type and ids are just
		 * positions.
		 */
		private class NearestAdapter implements ListAdapter
		{private ArrayList<Mass> masses;

				public NearestAdapter(ArrayList<Mass> masses)
				{this.masses=masses;}

	@Override
	public boolean areAllItemsEnabled()
	{return true;}

	@Override
	public boolean isEnabled(int position)
	{return true;}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{}

	@Override
	public int getCount()
	{return masses==null?0:masses.size();}

	@Override
	public Object getItem(int position)
	{if(position<0)throw new ArrayIndexOutOfBoundsException("Adapter items start at 0");else
		return masses.get(position);}

	@Override
	public long getItemId(int position)
	{return position;}

	@Override
	public boolean hasStableIds()
	{return false;}

	@Override
	public View getView(int position,View contentView,ViewGroup parent)
		{final Mass item=masses.get(position);
									// A recycled row passed in by the list is reused; a new one is
									// inflated only otherwise.
									if(contentView==null)
										{contentView=getActivity().getLayoutInflater().inflate(R.layout.list_item_nearest,parent,false);}
		
										if(contentView!=null)
										{TextView label=(TextView)contentView.findViewById(R.id.label),
											time=(TextView)contentView.findViewById(R.id.time);
										
										label.setText(item.getChurch().getName());
										TextView city=(TextView)contentView.findViewById(R.id.city_label);
										city.setTypeface(C.getTypeface(C.HELVETICA_NEUE_LIGHT,getActivity()));
										// The city is looked up by the church's city id in the map
										// from the last updateData; an id not in the map leaves
										// the city line empty.
										City mCity=mCities.get(item.getChurch().getCity());
										if (mCity != null)
										{String text=mCity.getName();
											// The approximate distance is appended only for a
											// positive distance, giving text like "City (approx)".
											if (item.getChurch().getDistance() > 0)
												text+=" (" + item.getChurch().getAproximateDistance() + ")";
											city.setText(text);}else
											city.setText("");
										time.setText(item.getReadableTime());
									
									label.setTypeface(C.getTypeface(C.HELVETICA_NEUE_LIGHT,getActivity()));
									time.setTypeface(C.getTypeface(C.HELVETICA_NEUE_CONDENSED_BOLD,getActivity()));

										// Even positions get the dark background and odd ones the
										// light one, so rows alternate.
										if(position%2==0)
											contentView.setBackgroundResource(R.drawable.dark_bg_selector);
											else
											contentView.setBackgroundResource(R.drawable.light_bg_selector);
										
									}
									
				return contentView;
		}

	@Override
	public int getItemViewType(int position)
	{return 0;}

	@Override
	public int getViewTypeCount()
	{return 1;}


	@Override
	public boolean isEmpty()
	{return masses.size()==0;}
	

}





}
