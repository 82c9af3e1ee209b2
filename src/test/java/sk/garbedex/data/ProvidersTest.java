/*
 * Checks the three local data providers against the Robolectric application's databases: feasts as
 * written and the pruning of old ones, the word search over cities and churches, and the upgrade
 * of a database left by an older version. Providers are single shared instances, so each test
 * closes them afterwards through TestSupport.
 */
package sk.garbedex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.garbedex.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The providers are shared instances, and closing them after each test keeps one test's open
	 * database from carrying into the next.
	 */
	@After
	public void close() {
		TestSupport.closeProviders(context);
	}

	/**
	 * Keeps the current time of day and shifts only the date, so a result compares correctly with
	 * feasts stored from the same call.
	 */
	private static Calendar daysFromNow(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		return c;
	}

	@Test
	public void feastComesBackAsWrittenAndOldOnesAreDropped() {
		FeastProvider provider = FeastProvider.getInstacne(context);
		provider.addFeast(new Feast(daysFromNow(3), "Narodenie Pána", true));
		provider.addFeast(new Feast(daysFromNow(5), "Sviatok práce", false));
		// At 33 days back, this feast lies past the 32-day limit and must not come back.
		provider.addFeast(new Feast(daysFromNow(-33), "Zjavenie Pána", true));

		// beside the bundled feasts, of which those over 32 days old go too
		List<Feast> feasts = provider.getAllFeasts(null, 0, 0);
		Feast soon = null, later = null;
		for (Feast f : feasts) {
			// The bound is taken after the insert, so a feast stored at minus 33 days is slightly
			// earlier than it and would fail here if it were kept.
			assertTrue(f.getDate().after(daysFromNow(-33)));
			// Feasts are matched by their formatted date string, since the stored date may not
			// keep the time of day.
			if (f.getDateString().equals(Feast.dateFormat.format(daysFromNow(3).getTime())))
				soon = f;
			if (f.getDateString().equals(Feast.dateFormat.format(daysFromNow(5).getTime())))
				later = f;
		}
		assertEquals(daysFromNow(3).get(Calendar.DAY_OF_YEAR), soon.getDate().get(Calendar.DAY_OF_YEAR));
		assertEquals("Narodenie Pána", soon.getDescription());
		assertTrue(soon.isReligious());
		assertFalse(later.isReligious());
		// A second read gives the same count, so reading does not add or drop more rows.
		assertEquals(feasts.size(), provider.getAllFeasts(null, 0, 0).size());
	}

	private static List<String> names(List<? extends Place> places) {
		List<String> names = new ArrayList<String>();
		for (Place p : places)
			names.add(p.getName());
		return names;
	}

	@Test
	public void citySearchNeedsEveryWordAtWordStartsWithoutAccents() {
		CityProvider provider = CityProvider.getInstance(context);
		// Ids run 1 to 4 in array order, so Košice gets id 3, which the lookups below use.
		int id = 1;
		for (String name : new String[] { "Banská Bystrica", "Banská Štiavnica", "Košice", "Bystrička" })
			provider.addCity(new City(id++, name, new Location("test"), 0));

		// Both Banská names match; Bystrička does not, since each search word must match.
		assertEquals(2, provider.search(new String[] { "banska" }).size());
		assertEquals(names(provider.search(new String[] { "banska", "bystrica" })), Arrays.asList("Banská Bystrica"));
		assertTrue(provider.search(new String[] { "banska", "kosice" }).isEmpty());
		// A word must match at the start of a word, so the tail of Bystrica finds nothing.
		assertTrue(provider.search(new String[] { "ystrica" }).isEmpty());
		assertEquals(names(provider.search(new String[] { "kosice" })), Arrays.asList("Košice"));
		assertEquals(names(provider.search(new String[] { "stiavnica" })), Arrays.asList("Banská Štiavnica"));
		assertEquals("Košice", provider.getCityById(3).getName());
		assertNull(provider.getCityById(99));
		// a chosen city counts once more; one that the last update removed is no error
		provider.moreImportant(3).moreImportant(99);
		// Importance starts at 0, and one call on id 3 raises it to 1; the unknown id 99 changes
		// nothing.
		assertEquals(1, provider.getCityById(3).getImportance());
	}

	@Test
	public void churchSearchNeedsEveryWordAtWordStarts() throws Exception {
		// The church list comes from the stub server, so the test waits for the churches callback
		// before searching.
		TestSupport.serve(TestSupport.DATA);
		TestSupport.Codes codes = new TestSupport.Codes();
		ChurchProvider provider = ChurchProvider.getInstance(context);
		provider.updateChurches(codes);
		TestSupport.waitFor(() -> codes.got.containsKey("churches"));

		assertEquals(names(provider.search(new String[] { "katedrala", "martina" })), Arrays.asList("Katedrála sv. Martina"));
		// The two search words match two church names.
		assertEquals(2, provider.search(new String[] { "sv", "martina" }).size());
		assertTrue(provider.search(new String[] { "artina" }).isEmpty());
		assertEquals(names(provider.search(new String[] { "krstitela" })), Arrays.asList("Katedrála sv. Jána Krstiteľa"));
		assertEquals("Dóm sv. Alžbety", provider.getChurchById(5).getName());
		assertNull(provider.getChurchById(999));
	}

	/** A database file of an older version, as an earlier install left it, holding one row. */
	private void olderDatabase(String name, String create, String row) {
		File file = context.getDatabasePath(name);
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL(create);
		old.execSQL(row);
		old.setVersion(2);
		old.close();
	}

	@Test
	public void anUpgradeBringsTheBundledDatabases() {
		// The recursive query inserts 300 rows numbered 1 to 300, all dated three days ahead with
		// the same description, so any kept row would show up below.
		olderDatabase("feasts.db", "create table feasts(_id integer primary key autoincrement, date text not null, desc text not null, religious integer not null, was_updated integer)",
				"with recursive n(i) as (select 1 union all select i + 1 from n where i < 300) insert into feasts(date, desc, religious) select '"
						+ Feast.dateFormat.format(daysFromNow(3).getTime()) + "', 'Starý sviatok', 1 from n");
		olderDatabase("churches.db", "create table churches(_id integer primary key, name text, description text, lattitude real, longitude real, was_updated integer, fulltext text, city integer)",
				"insert into churches values(99, 'Starý kostol', '', 48, 17, 1, ' stary kostol', 1)");
		olderDatabase("cities.db", "create table cities(_id integer primary key, name text, lattitude real, longitude real, was_updated integer, fulltext text)",
				"insert into cities values(99, 'Staré mesto', 48, 17, 1, ' stare mesto')");

		// After the upgrade the bundled data is read: 20 churches and 10 cities, and the old row
		// 99 and the old feasts are gone.
		assertEquals(20, ChurchProvider.getInstance(context).getAllChurches(null, 0, 0).size());
		assertNull(ChurchProvider.getInstance(context).getChurchById(99));
		assertEquals(10, CityProvider.getInstance(context).getAllCities(null, 0, 0).size());
		for (Feast f : FeastProvider.getInstacne(context).getAllFeasts(null, 0, 0))
			assertFalse(f.getDescription().equals("Starý sviatok"));
	}
}
