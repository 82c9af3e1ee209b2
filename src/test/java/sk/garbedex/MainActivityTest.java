/*
 * Drives MainActivity end to end under Robolectric. Each test builds and starts the activity,
 * optionally points TestSupport at a data folder, and simulates a device fix in Bratislava or
 * elsewhere. It then waits with TestSupport.waitFor until the screens report their work done, and
 * asserts on views, dialogs, preferences, alarms and map markers. The helpers read the nearest
 * list and the search results straight from their adapters and drive the calendar, the distance
 * bar and the back button. finish tears the activity down after every test.
 */
package sk.garbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import pl.mg6.android.maps.extensions.MapView;
import pl.mg6.android.maps.extensions.Marker;

import sk.garbedex.calendar.CalendarFragment;
import sk.garbedex.calendar.CalendarView;
import sk.garbedex.data.Church;
import sk.garbedex.data.ChurchProvider;
import sk.garbedex.data.Feast;
import sk.garbedex.data.Place;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	// Bratislava's old town: four churches within the starting 25 km, the others far away
	private static final double LAT = 48.1450, LNG = 17.1070;
	private static final List<String> SUNDAY = Arrays.asList("6:30 h.", "7:30 h.", "8:00 h.", "9:00 h.", "10:00 h.",
			"10:00 h.", "10:30 h.", "11:00 h.", "18:00 h.");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@After
	public void finish() {
		// Pausing, stopping and destroying runs MainActivity.onDestroy, which removes the location
		// updates and closes the three databases before the next test.
		controller.pause().stop().destroy();
	}

	/** Without data, the server stand-in is left as it is. */
	private void launch(File data, double lat, double lng) throws Exception {
		if (data != null)
			TestSupport.serve(data);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		// The fix is simulated after setup, so it reaches the listener the activity registered in
		// onCreate; once the churches are loaded, the masses are fetched around it.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** Started in Bratislava, with the updates, the loads and the masses they bring all done. */
	private void launchLoaded() throws Exception {
		launch(TestSupport.DATA, LAT, LNG);
		// Each condition marks one stage: Christmas as a holiday means the feasts are loaded, a
		// nearest row with a city label means masses arrived, and a hidden calendar means the
		// start-up layout is at rest.
		TestSupport.waitFor(() -> activity.isHoliday(christmas()) && !rows(R.id.city_label).isEmpty()
				&& !rows(R.id.city_label).get(0).isEmpty() && loaded() && !calendar().isCalendarVisible());
		settle();
	}

	private void settle() throws InterruptedException {
		// Twenty waits on a condition that always holds; used where a test must also see that
		// nothing more happens afterwards, as with the single error dialog.
		for (int i = 0; i < 20; i++)
			TestSupport.waitFor(() -> true);
	}

	private boolean loaded() {
		// The nearest spinner is not visible, and LoadTask's onPostExecute has set the progress
		// bar to GONE.
		return view(R.id.nearest_loading).getVisibility() != View.VISIBLE && view(R.id.load_progress).getVisibility() == View.GONE;
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private CalendarFragment calendar() {
		return (CalendarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
	}

	private static Calendar christmas() {
		Calendar c = Calendar.getInstance();
		// After the 25th of December, Christmas of the next year is used: on the 27th it moves one
		// year ahead, while on the 25th itself it stays in the current year.
		if (c.get(Calendar.MONTH) == Calendar.DECEMBER && c.get(Calendar.DAY_OF_MONTH) > 25)
			c.add(Calendar.YEAR, 1);
		c.set(Calendar.MONTH, Calendar.DECEMBER);
		c.set(Calendar.DAY_OF_MONTH, 25);
		return c;
	}

	/** A Sunday of this month that is not today. */
	private static Calendar sunday() {
		Calendar today = Calendar.getInstance(), c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Today is skipped because MainActivity.onDaySelected ignores the day it already holds,
		// and that day starts as today; if today is the 1st and a Sunday, the 8th is returned.
		while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY || c.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH))
			c.add(Calendar.DAY_OF_YEAR, 1);
		return c;
	}

	/** The texts of one view in each row of the nearest masses. */
	private List<String> rows(int id) {
		ListView list = view(R.id.nearest_list);
		List<String> texts = new ArrayList<String>();
		// Each row view is built from the adapter instead of read off the screen, so rows scrolled
		// out of sight count too; a missing list or adapter gives an empty list.
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return texts;
	}

	private void chooseDay(Calendar day) throws InterruptedException {
		calendar().setTime(day);
		TestSupport.waitFor(this::loaded);
	}

	private void changeDistance(int progress) throws InterruptedException {
		SeekBar bar = view(R.id.distance_seek_bar);
		bar.setProgress(progress);
		// setProgress alone reports no end of touch, so the listener's onStopTrackingTouch is
		// called by hand, as if the user had lifted a finger.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		TestSupport.waitFor(this::loaded);
	}

	/** The search results: headers and "Viac..." as they read, places by name. */
	private List<String> results() {
		ListView list = view(R.id.results_list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Each item is either a Place or a String for the headers and the more row.
			texts.add(o instanceof Place ? ((Place) o).getName() : (String) o);
		}
		return texts;
	}

	private void search(String query) throws InterruptedException {
		// The search bar is opened only when it is not already shown, so consecutive searches
		// reuse it.
		if (view(R.id.edit_search) == null) {
			view(R.id.button_search).performClick();
			TestSupport.waitFor(() -> view(R.id.edit_search) != null);
		}
		((EditText) view(R.id.edit_search)).setText(query);
		TestSupport.waitFor(() -> view(R.id.loading).getVisibility() != View.VISIBLE);
	}

	private void clickResult(String name) throws InterruptedException {
		ListView list = view(R.id.results_list);
		int position = results().indexOf(name);
		// The position also serves as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		TestSupport.waitFor(() -> true);
	}

	private void back() throws InterruptedException {
		// onBackPressed is called directly, so MainActivity's check for an open calendar applies
		// just as for a hardware back.
		activity.onBackPressed();
		TestSupport.waitFor(() -> true);
	}

	private Church church(int id) {
		return ChurchProvider.getInstance(activity).getChurchById(id);
	}

	@Test
	public void startLoadsTheDataAndShowsFeastsAndMasses() throws Exception {
		launchLoaded();
		// The bar ends at 100 after the four database loads.
		assertEquals(100, ((ProgressBar) view(R.id.load_progress)).getProgress());
		calendar().setTime(christmas());
		assertTrue(text(R.id.text_day_headline).endsWith(activity.getString(R.string.religous)));
		assertEquals("Narodenie Pána", text(R.id.text_day_desc));
		assertFalse(rows(R.id.label).isEmpty());
	}

	@Test
	public void firstStartWithoutNetworkUsesTheBundledData() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the test expects the map and the search to work from the local
		// databases alone.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch(null, LAT, LNG);
		TestSupport.waitFor(this::loaded);
		view(R.id.label_show_in_radius).performClick();
		TestSupport.waitFor(() -> map() != null);
		assertEquals(20, map().getExtendedMap().getMarkers().size());
		assertTrue(titles(map().getExtendedMap().getMarkers()).contains("Dóm sv. Alžbety"));
		back();

		search("kosice");
		assertEquals(Arrays.asList(activity.getString(R.string.cities), "Košice"), results());
		search("Alžbety");
		assertEquals(Arrays.asList(activity.getString(R.string.churches), "Modrý kostolík sv. Alžbety", "Dóm sv. Alžbety"), results());
	}

	@Test
	public void unreachableServerShowsTheErrorOnce() throws Exception {
		// An empty temporary folder is served, and the test waits until a no-connection dialog is
		// among the dialogs shown.
		launch(folder.getRoot(), LAT, LNG);
		String message = activity.getString(R.string.noConnection);
		List<Dialog> errors = new ArrayList<Dialog>();
		TestSupport.waitFor(() -> {
			errors.clear();
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && message.equals(shadowOf((AlertDialog) d).getMessage().toString()))
					errors.add(d);
			return !errors.isEmpty();
		});
		// settle gives the other failing updates time to report, and errorShown in MainActivity
		// must still keep the count at one.
		settle();
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).isShowing());
	}

	@Test
	public void nearestMassesOfTheDayWithinTheDistanceSortedByTime() throws Exception {
		launchLoaded();
		assertEquals("25 km", text(R.id.label_current_distance));
		chooseDay(sunday());
		// Equal times, such as the two at 10:00, stay side by side after sorting.
		assertEquals(SUNDAY, rows(R.id.time));
		assertEquals("Kostol sv. Ducha", rows(R.id.label).get(0));
		assertEquals("Katedrála sv. Martina", rows(R.id.label).get(2));
		assertTrue(rows(R.id.city_label).get(0).startsWith("Bratislava ("));

		// 1.5 km: the church 2.4 km away drops out
		changeDistance(10);
		assertEquals(Arrays.asList("8:00 h.", "9:00 h.", "10:00 h.", "10:30 h.", "11:00 h.", "18:00 h."), rows(R.id.time));
		assertFalse(rows(R.id.label).contains("Kostol sv. Ducha"));
	}

	@Test
	public void emptyNearestListSaysWhy() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Offline, the far place gives an empty list explained by the no-connection text; back
		// online with a wider distance, the empty list says there are no masses.
		shadowOf(cm).setActiveNetworkInfo(null);
		// no church near this place in eastern Slovakia
		launch(TestSupport.DATA, 48.90, 22.40);
		TestSupport.waitFor(() -> loaded() && view(R.id.no_results_found).getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.noConnection), text(R.id.no_results_found));

		shadowOf(cm).setActiveNetworkInfo(online);
		changeDistance(50);
		assertEquals(View.VISIBLE, view(R.id.no_results_found).getVisibility());
		assertEquals(activity.getString(R.string.noMasses), text(R.id.no_results_found));
	}

	@Test
	public void calendarTapsDaysAndMovesMonthsAndTellsFeasts() throws Exception {
		launchLoaded();
		// a tap on the grid cell of a Sunday reloads that day's masses
		Calendar sunday = sunday();
		CalendarView grid = view(R.id.calendar_view);
		// A cell is a seventh of the grid's width, rounded up, and nine tenths of that in height,
		// the size this test assumes for CalendarView's layout.
		int w = (int) Math.ceil(grid.getWidth() / 7f), h = (int) (w * 0.9);
		Calendar first = (Calendar) sunday.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// (DAY_OF_WEEK + 5) % 7 turns Sunday 1 through Saturday 7 into Monday-first columns: a
		// month that starts on Wednesday (4) has offset 2, so its Sunday the 5th lands in cell 6,
		// row 0, column 6.
		int cell = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7 + sunday.get(Calendar.DAY_OF_MONTH) - 1;
		// The touch is aimed at the middle of that cell.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cell % 7 * w + w / 2f, cell / 7 * h + h / 2f, 0));
		TestSupport.waitFor(this::loaded);
		assertEquals(sunday.get(Calendar.DAY_OF_MONTH), grid.getTime().get(Calendar.DAY_OF_MONTH));
		assertEquals(SUNDAY, rows(R.id.time));

		String[] months = activity.getResources().getStringArray(R.array.months);
		int month = sunday.get(Calendar.MONTH);
		view(R.id.button_next_month).performClick();
		assertEquals(months[(month + 1) % 12], text(R.id.text_month_name));
		view(R.id.button_prev_month).performClick();
		view(R.id.button_prev_month).performClick();
		// Adding 11 modulo 12 steps one month back without going negative: January (0) gives
		// December (11).
		assertEquals(months[(month + 11) % 12], text(R.id.text_month_name));
		assertEquals((month + 11) % 12, grid.getTime().get(Calendar.MONTH));

		// a feast that is not religious has its text but is no holiday; a plain day has neither
		Calendar eve = christmas();
		eve.add(Calendar.DAY_OF_YEAR, -1);
		calendar().setTime(eve);
		assertFalse(activity.isHoliday(eve));
		assertFalse(text(R.id.text_day_headline).contains(activity.getString(R.string.religous)));
		assertEquals("Štedrý deň", text(R.id.text_day_desc));
		eve.add(Calendar.DAY_OF_YEAR, -2);
		calendar().setTime(eve);
		assertEquals("", text(R.id.text_day_desc));

		// Slovak weeks need four days in the first week: January 2027 starts on Friday, in a
		// week of 2026, and still takes five rows from Monday 28 December
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("sk", "SK"));
		try {
			calendar().setTime(new GregorianCalendar(2027, Calendar.JANUARY, 1));
			assertEquals(5 * h, grid.getLayoutParams().height);
			// the cell of Wednesday 20 January: row 3, column 3
			grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2 * w + w / 2f, 3 * h + h / 2f, 0));
			TestSupport.waitFor(this::loaded);
			assertEquals(Feast.dateFormat.format(new GregorianCalendar(2027, Calendar.JANUARY, 20).getTime()), Feast.dateFormat.format(grid.getTime().getTime()));
		} finally {
			// The default locale is restored in finally, so a failed assertion doesn't leave
			// Slovak weeks for later tests.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void reminderSettingsAreSavedAndSetTheDailyAlarm() throws Exception {
		launchLoaded();
		SharedPreferences settings = activity.getSharedPreferences("settings", 0);
		CheckBox reminder = view(R.id.notification_settings_checkbox);
		// The reminder starts on; the first click turns it off and saves that at once, and the
		// second click opens the settings dialog.
		assertTrue(reminder.isChecked());
		reminder.performClick();
		assertFalse(settings.getBoolean(C.notifications_onOff, true));
		reminder.performClick();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.popup_button_next_day).performClick();
		dialog.findViewById(R.id.popup_button_prev_hour).performClick();
		assertEquals(activity.getResources().getStringArray(R.array.notificationSettings)[2],
				((TextView) dialog.findViewById(R.id.notification_popup_days_label)).getText().toString());
		dialog.findViewById(R.id.notification_popup_submit).performClick();

		assertTrue(settings.getBoolean(C.notifications_onOff, false));
		assertEquals(2, settings.getInt(C.notifications_days, 0));
		assertEquals(10, settings.getInt(C.notifications_hours, 0));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms.getScheduledAlarms().get(0).getTriggerAtMs());
		assertEquals(11, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).getIntervalMs());

		// cancel turns the reminders off
		reminder.performClick();
		// Two more clicks, off and then on, open a new dialog; the wait looks for a dialog other
		// than the one submitted above.
		reminder.performClick();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.notification_popup_cancel).performClick();
		assertFalse(settings.getBoolean(C.notifications_onOff, true));
	}

	@Test
	public void searchFindsCitiesAndChurchesWithOrWithoutAccents() throws Exception {
		launchLoaded();
		String cities = activity.getString(R.string.cities), churches = activity.getString(R.string.churches);
		search("Košice");
		assertEquals(Arrays.asList(cities, "Košice"), results());
		search("kosice");
		assertEquals(Arrays.asList(cities, "Košice"), results());
		search("Alžbety");
		assertEquals(Arrays.asList(churches, "Modrý kostolík sv. Alžbety", "Dóm sv. Alžbety"), results());
		search("banska alzbety");
		assertEquals(View.VISIBLE, view(R.id.no_results_found).getVisibility());

		// sixteen churches: ten shown, then "Viac..." shows them all
		search("sv");
		// A header, ten churches and the more row make 12; after the click, the header and all
		// sixteen churches make 17, and the ListView's own count must agree with its adapter.
		assertEquals(12, results().size());
		assertEquals("Viac...", results().get(11));
		clickResult("Viac...");
		assertEquals(17, results().size());
		assertEquals(17, ((ListView) view(R.id.results_list)).getCount());

		// A query of spaces takes searchFor's blank path: empty results and no background search.
		search("  ");
		assertTrue(results().isEmpty());
		assertEquals(View.VISIBLE, view(R.id.no_results_found).getVisibility());
	}

	@Test
	public void cityShowsItsMassesAndTheLogoGoesBackToTheDevice() throws Exception {
		launchLoaded();
		search("trnava");
		// Choosing a city makes it MainActivity's place and pops the search off the back stack;
		// its masses come with the city name as the label.
		clickResult("Trnava");
		TestSupport.waitFor(() -> view(R.id.edit_search) == null && loaded());
		assertEquals("Trnava", text(R.id.nearest_location_label));
		assertEquals(View.VISIBLE, view(R.id.nearest_location_label).getVisibility());
		assertEquals(new HashSet<String>(Arrays.asList("Katedrála sv. Jána Krstiteľa", "Bazilika sv. Mikuláša")), new HashSet<String>(rows(R.id.label)));

		// The logo brings back the masses around the simulated fix in Bratislava.
		view(R.id.logo).performClick();
		TestSupport.waitFor(this::loaded);
		assertTrue(rows(R.id.label).contains("Katedrála sv. Martina"));
		assertEquals(View.GONE, view(R.id.nearest_location_label).getVisibility());
	}

	@Test
	public void churchDetailShowsTheDaysMassesAndOpensWebAndNavigation() throws Exception {
		launchLoaded();
		Calendar sunday = sunday();
		chooseDay(sunday);
		search("emerama");
		clickResult("Katedrála sv. Emeráma");
		TestSupport.waitFor(() -> view(R.id.detail_title) != null);
		assertEquals("Katedrála sv. Emeráma", text(R.id.detail_title));
		// The detail lists the masses of the chosen Sunday, which onChurchSelected fetched with a
		// zero radius before opening it.
		assertEquals(activity.getString(R.string.massesToday) + " " + new SimpleDateFormat("dd.MM.yyyy").format(sunday.getTime())
				+ ": 8:00, 10:30 (pre deti), 18:00", text(R.id.detail_today));

		view(R.id.open_on_web_button).performClick();
		assertEquals("http://www.church-finder.example/kostol/katedrala-sv-emerama", shadowOf(activity).getNextStartedActivity().getDataString());
		view(R.id.button_detail_navigate).performClick();
		assertEquals("http://maps.google.com/maps?dirflg=d&daddr=48.3187,18.0866", shadowOf(activity).getNextStartedActivity().getDataString());

		// turned, the detail keeps its day and the top bar its back button
		String masses = text(R.id.detail_today);
		// Recreation restores the fragments, onAttachFragment joins them to the activity again,
		// and the detail must keep the same day's text.
		controller.recreate();
		activity = controller.get();
		TestSupport.waitFor(() -> view(R.id.detail_today) != null);
		assertEquals(masses, text(R.id.detail_today));

		// the top bar's back button leaves the detail for the results
		view(R.id.button_back).performClick();
		TestSupport.waitFor(() -> view(R.id.detail_title) == null && !results().isEmpty());
		assertEquals(Arrays.asList(activity.getString(R.string.churches), "Katedrála sv. Emeráma"), results());
	}

	@Test
	public void aDetailWhoseChurchTheUpdateRemovedOutlivesRecreation() throws Exception {
		File data = TestSupport.serveCopy(folder.getRoot());
		launch(data, LAT, LNG);
		TestSupport.waitFor(this::loaded);
		search("emerama");
		clickResult("Katedrála sv. Emeráma");
		TestSupport.waitFor(() -> view(R.id.detail_title) != null);
		// Church 12 is taken out of the served churches file, then the churches update runs with a
		// recording callback, and the test waits for its report.
		TestSupport.edit(data, "churches.json", d -> {
			JSONArray all = d.getJSONArray("churches");
			for (int i = all.length() - 1; i >= 0; i--)
				if (all.getJSONObject(i).getInt("church") == 12)
					all.remove(i);
		});
		TestSupport.Codes codes = new TestSupport.Codes();
		ChurchProvider.getInstance(activity).updateChurches(codes);
		TestSupport.waitFor(() -> codes.got.containsKey("churches"));

		// the restored detail finds no church, and the next recreation saves it all the same
		controller.recreate();
		controller.recreate();
		activity = controller.get();
		// An empty title is the restored detail without its church.
		assertEquals("", text(R.id.detail_title));
	}

	@Test
	public void backClosesAnOpenCalendarFirst() throws Exception {
		launchLoaded();
		// The search screen is opened first, so back has a back-stack entry it could pop instead
		// of closing the calendar.
		search("nitra");
		// Robolectric draws no frames: the scroll animation is driven by hand
		View scroll = (View) view(R.id.calendar_view).getParent().getParent();
		view(R.id.menuHandle).performClick();
		TestSupport.waitFor(() -> {
			scroll.computeScroll();
			return calendar().isCalendarVisible();
		});
		back();
		TestSupport.waitFor(() -> {
			scroll.computeScroll();
			return !calendar().isCalendarVisible();
		});
		// The search bar still being there shows that back only closed the calendar.
		assertTrue(view(R.id.edit_search) != null);
		// the search bar's cancel goes back
		view(R.id.button_cancel).performClick();
		TestSupport.waitFor(() -> true);
		assertNull(view(R.id.edit_search));
		assertTrue(view(R.id.nearest_list) != null);
	}

	private MapView map() {
		return view(R.id.fullscreen_map_view);
	}

	private static Set<String> titles(List<Marker> markers) {
		Set<String> titles = new HashSet<String>();
		for (Marker m : markers)
			titles.add(m.getTitle());
		return titles;
	}

	@Test
	public void showInRadiusOpensTheMapOfAllChurchesAtTheDevice() throws Exception {
		launchLoaded();
		view(R.id.label_show_in_radius).performClick();
		TestSupport.waitFor(() -> map() != null);
		List<Marker> markers = map().getExtendedMap().getMarkers();
		// Twenty markers, one per church, whose titles match the names of every church in the
		// database.
		assertEquals(20, markers.size());
		Set<String> names = new HashSet<String>();
		SparseArray<Church> all = ChurchProvider.getInstance(activity).getAllChurches(null, 0, 0);
		for (int i = 0; i < all.size(); i++)
			names.add(all.valueAt(i).getName());
		assertEquals(names, titles(markers));
		// With no city chosen, the camera is centred on the simulated fix at city zoom.
		assertEquals(LAT, map().getExtendedMap().getCameraPosition().target.latitude, 1e-9);
		assertEquals(LNG, map().getExtendedMap().getCameraPosition().target.longitude, 1e-9);
		assertEquals(C.CITY_ZOOM_LEVEL, map().getExtendedMap().getCameraPosition().zoom, 0);
		assertTrue(view(R.id.button_back) != null);
	}

	@Test
	public void aMassAndTheDetailsSmallMapOpenTheMapAtTheirChurch() throws Exception {
		launchLoaded();
		chooseDay(sunday());
		ListView list = view(R.id.nearest_list);
		// The first row is the earliest mass, at the church read below as church 4.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		TestSupport.waitFor(() -> map() != null);
		Church ducha = church(4);
		assertEquals(ducha.getLocation().getLatitude(), map().getExtendedMap().getCameraPosition().target.latitude, 1e-9);
		assertEquals(C.CHURCH_ZOOM_LEVEL, map().getExtendedMap().getCameraPosition().zoom, 0);
		back();

		search("emerama");
		clickResult("Katedrála sv. Emeráma");
		TestSupport.waitFor(() -> view(R.id.detail_map_view) != null);
		// The detail's small map opens the fullscreen map at the detail's own church, 12.
		view(R.id.detail_map_view).performClick();
		TestSupport.waitFor(() -> map() != null);
		assertEquals(church(12).getLocation().getLongitude(), map().getExtendedMap().getCameraPosition().target.longitude, 1e-9);
		assertEquals(C.CHURCH_ZOOM_LEVEL, map().getExtendedMap().getCameraPosition().zoom, 0);
	}

	@Test
	public void aMarkersInfoWindowOpensItsChurch() throws Exception {
		launchLoaded();
		view(R.id.label_show_in_radius).performClick();
		TestSupport.waitFor(() -> map() != null);
		for (Marker m : map().getExtendedMap().getMarkers())
			if (m.getTitle().equals("Dóm sv. Alžbety"))
				m.showInfoWindow();
		// A click on the map while the info window is shown is expected to open that church's
		// detail, through the listener that parses the marker's snippet as an id.
		map().performClick();
		TestSupport.waitFor(() -> view(R.id.detail_title) != null);
		assertEquals("Dóm sv. Alžbety", text(R.id.detail_title));
		// Back pops the detail and shows the map again, since the detail was pushed on top of it.
		back();
		TestSupport.waitFor(() -> map() != null);
	}
}
