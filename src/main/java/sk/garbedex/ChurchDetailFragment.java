package sk.garbedex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import sk.garbedex.data.Church;
import sk.garbedex.data.ChurchProvider;
import sk.garbedex.search.SearchResultCallback;

/**
 * Fragment showing details of one church including masses, static map, name
 *  and giving option for navigation/fullscreen map
 */
public class ChurchDetailFragment extends Fragment
{

    private GoogleMap mMap;
    private MapView mapView;
    private Church mChurch;
    private SearchResultCallback callback;
    private Calendar time;
    private ViewGroup root;

    /*
     * Empty constructor, time is set to now
     */
    public ChurchDetailFragment()
    {
        // Used when the system recreates the fragment: mChurch and callback stay null, so
        // onCreateView restores the church from the saved "id" and the day from "time", and
        // callback stays null until setCallback is called.
        time = Calendar.getInstance();
    }

    /*
     * Constructor used when showing detail of the church with given id
     */
    public ChurchDetailFragment(int id, SearchResultCallback callbackActivity, Calendar timeActivity, Context ctx)
    {
        ChurchProvider mProvider = ChurchProvider.getInstance(ctx);
        // Finds Church with corresponding id
        mChurch = mProvider.getChurchById(id);
        // Storing callback into current fragment
        callback = callbackActivity;
        // Setting up time according to Time previously selected in Calendar
        time = timeActivity;
    }

    /*
     * Internal function for instantiating proper Church object from parameters
     * called when instance state was missing Church
     */
    private void initChurch(Bundle savedInstanceState)
    {
        // Needs an attached activity, both for the back press and for ChurchProvider.
        if(getActivity() == null)
            throw new NullPointerException("NO context, man!");
        // if no parameters are passed, fragment shouldn't be displaying anyway
        if(savedInstanceState == null)
        {
            // in this case we simulate pressing back
            getActivity().onBackPressed();
        }
        // Defined savedInstanceState, we look backup for id
        else
        {
            // -1 marks a missing key, so a church whose id is -1 is treated as missing too.
            int id = savedInstanceState.getInt("id", -1);
            // if we can't find id from arguments, we have smth wrong, go back...
            if(id == -1)
                getActivity().onBackPressed();
            // if we have id, we look it up in Church Provider
            else
            {
                mChurch = ChurchProvider.getInstance(getActivity()).getChurchById(id);
                time.setTimeInMillis(savedInstanceState.getLong("time", time.getTimeInMillis()));
                // if found, nothing happens and we're set
                // else we simulate back Button
                if(mChurch == null)
                    getActivity().onBackPressed();
            }
        }
    }

    public void setCallback(SearchResultCallback cb)
    {
        callback = cb;
    }

    /*
    * Hooking up XMLs of this and other layouts used by this fragment
    */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Removes everything from current View so that no window elements were stacking up
        if(root != null)
            root.removeAllViews();

