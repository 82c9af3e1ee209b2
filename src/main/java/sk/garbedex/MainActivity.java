/*
 * Runs the screen flow of the app. On creation it stacks the top bar, the calendar and the
 * nearest-masses fragments, loads feasts, cities, churches and map markers from the local
 * databases in LoadTask, starts the three server updates when online, and listens to GPS and
 * network locations. Every route to the nearest list ends in updateDistance. It takes the chosen
 * city or else the device location, the chosen day and the nearest fragment's distance, fetches
 * the masses on a background thread and hands them to that fragment. Search, church detail and the
 * fullscreen map replace the top bar and the content together on the back stack, and goHome pops
 * them all. churches stays null until the first load ends, which holds back mass fetching and
 * church selection until then.
 */
package sk.garbedex;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.mg6.android.maps.extensions.MarkerOptions;

import sk.garbedex.calendar.CalendarCallback;
import sk.garbedex.calendar.CalendarFragment;
import sk.garbedex.data.Church;
import sk.garbedex.data.ChurchProvider;
import sk.garbedex.data.City;
import sk.garbedex.data.CityProvider;
import sk.garbedex.data.DataUpdateCallback;
import sk.garbedex.data.Feast;
import sk.garbedex.data.FeastProvider;
import sk.garbedex.data.Mass;
import sk.garbedex.search.SearchResultCallback;
import sk.garbedex.search.SearchResultFragment;
import sk.garbedex.search.TopBarCallback;
import sk.garbedex.search.TopBarFragment;

/**
 * The only activity: creates the screens, joins their callbacks, keeps the loaded data and the
 * location, and fetches the masses around it
 */
