/*
 * Keeps the church list in a local SQLite database, shared through a lazily created singleton
 * whose database object also serves as the lock for every read and write. updateChurches downloads
 * the full list on a background thread, marks every row stale and upserts each received church as
 * fresh. If every entry succeeded, it then deletes the rows left stale. Static flags coordinate
 * with callers: close is deferred while an update runs, and a running search makes the update loop
 * pause between rows. The read methods turn rows into Church objects or map marker options and
 * report progress within a range the caller gives.
 */
package sk.garbedex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.mg6.android.maps.extensions.MarkerOptions;

import sk.garbedex.C;
import sk.garbedex.ProgressCallback;
import sk.garbedex.R;

public class ChurchProvider {

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * These flags are static and are read and written by both the caller threads and the update
	 * thread.
	 */
	private static boolean pendingClose = false;
	private static boolean updateInProgress = false;
	private static boolean pendingRequest = false;
	/**
	 * cursorToChurch reads columns by position in this array: 0 id, 1 name, 2 alias, 3 latitude, 4
	 * longitude, 7 city and 8 importance. Reordering the array breaks that mapping.
	 */
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_NAME, MySQLiteHelper.COLUMN_DESC, MySQLiteHelper.COLUMN_LAT, MySQLiteHelper.COLUMN_LON, MySQLiteHelper.WAS_UPDATED, MySQLiteHelper.COLUMN_FULLTEXT, MySQLiteHelper.COLUMN_CITY, MySQLiteHelper.COLUMN_IMPORTANCE };

	private static ChurchProvider instance;

	private ChurchProvider(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * The context is used only on the first call, or the first call after close. Every call clears
	 * pendingClose, so a close deferred by a running update is cancelled when someone asks for the
	 * provider again.
	 */
	public static ChurchProvider getInstance(Context context) {
		if (instance == null) {
			instance = new ChurchProvider(context);
			instance.database = instance.dbHelper.getWritableDatabase();
		}
		ChurchProvider.pendingClose = false;
		return instance;
	}

	/**
	 * When no update runs, the helper is closed and the singleton dropped, so the next getInstance
	 * opens the database anew. Otherwise the update thread calls close again when it finishes.
	 */
	public void close() {
		synchronized (database) {
			if (!updateInProgress) {
				dbHelper.close();
				instance = null;
				pendingClose = false;
			} else {
				pendingClose = true;
			}
		}
	}

	/**
	 * Upserts by id. WAS_UPDATED=1 marks the row as received in the current update. Importance is
	 * left out of the values, so an update keeps the local count and an insert takes the column
	 * default of 0.
	 */
	private void addChurch(Church church) {
		boolean exists = false;
		synchronized (database) {
			Cursor cursor = database.query(MySQLiteHelper.TABLE_CHURCHES, new String[] { MySQLiteHelper.COLUMN_ID }, MySQLiteHelper.COLUMN_ID + " = " + church.getId(), null, null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				exists = true;
			}
			cursor.close();
		}

		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_ID, church.getId());
		values.put(MySQLiteHelper.COLUMN_NAME, church.getName());
		values.put(MySQLiteHelper.COLUMN_DESC, church.getUrlAlias());
		values.put(MySQLiteHelper.COLUMN_LAT, church.getLocation().getLatitude());
		values.put(MySQLiteHelper.COLUMN_LON, church.getLocation().getLongitude());
		values.put(MySQLiteHelper.COLUMN_FULLTEXT, church.getFulltext());
		values.put(MySQLiteHelper.COLUMN_CITY, church.getCity());
		values.put(MySQLiteHelper.WAS_UPDATED, 1);

		synchronized (database) {
			if (!exists) {
				database.insert(MySQLiteHelper.TABLE_CHURCHES, null, values);
			} else {
				database.update(MySQLiteHelper.TABLE_CHURCHES, values, MySQLiteHelper.COLUMN_ID + " = " + church.getId(), null);
			}
		}
	}

	/**
	 * Every term must occur in fulltext right after a space, and the terms are ANDed together. For
	 * example, ["sv", "mar"] becomes "% sv%" AND "% mar%". The copy leaves the caller's array
	 * unchanged, and an empty array returns an empty list without a query.
	 */
	public ArrayList<Church> search(String[] queryOrig) {
		// While this is set, the update loop sleeps one second after each row so that the search
		// can get the lock.
		pendingRequest = true;
		ArrayList<Church> churches = new ArrayList<Church>();
		final String[] query = Arrays.copyOf(queryOrig, queryOrig.length);
		synchronized (database) {
			if (query.length > 0) {
				String where = "";
				where += MySQLiteHelper.COLUMN_FULLTEXT + " LIKE " + "?";
				query[0] = "% " + query[0] + "%";

				for (int i = 1; i < query.length; ++i) {
					where += " AND ";
					where += MySQLiteHelper.COLUMN_FULLTEXT + " LIKE " + "?";
					query[i] = "% " + query[i] + "%";
				}

				Cursor cursor = database.query(MySQLiteHelper.TABLE_CHURCHES, allColumns, where, query, null, null, null);

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Church c = cursorToChurch(cursor);
					churches.add(c);
					cursor.moveToNext();
				}
				cursor.close();
			}
		}

		pendingRequest = false;
		return churches;
	}

	/**
	 * Returns at once and does the work on a new thread, and the callback also runs on that
	 * thread. The callback receives 0 on success, 1 when any entry failed (stale rows are then
	 * kept), and 2 when the download or parsing failed. A response without "churches" ends with no
	 * callback at all.
	 */
	public void updateChurches(final DataUpdateCallback callback) {
		updateInProgress = true;
		Crashlytics.setString("churchUpdate", "progress");
		new Thread(new Runnable() {
			@Override
			public void run() {
				int errorCode = 0;
				try {

					URL mURL = new URL("https://api.churchdata.example/abcdefgh/churches/locate/48.5833300/19.1333300/1000");
					Log.d("NOTICE", "Updating Church data: " + mURL.toString());

					BufferedReader in = new BufferedReader(new InputStreamReader(mURL.openStream()));
					String inputLine;
					StringBuilder string = new StringBuilder();
					try {
						while ((inputLine = in.readLine()) != null) {
							string.append(inputLine);
						}
					} finally {
						in.close();
					}

					JSONObject json = new JSONObject(string.toString());

					if (!json.has("churches")) {
						return;
					}

					JSONArray jChurch = json.getJSONArray("churches");
					int progress = 0;
					synchronized (database) {
						// Marking every row stale first lets the loop re-mark only the churches
						// received, so the leftovers can be found afterwards.
						database.execSQL("UPDATE " + MySQLiteHelper.TABLE_CHURCHES + " SET " + MySQLiteHelper.WAS_UPDATED + "=0;");
					}
					for (int i = 0; i < jChurch.length(); ++i) {
						try {
							++progress;
							// Logs a percentage every 100 entries, e.g. at entry 200 of 800 it
							// logs 25.
							if (progress % 100 == 0) {
								Log.d("NOTICE", "Update Progress:" + ((progress * 100) / jChurch.length()));
							}

							JSONObject jDay = jChurch.getJSONObject(i);
							Church church = new Church(jDay);
							addChurch(church);
							
							if (pendingRequest) {
								Thread.sleep(1000);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							Crashlytics.logException(e);
							errorCode = 1;
						}
					}
					// Deleting only after a clean run means a partial failure never removes
					// churches that were not received this time.
					if (errorCode == 0) {
						synchronized (database) {
							database.delete(MySQLiteHelper.TABLE_CHURCHES, MySQLiteHelper.WAS_UPDATED + "=0 ", null);
						}
					}
					if (callback != null) {
						callback.churchesUpdated(errorCode);
					}
					Log.d("NOTICE", "Church update ended: " + errorCode);
				
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
					if (callback != null) {
						callback.churchesUpdated(2);
					}
				} catch (IOException e) {
					Crashlytics.logException(e);
					e.printStackTrace();
					if (callback != null) {
						callback.churchesUpdated(2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
					if (callback != null) {
						callback.churchesUpdated(2);
					}
				} finally {
					// Runs on every exit path, and under the lock that close() takes, so a deferred
					// close is never lost.
					synchronized (database) {
						updateInProgress = false;
						if (pendingClose) {
							close();
						}
					}
					Crashlytics.setString("churchUpdate", "complete");
				}
			}
		}).start();
	}

	/**
	 * Rows come keyed by id. The counter is mapped into the caller's progress range as start +
	 * counter*dur/total.
	 */
	public SparseArray<Church> getAllChurches(ProgressCallback callback, int start, int dur) {
		SparseArray<Church> churches = new SparseArray<Church>();
		synchronized (database) {
			Cursor cursor = database.query(MySQLiteHelper.TABLE_CHURCHES, allColumns, null, null, null, null, MySQLiteHelper.COLUMN_ID);

			cursor.moveToFirst();
			int counter = 0;
			int total = cursor.getCount();
			// cc caps progress calls at about 100, and the +1 keeps cc at least 1 when total is
			// under 100, avoiding a modulo by zero. For example, total 250 gives cc 3, so every
			// third row reports.
			int cc = (total / 100) + 1;
			while (!cursor.isAfterLast()) {
				++counter;
				if (counter % cc == 0 && callback != null) {
					callback.onProgressExternal((int)(start + ((double)counter * dur / total)));
				}
				Church c = cursorToChurch(cursor);
				churches.append(c.getId(), c);
				cursor.moveToNext();
			}
			Log.d("NOTICE", "Churches currently in db: " + total);
			cursor.close();
			return churches;
		}
	}

	/**
	 * Uses the same progress scheme as getAllChurches. Each marker carries the name as its title
	 * and the church id as snippet text. The icon is set only when debugLevel is below 100 and is
	 * null otherwise.
	 */
	public List<MarkerOptions> getMarkers(ProgressCallback callback, int start, int dur) {
		List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
		synchronized (database) {
			Cursor cursor = database.query(MySQLiteHelper.TABLE_CHURCHES, new String[] { MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_NAME, MySQLiteHelper.COLUMN_LAT, MySQLiteHelper.COLUMN_LON }, null, null, null, null, MySQLiteHelper.COLUMN_ID);

			cursor.moveToFirst();
			int counter = 0;
			int total = cursor.getCount();
			int cc = (total / 100) + 1;
			BitmapDescriptor icon = null;
			if (C.debugLevel < 100)
				icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_icon);
			while (!cursor.isAfterLast()) {
				++counter;
				if (counter % cc == 0 && callback != null) {
					callback.onProgressExternal((int)(start + ((double)counter * dur / total)));
				}
				MarkerOptions m = new MarkerOptions().title(cursor.getString(1)).snippet(String.valueOf(cursor.getInt(0))).infoWindowAnchor(4.1f, 3.5f).icon(icon).position(new LatLng(cursor.getDouble(2), cursor.getDouble(3)));
				markers.add(m);
				cursor.moveToNext();
			}
			Log.d("NOTICE", "Markers currently in db: " + total);
			cursor.close();
			return markers;
		}
	}

	/**
	 * Returns null when the database field is null or no row has this id.
	 */
	public Church getChurchById(int id) {
		Church church = null;
		if (database == null) {
			return church;
		}

		synchronized (database) {
			Cursor cursor = database.query(MySQLiteHelper.TABLE_CHURCHES, allColumns, MySQLiteHelper.COLUMN_ID + " = " + id, null, null, null, null);
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				cursor.close();
				return null;
			}
			church = cursorToChurch(cursor);
			cursor.close();
		}

		return church;
	}

	/**
	 * Returns this so that calls can be chained. The id is an int concatenated into the statement.
	 */
	public ChurchProvider moreImportant(int churchId) {
		synchronized (database) {
			database.execSQL("UPDATE " + MySQLiteHelper.TABLE_CHURCHES + " SET " + MySQLiteHelper.COLUMN_IMPORTANCE + " = " + MySQLiteHelper.COLUMN_IMPORTANCE + " + 1 WHERE " + MySQLiteHelper.COLUMN_ID + " = " + churchId);
			return this;
		}
	}

	private Church cursorToChurch(Cursor cursor) {
		Location location = new Location("SQLite provider");
		location.setLatitude(cursor.getDouble(3));
		location.setLongitude(cursor.getDouble(4));
		Church church = new Church(cursor.getInt(0), cursor.getString(1), location, cursor.getInt(8), cursor.getString(2), cursor.getInt(7));
		return church;
	}

	/**
	 * The constructor may seed the database file from a bundled asset. Opening the database later
	 * goes through onCreate or onUpgrade as usual.
	 */
	private class MySQLiteHelper extends SQLiteOpenHelper {
		public static final String TABLE_CHURCHES = "churches";
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_DESC = "description";
		public static final String COLUMN_LAT = "lattitude";
		public static final String COLUMN_LON = "longitude";
		public static final String COLUMN_CITY = "city";
		public static final String WAS_UPDATED = "was_updated";
		public static final String COLUMN_FULLTEXT = "fulltext";
		public static final String COLUMN_IMPORTANCE = "importance";
		private static final String DATABASE_NAME = "churches.db";
		/**
		 * Raising this number makes checkDatabase delete an older file and makes onUpgrade run for
		 * an open one.
		 */
		private static final int DATABASE_VERSION = 9;
		/**
		 * NOCASE on fulltext makes the LIKE comparisons in search case-insensitive for ASCII
		 * letters.
		 */
		private final String DATABASE_CREATE = "create table churches(_id integer primary key autoincrement, name text not null, description text not null, lattitude real not null, longitude real not null, was_updated integer, fulltext text COLLATE NOCASE, city integer, importance integer DEFAULT 0);";
		private Context mContext;
		private String DB_PATH;

		public MySQLiteHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.mContext = context;
			// The path is built from the parent of the files directory, the app's data directory,
			// with "/databases/" appended.
			if (mContext == null || mContext.getFilesDir() == null || mContext.getFilesDir().getParentFile() == null) {
				throw new RuntimeException("Database Folder is unreachable");
			}
			DB_PATH = mContext.getFilesDir().getParentFile().getPath() + "/databases/";
			// The asset is seeded only when debugLevel is below 100. Otherwise the database starts
			// empty through onCreate.
			if (C.debugLevel < 100) {
				try {
					createDatabase();
				} catch (IOException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			// This also runs for the empty file that createDatabase opens before the asset copy
			// overwrites it.
			database.execSQL(DATABASE_CREATE);
			database.execSQL("CREATE INDEX churches_index ON churches(fulltext);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("NOTICE", "Upgrading church database...");
			db.execSQL("CREATE INDEX IF NOT EXISTS churches_index ON churches(fulltext);");
			try {
				// This branch brings the bundled asset: checkDatabase has already deleted an older
				// file, so the asset was copied in before the database was opened, and this copy
				// runs only when the asset itself is older. Otherwise, or if copying fails, the
				// table is dropped and recreated empty.
				if (C.debugLevel < 10) {
					
					copyDatabase();
				} else {
					Log.w(MySQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

					db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHURCHES);
					onCreate(db);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Crashlytics.logException(e);
				Log.w(MySQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

				db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHURCHES);
				onCreate(db);
			}
		}

		public void createDatabase() throws IOException {

			boolean dbExist = checkDatabase();

			if (!dbExist) {
				// By calling this method an empty database will be created
				// into the default system path
				// of your application so we are gonna be able to overwrite
				// that database with our database.

				Log.d("NOTICE", "New Db file: " + DB_PATH + DATABASE_NAME);

				// This creates the file and runs onCreate, so the path exists before the asset
				// copy overwrites it. If the copy fails, the empty schema remains. It is closed
				// again, so that no open connection has the file that the copy replaces.
				this.getReadableDatabase();
				this.close();

				try {
					copyDatabase();
				} catch (IOException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
		}

		/**
		 * Returns whether a database file exists after any outdated file has been deleted.
		 */
		private boolean checkDatabase() {
			File DBfile = new File(DB_PATH + DATABASE_NAME);
			// Where an upgrade brings the asset, an older version is deleted before anything opens
			// it, so that the asset is copied in as on the first start and not written under the
			// open database in onUpgrade.
			if (DBfile.exists() && C.debugLevel < 10) {
				// The file is opened read-only only to read its stored version number.
				SQLiteDatabase old = SQLiteDatabase.openDatabase(DBfile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				int version = old.getVersion();
				old.close();
				if (version < DATABASE_VERSION)
					SQLiteDatabase.deleteDatabase(DBfile);
			}
			if (DBfile.exists()) {
				return true;
			}
			return false;
		}

		/**
		 * Overwrites the database file with the bundled asset in 1 KB chunks, and both streams are
		 * closed even when the copy fails.
		 */
		private void copyDatabase() throws IOException {
			// Open your local db as the input stream
			InputStream myInput = mContext.getAssets().open(DATABASE_NAME);
			// Path to the just created empty db
			String outFileName = DB_PATH + DATABASE_NAME;
			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);
			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			try {
				// read returns -1 at the end of the stream, which ends the loop.
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
			} finally {
				// Close the streams
				myOutput.close();
				myInput.close();
			}
		}
	}
}
