package sk.garbedex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import sk.garbedex.data.ChurchProvider;
import sk.garbedex.data.CityProvider;
import sk.garbedex.data.DataUpdateCallback;
import sk.garbedex.data.FeastProvider;
import sk.garbedex.stubs.DataServer;

/**
 * What the tests share: the server stand-in with its data, waiting for the app's threads, and
 * closing the databases that the providers keep open between tests.
 */
public final class TestSupport {
	public static final File DATA = new File("stubs/data");

	public interface Edit {
		void apply(JSONObject data) throws Exception;
	}

	/** The codes that the data updates called back with, by table. */
	public static class Codes implements DataUpdateCallback {
		public final Map<String, Integer> got = new ConcurrentHashMap<String, Integer>();

		@Override
		public void feastsUpdated(int i) {
			got.put("feasts", i);
		}

		@Override
		public void citiesUpdated(int i) {
			got.put("cities", i);
		}

		@Override
		public void churchesUpdated(int i) {
			got.put("churches", i);
		}
	}

	public static void serve(File data) throws Exception {
		DataServer.start(data);
	}

	/** A copy of stubs/data in the folder, served from now on. */
	public static File serveCopy(File folder) throws Exception {
		for (File f : DATA.listFiles())
			Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
		serve(folder);
		return folder;
	}

	public static void edit(File folder, String name, Edit edit) throws Exception {
		File file = new File(folder, name);
		JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		edit.apply(data);
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the main looper until the condition holds, while the app's threads go on. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(15));
			if (condition.getAsBoolean())
				return;
			Thread.sleep(15);
		}
		fail("timed out");
	}

	public static void closeProviders(Context context) {
		FeastProvider.getInstacne(context).close();
		CityProvider.getInstance(context).close();
		ChurchProvider.getInstance(context).close();
	}
}