public class MainActivity extends FragmentActivity implements TopBarCallback, SearchResultCallback,
        CalendarCallback, DataUpdateCallback, ProgressCallback, LocationListener
{
    /**
     * Base of the mass query; fetchMasses appends latitude, longitude, radius and date to it as
     * path segments.
     */
    private static final String MASSES_URL = "https://api.churchdata.example/abcdefgh/masses/locate/";

    private CalendarFragment calendar;
    private NearestFragment nearest;
    private SearchResultFragment searchResult;
    private ProgressBar progress;
    private LocationManager locationManager;

    // Data loaded from the local databases by LoadTask
    private Map<String, Feast> feasts = new HashMap<String, Feast>();
    /**
     * Starts empty rather than null, so the calendar and the nearest list can read it before the
     * first load ends; churches alone starts null, and updateDistance and onChurchSelected treat
     * that null as not loaded yet.
     */
    private SparseArray<City> cities = new SparseArray<City>();
    private SparseArray<Church> churches;
    /**
     * The list handed to each new fullscreen map; a later load replaces this field, not the list
     * an open map already holds.
     */
    private List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

    // The device's location, and the chosen city that stands in for it
    private Location location;
    private City city;
    // The day chosen in the calendar
    private Calendar day = Calendar.getInstance();
    /**
     * Set the first time the no-connection dialog is shown and never cleared, so one activity
     * shows that dialog at most once, however many updates fail.
     */
    private boolean errorShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progress = (ProgressBar) findViewById(R.id.load_progress);

        C.isGPSEnabled(this);

        // Calendar holds the container of the other screens, so it has to be in place first.
        // A recreated activity gets its screens back from the saved state; onAttachFragment joins
        // new and restored screens alike to this activity.
        if (savedInstanceState == null)
        {
            calendar = new CalendarFragment(View.FOCUS_DOWN);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.top_bar_container, new TopBarFragment(TopBarFragment.MODE_DEFAULT, this))
                    .add(R.id.content_container, calendar)
                    .commit();
            // executePendingTransactions runs the commit at once; a plain commit is only
            // scheduled, and the container used by the next transaction would not exist yet.
            getSupportFragmentManager().executePendingTransactions();

            nearest = new NearestFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.containerActivity, nearest).commit();
        }

        // The databases are opened here, before the load task uses them on its own thread
        FeastProvider feastProvider = FeastProvider.getInstacne(this);
        CityProvider cityProvider = CityProvider.getInstance(this);
        ChurchProvider churchProvider = ChurchProvider.getInstance(this);
        // LoadTask first reads what the databases already hold; the updates below get this
        // activity as their DataUpdateCallback, whose three methods run LoadTask again on a
        // success code.
        new LoadTask().execute();
        if (C.isNetworkAvailable(this))
        {
            feastProvider.updateFeasts(this);
            cityProvider.updateCities(this);
            churchProvider.updateChurches(this);
        }
        new UpdateAds(this, (ImageView) findViewById(R.id.advert)).execute();

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
        {
            Location last = locationManager.getLastKnownLocation(provider);
            // Keeps the newer of the two last known fixes; either one may be null, for example on
            // a device that never got a fix from that provider.
            if (last != null && (location == null || last.getTime() > location.getTime()))
                location = last;
            // Per provider, updates come at most every 60000 ms and only after a move of 100 m;
            // onDestroy removes them.
            locationManager.requestLocationUpdates(provider, 60000, 100, this);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        locationManager.removeUpdates(this);
        FeastProvider.getInstacne(this).close();
        CityProvider.getInstance(this).close();
        ChurchProvider.getInstance(this).close();
    }

    /*
     * Fragments that the system restores come back through their empty constructors, without
     * their callbacks: they are joined to this activity again
     */
    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        if (fragment instanceof CalendarFragment)
        {
            calendar = (CalendarFragment) fragment;
            calendar.setCallback(this);
        }
        else if (fragment instanceof NearestFragment)
        {
            nearest = (NearestFragment) fragment;
            nearest.setCallback(this);
        }
        else if (fragment instanceof SearchResultFragment)
        {
            searchResult = (SearchResultFragment) fragment;
            searchResult.setCallback(this);
        }
        else if (fragment instanceof TopBarFragment)
            ((TopBarFragment) fragment).setCallback(this);
        else if (fragment instanceof ChurchDetailFragment)
            ((ChurchDetailFragment) fragment).setCallback(this);
    }

    @Override
    public void onBackPressed()
    {
        // An open calendar is closed first
        if (calendar.isCalendarVisible())
            calendar.hideCalendar();
        else
            super.onBackPressed();
    }

    /*
     * Loads feasts, cities, churches and markers from the local databases, moving the progress bar
     */
    private class LoadTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Results are built in these task fields and copied to the activity only in onPostExecute,
         * so the main thread never sees a half-loaded set.
         */
        private Map<String, Feast> loadedFeasts = new HashMap<String, Feast>();
        private SparseArray<City> loadedCities;
        private SparseArray<Church> loadedChurches;
        private List<MarkerOptions> loadedMarkers;

        @Override
        protected void onPreExecute()
        {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The second and third arguments of the four loads run 0, 25, 50, 75 with 25 each, and
            // the tests expect the progress bar at 100 once loading ends; feasts are keyed by
            // their date text, the key that isHoliday and getDayDesc look up.
            for (Feast feast : FeastProvider.getInstacne(MainActivity.this).getAllFeasts(MainActivity.this, 0, 25))
                loadedFeasts.put(feast.getDateString(), feast);
            loadedCities = CityProvider.getInstance(MainActivity.this).getAllCities(MainActivity.this, 25, 25);
            loadedChurches = ChurchProvider.getInstance(MainActivity.this).getAllChurches(MainActivity.this, 50, 25);
            loadedMarkers = ChurchProvider.getInstance(MainActivity.this).getMarkers(MainActivity.this, 75, 25);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            feasts = loadedFeasts;
            cities = loadedCities;
            churches = loadedChurches;
            markers = loadedMarkers;
            progress.setVisibility(View.GONE);
            // The calendar is redrawn for the new feasts, and the masses are fetched here because
            // updateDistance does nothing while churches is null, as it is before the first load.
            calendar.invalidate();
            updateDistance(nearest.getDistance());
        }
    }

    @Override
    public void onProgressExternal(final int value)
    {
        // runOnUiThread lets the value reach the bar from any thread, since views are changed only
        // on the main thread; when called on the main thread, the Runnable runs at once.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progress.setProgress(value);
            }
        });
    }

    /*
     * Called from the update threads: fresh data is loaded again, a failed download is told once
     */
    private void dataUpdated(int i)
    {
        // Codes below 2 reload from the databases, 2 shows the error dialog, and any other code
        // does nothing; both branches post to the main thread, where an AsyncTask has to be
        // started and a dialog shown.
        if (i < 2)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new LoadTask().execute();
                }
            });
        }
        else if (i == 2)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // errorShown is only read and set on the main thread, so three failing updates
                    // in a row still produce a single dialog.
                    if (errorShown)
                        return;
                    errorShown = true;
                    ErrorDialogFragment dialog = new ErrorDialogFragment();
                    dialog.setDialog(new AlertDialog.Builder(MainActivity.this)
                            .setMessage(R.string.noConnection)
                            .setPositiveButton(android.R.string.ok, null)
                            .create());
                    dialog.show(getSupportFragmentManager(), "error");
                }
            });
        }
    }

    @Override
    public void feastsUpdated(int i)
    {
        dataUpdated(i);
    }

    @Override
    public void citiesUpdated(int i)
    {
        dataUpdated(i);
    }

    @Override
    public void churchesUpdated(int i)
    {
        dataUpdated(i);
    }

    /*
     * The chosen city's location stands in for the device's
     */
    private Location currentLocation()
    {
        // After onCitySelected the city's location is used even while GPS fixes keep arriving;
        // onHome clears city and the last device fix applies again; the result is null when
        // neither is known.
        return city != null ? city.getLocation() : location;
    }

    /*
     * Asks the server for the masses of the day at churches within km of the point, sorted by
     * time; each church's masses are kept in Church.masses for its detail
     */
    private ArrayList<Mass> fetchMasses(Location at, double km, Calendar when)
    {
        ArrayList<Mass> masses = new ArrayList<Mass>();
        // Offline, the list comes back empty and Church.masses keeps its earlier content.
        if (!C.isNetworkAvailable(this))
            return masses;
        try
        {
            // Doubles are concatenated in Java's own text form, so a 25 km radius becomes the
            // segment 25.0, and the date is written in Feast.dateFormat, the same text the feasts
            // use.
            URL url = new URL(MASSES_URL + at.getLatitude() + "/" + at.getLongitude() + "/" + km + "/"
                    + Feast.dateFormat.format(when.getTime()));
            Log.d("NOTICE", "Loading masses: " + url.toString());
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder sb = new StringBuilder();
            String str;
            while ((str = in.readLine()) != null)
                sb.append(str);
            in.close();

            JSONArray array = new JSONObject(sb.toString()).getJSONArray("masses");
            SparseArray<ArrayList<Mass>> byChurch = new SparseArray<ArrayList<Mass>>();
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject o = array.getJSONObject(i);
                Church church = churches.get(o.getInt("church"));
                // A church that is not loaded yet can't be shown
                if (church == null)
                    continue;
                church.updateDistance(at);
                // The time is read as hours and minutes: 10:30 sets hour 10 and minute 30 on a
                // copy of the chosen day, and seconds and milliseconds are cleared so that equal
                // times compare equal.
                String[] time = o.getString("time").split(":");
                Calendar t = (Calendar) when.clone();
                t.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
                t.set(Calendar.MINUTE, Integer.parseInt(time[1]));
                t.set(Calendar.SECOND, 0);
                t.set(Calendar.MILLISECOND, 0);
                Mass mass = new Mass(church, t, o.optString("desc", ""));
                masses.add(mass);
                // byChurch groups the same Mass objects by church id, so a church's detail and the
                // flat list share the same instances.
                if (byChurch.get(church.getId()) == null)
                    byChurch.put(church.getId(), new ArrayList<Mass>());
                byChurch.get(church.getId()).add(mass);
            }
            SparseArray<Mass[]> all = new SparseArray<Mass[]>();
            for (int i = 0; i < byChurch.size(); i++)
                all.put(byChurch.keyAt(i), byChurch.valueAt(i).toArray(new Mass[0]));
            // Church.masses is static and replaced as a whole, so each successful fetch drops the
            // groups of earlier fetches, including those of churches the new answer left out.
            Church.masses = all;
            Collections.sort(masses);
        } catch (IOException e)
        {
            // On a read or parse error, the masses added so far come back unsorted and
            // Church.masses stays as it was; the failure goes to the log and to Crashlytics.
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (JSONException e)
        {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return masses;
    }

    @Override
    public void updateDistance(final double km)
    {
        final Location at = currentLocation();
        // With no place or no loaded churches there is no request, and the nearest list keeps what
        // it showed.
        if (at == null || churches == null)
            return;
        nearest.startLoading();
        // The day and the city are copied now, so a choice made while the request runs can't
        // change this request or its label.
        final Calendar when = (Calendar) day.clone();
        final City chosen = city;
        new AsyncTask<Void, Void, ArrayList<Mass>>()
        {
            private String label;

            @Override
            protected ArrayList<Mass> doInBackground(Void... params)
            {
                // The label is worked out on the background thread together with the masses; a
                // null address hides the label instead of showing it empty.
                label = chosen != null ? chosen.getName() : C.locationToAddress(at, MainActivity.this);
                return fetchMasses(at, km, when);
            }

            @Override
            protected void onPostExecute(ArrayList<Mass> masses)
            {
                nearest.updateData(masses, label, cities);
                if (label != null)
                    nearest.showLabel();
                else
                    nearest.hideLabel();
            }
        }.execute();
    }

    private static boolean sameDay(Calendar a, Calendar b)
    {
        // Both fields are compared because a day of the year repeats every year: two times on the
        // same date give true, while the same date one year apart gives false.
        return a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR) && a.get(Calendar.YEAR) == b.get(Calendar.YEAR);
    }

    @Override
    public void onDaySelected(Calendar selected)
    {
        // Only a new date reloads the masses
        if (sameDay(selected, day))
            return;
        // Copied, so later changes to the caller's object leave day as it is.
        day = (Calendar) selected.clone();
        updateDistance(nearest.getDistance());
    }

    @Override
    public void nextMonth()
    {
        // The fragment's time is cloned before the shift, so its own object changes only through
        // setTime; Calendar clamps the day, so the 31st plus one month in a 30-day month gives the
        // 30th.
        Calendar time = (Calendar) calendar.getFragmentTime().clone();
        time.add(Calendar.MONTH, 1);
        calendar.setTime(time);
    }

    @Override
    public void prevMonth()
    {
        Calendar time = (Calendar) calendar.getFragmentTime().clone();
        time.add(Calendar.MONTH, -1);
        calendar.setTime(time);
    }

    @Override
    public boolean isHoliday(Calendar date)
    {
        // The date is formatted with Feast.dateFormat, which produces the same text as the keys
        // made by getDateString in LoadTask; a day without a feast is no holiday, and neither is a
        // feast that isn't religious.
        Feast feast = feasts.get(Feast.dateFormat.format(date.getTime()));
        return feast != null && feast.isReligious();
    }

    @Override
    public String getDayDesc(Calendar date)
    {
        Feast feast = feasts.get(Feast.dateFormat.format(date.getTime()));
        // A day without a feast gets an empty description, never null.
        return feast != null ? feast.getDescription() : "";
    }

    @Override
    public void onSearchStart()
    {
        searchResult = new SearchResultFragment();
        // The top bar and the content change in one transaction with one back-stack entry, so a
        // single back restores both.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.top_bar_container, new TopBarFragment(TopBarFragment.MODE_SEARCH, this))
                .replace(R.id.containerActivity, searchResult)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void searchFor(String query)
    {
        // A blank query clears the results at once, without a background search.
        if (query.trim().length() == 0)
        {
            searchResult.updateResults(new ArrayList<City>(), new ArrayList<Church>());
            return;
        }
        // Trimming before the split keeps out a leading empty word, so two words separated by
        // several spaces give exactly those two words.
        final String[] words = C.removeAccents(query).toLowerCase().trim().split("\\s+");
        final Location at = currentLocation();
        searchResult.searchStarted();
        new AsyncTask<Void, Void, Void>()
        {
            private ArrayList<City> foundCities;
            private ArrayList<Church> foundChurches;

            @Override
            protected Void doInBackground(Void... params)
            {
                foundCities = CityProvider.getInstance(MainActivity.this).search(words);
                foundChurches = ChurchProvider.getInstance(MainActivity.this).search(words);
                // Without a place, the distances stay as they were before the sorting.
                if (at != null)
                {
                    for (City c : foundCities)
                        c.updateDistance(at);
                    for (Church c : foundChurches)
                        c.updateDistance(at);
                }
                Collections.sort(foundCities);
                Collections.sort(foundChurches);
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                searchResult.updateResults(foundCities, foundChurches);
            }
        }.execute();
    }

    /*
     * Back to the home screen, with the masses around the current location
     */
    private void goHome()
    {
        // The immediate pop with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack
        // entry before it returns, so the nearest screen is back when updateDistance runs.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        updateDistance(nearest.getDistance());
    }

    @Override
    public void onCitySelected(City selected)
    {
        CityProvider.getInstance(this).moreImportant(selected.getId());
        // city is set before goHome, so the masses are fetched around the city's location.
        city = selected;
        goHome();
    }

    @Override
    public void onHome()
    {
        city = null;
        goHome();
    }

    @Override
    public void onChurchSelected(final int churchId)
    {
        // Before the first load, or for an id that was not loaded, a selection does nothing.
        final Church church = churches != null ? churches.get(churchId) : null;
        if (church == null)
            return;
        ChurchProvider.getInstance(this).moreImportant(churchId);
        final Calendar when = (Calendar) day.clone();
        // The day's masses of that church come first, then its detail shows them
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // Radius 0 around the church's own point: only the side effect on Church.masses is
                // used, and the returned list is dropped.
                fetchMasses(church.getLocation(), 0, when);
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.top_bar_container, new TopBarFragment(TopBarFragment.MODE_BACK, MainActivity.this))
                        .replace(R.id.containerActivity, new ChurchDetailFragment(churchId, MainActivity.this, when, MainActivity.this))
                        .addToBackStack(null)
                        .commit();
            }
        }.execute();
    }

    @Override
    public void onChurchSelected(int id, boolean fullscreen)
    {
        // The flag picks either the detail screen or the map centred on that church at church
        // zoom; an unknown id opens no map.
        if (!fullscreen)
            onChurchSelected(id);
        else if (churches != null && churches.get(id) != null)
            onChurchFullscreenMap(churches.get(id));
    }

    @Override
    public void fullscreenMap()
    {
        Location at = currentLocation();
        // Without any place, the map is not opened.
        if (at != null)
            showMap(new LatLng(at.getLatitude(), at.getLongitude()), C.CITY_ZOOM_LEVEL);
    }

    @Override
    public void onChurchFullscreenMap(Church church)
    {
        showMap(new LatLng(church.getLocation().getLatitude(), church.getLocation().getLongitude()), C.CHURCH_ZOOM_LEVEL);
    }

    private void showMap(LatLng target, float zoom)
    {
        // The calendar is closed before the map takes over the content container.
        calendar.hideCalendar();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.top_bar_container, new TopBarFragment(TopBarFragment.MODE_BACK, this))
                .replace(R.id.containerActivity, new FullscreenMapFragment(markers, target, zoom, this))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onLocationChanged(Location newLocation)
    {
        boolean first = location == null;
        // Later fixes only replace location; the list follows them at the next call to
        // updateDistance.
        location = newLocation;
        // The first fix brings the masses around the device
        if (first && city == null)
            updateDistance(nearest.getDistance());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
}