        // A church passed to the constructor wins; saved state is read only when mChurch is null.
        if(mChurch == null)
            initChurch(savedInstanceState);
        // Starts with inflating XML of detail fragment
        root = (ViewGroup) inflater.inflate(R.layout.fragment_detail_church, container, false);
        // If inflation was successful, we set metadata
        if(root != null && mChurch != null)
        {
            mapView = (MapView)root.findViewById(R.id.detail_map_view);
            // MapView lifecycle calls have to be forwarded by hand; this bundle also carries the
            // map state written in onSaveInstanceState.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();
            // Hooking up Map for further usage
            mMap = mapView.getMap();

            // Setting up parameteres for the MapView
            if(mMap != null)
            {
                // All gestures are off, so the small map stays static and taps only open the
                // fullscreen map through the listeners set in onResume.
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setAllGesturesEnabled(false);
                // Requires location permission at runtime.
                mMap.setMyLocationEnabled(true);
            }

            try
            {
                // Initializes the Maps factories before CameraUpdateFactory and
                // BitmapDescriptorFactory are used in onResume.
                MapsInitializer.initialize(getActivity());
            } catch (GooglePlayServicesNotAvailableException e)
            {
                e.printStackTrace();
                // debugLevel defaults to 1, so this is reported; setting it to 100 or above stops
                // Crashlytics reporting here and in onResume.
                if(C.debugLevel < 100)
                    Crashlytics.logException(e);
            }

            // Setting the Title
            Typeface condensed_bold = C.getTypeface(C.HELVETICA_NEUE_CONDENSED_BOLD, getActivity());
            TextView title = (TextView)root.findViewById(R.id.detail_title);
            title.setTypeface(C.getTypeface(C.HELVETICA_NEUE_LIGHT, getActivity()));
            title.setText(mChurch.getName());

            // Additional information for the Church
            final TextView address = (TextView)root.findViewById(R.id.detail_address);
            address.setTypeface(C.getTypeface(C.HELVETICA_NEUE, getActivity()));

            TextView openOnWeb = (TextView)root.findViewById(R.id.open_on_web_button);
            openOnWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String s = "http://www.church-finder.example/kostol/" + mChurch.getUrlAlias() ;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(s));
                    startActivity(i);
                }
            });

            // Hook up Navigate button
            Button navigate = (Button)root.findViewById(R.id.button_detail_navigate);
            navigate.setTypeface(condensed_bold);
            navigate.setOnClickListener(navigateListener);

            // Provide date and masses for selected day according to information in @Church
            TextView today = (TextView)root.findViewById(R.id.detail_today);
            today.setTypeface(condensed_bold);

            // Getting masses today for church id=mChurch.getId()
            // if no results, default string is used
            String massesReadable = Church.nextMassesReadable(time, mChurch.getId());
            // Both null and an empty string show the "no more masses" text.
            if(massesReadable == null || massesReadable.length() == 0)
                today.setText(R.string.noMoreMasses);
            else
            {
                String till;
                String dateFormat;
                till = getString(R.string.massesToday) + " ";

                // if day is different from today, we add specific date
                Calendar c = Calendar.getInstance();
                // Both day of year and year are compared, so the same day in another year still
                // counts as a different day.
                if (c.get(Calendar.DAY_OF_YEAR) != time.get(Calendar.DAY_OF_YEAR) || c.get(Calendar.YEAR) != time.get(Calendar.YEAR))
                {
                    // No, it is different day, so the date is formatted

                    dateFormat = "dd.MM.yyyy";
                    // Uses the default locale; the pattern gives a two-digit day and month and a
                    // four-digit year.
                    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                    till += formatter.format(time.getTime());
                    till += ": ";
                }
                else
                    till += "dnes: ";
                // Adds info about masses
                till += massesReadable;
                today.setText(till);
            }

            // Finding address from GPS coordinates
            if (C.isNetworkAvailable(getActivity()))
            {
                final Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                final Location location = mChurch.getLocation();
                // The geocoder asks the network, so it runs in the background and the views are
                // set when it answers
                new AsyncTask<Void, Void, List<Address>>()
                {
                    private IOException error;

                    @Override
                    protected List<Address> doInBackground(Void... params)
                    {
                        try
                        {
                            return geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        } catch (IOException e)
                        {
                            error = e;
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(List<Address> addresses)
                    {
                        // An empty or null result leaves the address view visible with the
                        // layout's own text.
                        if (addresses != null && addresses.size() > 0)
                        {
                            // Basic info about church is available here
                            String street = addresses.get(0).getAddressLine(0);
                            String city = addresses.get(0).getAddressLine(1);

                            address.setText(street + " - " + city);
                        }
                        else if (error != null)
                        {
                            // In case of an exception, parent layout is allowed to float left
                            error.printStackTrace();
                            address.setVisibility(View.GONE);
                            // The parent has to be a LinearLayout, or this cast throws ClassCastException.
                            if(address.getParent() != null)
                                ((LinearLayout)address.getParent()).setGravity(Gravity.LEFT);
                        }
                    }
                }.execute();
            }
            else
            {
                // No internet connectivity, so we don't display address
                address.setVisibility(View.GONE);
                if(address.getParent() != null)
                    ((LinearLayout)address.getParent()).setGravity(Gravity.LEFT);
            }
        }

        return root;
    }

    /*
     * Internal handler of navigate button from church detail
     */
    View.OnClickListener navigateListener = new View.OnClickListener()
    {
        // Latitude and longitude are concatenated as doubles, which always use a dot as the
        // decimal separator whatever the locale.
        @Override
        public void onClick(View view)
        {
            // No Church = no Navigation, not much of an app...
            if(mChurch != null)
            {
                // Hooks up appropriate Intent with custom-compiled Uri
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?dirflg=d&daddr="+
                                mChurch.getLocation().getLatitude() +","+
                                mChurch.getLocation().getLongitude()));
                startActivity(intent);
            }
        }
    };

    /*
     * Overriding standard Android Resume, inserting Church into Map
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Resumes mapView, probably not needed, but can't hurt
        if(mapView != null)
            mapView.onResume();

        // Runs on every resume, so the camera is reset to the church each time the fragment comes
        // back.
        if(mChurch != null && mMap != null)
        {
            // Set initial seen area to the one found from Church object
            Location location = mChurch.getLocation();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(),
                            location.getLongitude()), C.CHURCH_ZOOM_LEVEL));

            // Adds marker to Church's location, in place of the one an earlier resume added
            mMap.clear();
            mMap.addMarker(new MarkerOptions().title(mChurch.getName())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon))
                    .position(new LatLng(location.getLatitude(),
                            location.getLongitude())));

            // Handling events for picking fullscreen map, two options are needed for user-friendly experience
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // callback must have been set, through the constructor or setCallback, before
                    // the map is tapped.
                    callback.onChurchFullscreenMap(mChurch);
                }
            });
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    callback.onChurchFullscreenMap(mChurch);
                    // Returning true consumes the event, so the map's default marker behaviour
                    // does not run.
                    return true;
                }
            });
        }
        else
        {
            // Church is missing in detail
            if(C.debugLevel < 100)
                Crashlytics.logException(new NullPointerException("No Church or Map"));
            // No exception is thrown here; the NullPointerException above is only created in order
            // to be reported.
            Log.w("ChurchDetail", "Missing " + ((mChurch == null) ? "Kostol" : "Map") + ", not zooming....");
        }
    }

    /*
     * Explicitly Pausing MapView
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if(mapView != null)
            mapView.onPause();
    }

    /*
     * If view is being destroyed, call appropriate method to DELETE the View from under the Activity
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if( mapView != null){
            // The view is removed from root before the MapView is destroyed; root is non-null here
            // because mapView was found inside it.
            root.removeView(mapView);
            mapView.onDestroy();
        }
    }

    /*
     * Explicit saving of current mChurch
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // puts Church identification and the day into savedInstanceState for further usage; a
        // restore that found no church has none to save
        if (mChurch != null)
            outState.putInt("id", mChurch.getId());
        outState.putLong("time", time.getTimeInMillis());
        // if it is non-null, it needs to be saved as well
        if (mapView != null) {
            // Map state goes into the same bundle that mapView.onCreate receives later.
            mapView.onSaveInstanceState(outState);
        }
    }

    /*
     * Properly catches LowMemory situations, choose what to clear
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        // properly catches LowMemory situations, choose what to clear
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }
}
