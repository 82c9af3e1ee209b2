/*
 * Runs the feast, city and church updates against a stub server fed from a per-test copy of
 * stubs/data, then edits the copy to check how rows the server dropped are deleted and which
 * callback codes come back. Each update reports through a shared Codes map, and the tests wait on
 * its keys before checking the tables. The last two tests run the banner task UpdateAds: one with
 * the stub data, one against a local socket that breaks off an image download.
 */
package sk.garbedex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.garbedex.TestSupport;
import sk.garbedex.UpdateAds;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	/**
	 * Each test gets a fresh folder for its copy of the served data, so its edits never touch
	 * stubs/data.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private TestSupport.Codes codes = new TestSupport.Codes();

	@After
	public void close() {
		TestSupport.closeProviders(context);
	}

	/**
	 * A new Codes object is made for each round, so callbacks from an earlier round cannot satisfy
	 * the wait for all three tables.
	 */
	private void updateAll() throws InterruptedException {
		codes = new TestSupport.Codes();
		FeastProvider.getInstacne(context).updateFeasts(codes);
		CityProvider.getInstance(context).updateCities(codes);
		ChurchProvider.getInstance(context).updateChurches(codes);
		TestSupport.waitFor(() -> codes.got.size() == 3);
	}

	/**
	 * Removes the entry at index 0 count times, so the first count entries go.
	 */
	private static void removeFirst(JSONArray array, int count) {
		for (int i = 0; i < count; i++)
			array.remove(0);
	}

	private boolean hasFeast(String description) {
		for (Feast f : FeastProvider.getInstacne(context).getAllFeasts(null, 0, 0))
			if (f.getDescription().equals(description))
				return true;
		return false;
	}

	@Test
	public void updatesFillTablesAndDeleteRowsTheServerDropped() throws Exception {
		File data = TestSupport.serveCopy(folder.getRoot());
		updateAll();
		// Code 0 is what each table reports after a good update.
		assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(codes.got.get("feasts"), codes.got.get("cities"), codes.got.get("churches")));
		assertEquals("Košice", CityProvider.getInstance(context).getCityById(2).getName());
		assertEquals(20, ChurchProvider.getInstance(context).getAllChurches(null, 0, 0).size());
		assertTrue(hasFeast("Narodenie Pána"));
		// the feasts come dated this year and the next
		List<Feast> feasts = FeastProvider.getInstacne(context).getAllFeasts(null, 0, 0);
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 1, feasts.get(feasts.size() - 1).getDate().get(Calendar.YEAR));

		// The first two cities, the first church and every feast are dropped from the served
		// answers; the next round must delete the matching rows.
		TestSupport.edit(data, "cities.json", d -> removeFirst(d.getJSONArray("cities"), 2));
		TestSupport.edit(data, "churches.json", d -> removeFirst(d.getJSONArray("churches"), 1));
		TestSupport.edit(data, "feasts.json", d -> d.put("feasts", new JSONArray()));
		updateAll();
		assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(codes.got.get("feasts"), codes.got.get("cities"), codes.got.get("churches")));
		// City 2 was one of the two removed entries and goes; city 3 is still listed and stays.
		assertNull(CityProvider.getInstance(context).getCityById(2));
		assertNotNull(CityProvider.getInstance(context).getCityById(3));
		assertNull(ChurchProvider.getInstance(context).getChurchById(1));
		assertFalse(hasFeast("Narodenie Pána"));
	}

	@Test
	public void anEntryTheAppCannotReadGivesOneAndDeletesNothing() throws Exception {
		File data = TestSupport.serveCopy(folder.getRoot());
		updateAll();
		// Each list gets one entry the app cannot read and loses another; code 1 must come back
		// and the lost entry must stay in its table.
		TestSupport.edit(data, "cities.json", d -> {
			d.getJSONArray("cities").getJSONObject(0).remove("lat");
			d.getJSONArray("cities").remove(1);
		});
		TestSupport.edit(data, "churches.json", d -> {
			d.getJSONArray("churches").getJSONObject(0).remove("city");
			d.getJSONArray("churches").remove(1);
		});
		TestSupport.edit(data, "feasts.json", d -> {
			// This date has no year, so the app cannot read the entry.
			d.getJSONArray("feasts").getJSONObject(0).put("date", "25.12.");
			d.getJSONArray("feasts").remove(1);
		});
		updateAll();
		assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(codes.got.get("feasts"), codes.got.get("cities"), codes.got.get("churches")));
		// City 2, church 2 and Zjavenie Pána belong to the removed entries, yet they remain
		// because the answer had an unreadable entry.
		assertNotNull(CityProvider.getInstance(context).getCityById(2));
		assertNotNull(ChurchProvider.getInstance(context).getChurchById(2));
		assertTrue(hasFeast("Zjavenie Pána"));
	}

	@Test
	public void anAnswerWithoutItsListOrAFailingPathGivesTwo() throws Exception {
		File data = TestSupport.serveCopy(folder.getRoot());
		// Cities and churches come back under other keys and feasts.json is missing, so only two
		// callbacks are awaited.
		TestSupport.edit(data, "cities.json", d -> d.put("towns", d.remove("cities")));
		assertTrue(new File(data, "feasts.json").delete());
		TestSupport.edit(data, "churches.json", d -> d.put("places", d.remove("churches")));
		codes = new TestSupport.Codes();
		FeastProvider.getInstacne(context).updateFeasts(codes);
		CityProvider.getInstance(context).updateCities(codes);
		ChurchProvider.getInstance(context).updateChurches(codes);
		TestSupport.waitFor(() -> codes.got.size() == 2);
		assertEquals(Arrays.asList(2, 2), Arrays.asList(codes.got.get("feasts"), codes.got.get("cities")));
		// churches: an answer without the list ends the update without a call back
		Thread.sleep(500);
		assertNull(codes.got.get("churches"));

		// With the file gone, the churches path fails, and this does give code 2.
		assertTrue(new File(data, "churches.json").delete());
		ChurchProvider.getInstance(context).updateChurches(codes);
		TestSupport.waitFor(() -> codes.got.containsKey("churches"));
		assertEquals(2, (int) codes.got.get("churches"));
	}

	@Test
	public void bannerIsDownloadedShownAndOneNoLongerListedIsDeleted() throws Exception {
		TestSupport.serve(TestSupport.DATA);
		Activity context = Robolectric.setupActivity(Activity.class);
		// A banner file the served list does not name; the task must delete it.
		context.openFileOutput("banner_old.png", 0).close();
		ImageView advert = new ImageView(context);
		advert.setVisibility(View.GONE);
		new UpdateAds(context, advert).execute();
		// The task makes the view visible once it has a banner to show.
		TestSupport.waitFor(() -> advert.getVisibility() == View.VISIBLE);

		assertNotNull(advert.getDrawable());
		List<String> files = Arrays.asList(context.fileList());
		assertFalse(files.contains("banner_old.png"));
		// Either listed banner may be the one downloaded and shown.
		assertTrue(files.contains("banner_a.png") || files.contains("banner_b.png"));
		// A click on the banner starts an activity for its link.
		advert.performClick();
		assertTrue(shadowOf(context).getNextStartedActivity().getDataString().startsWith("http://www.church-finder.example/"));
	}

	@Test
	public void aBannerCutOffMidDownloadLeavesNoPartOfItBehind() throws Exception {
		// an image server that promises a kilobyte, sends ten bytes and hangs up
		ServerSocket cut = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (Socket s = cut.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads the request up to the blank line that ends its headers.
					while (!request.readLine().isEmpty())
						;
					// The chunk size 400 is hex for 1024 bytes; closing the socket after 10 of
					// them ends the download early.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n0123456789".getBytes());
				} catch (IOException e) {
					return;
				}
			}
		}).start();
		File data = TestSupport.serveCopy(folder.getRoot());
		// One banner remains, and its image now points at the cutting server's port.
		TestSupport.edit(data, "banners.json", d -> {
			d.getJSONArray("banners").remove(1);
			d.getJSONArray("banners").getJSONObject(0).put("image", "http://api.massfinder.example:" + cut.getLocalPort() + "/cut.png");
		});

		Activity context = Robolectric.setupActivity(Activity.class);
		ImageView advert = new ImageView(context);
		advert.setVisibility(View.GONE);
		UpdateAds task = new UpdateAds(context, advert);
		task.execute();
		// The wait is for the task to finish, since the view never becomes visible here.
		TestSupport.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		cut.close();
		// a part left there would be shown from now on, and never downloaded again
		assertFalse(Arrays.asList(context.fileList()).contains("banner_cut.png"));
		// With no whole image, the banner view stays hidden.
		assertEquals(View.GONE, advert.getVisibility());
	}
}
