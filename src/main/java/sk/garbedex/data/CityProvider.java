/*
 * Keeps a local SQLite table of cities behind one shared instance: getInstance opens it, the query
 * methods read rows into City objects while holding the database object's monitor, and close
 * releases it. updateCities downloads a JSON list on a background thread, marks every row stale,
 * writes each city back as fresh through addCity, and removes stale rows only when no city failed.
 * Static flags link the two sides: a close requested during an update is deferred until the update
 * thread ends, and a running search makes that thread pause between cities. The helper can seed
 * the table from a bundled database asset.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.garbedex.C;
import sk.garbedex.ProgressCallback;

public class CityProvider {

	private static CityProvider instance;
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * Set when close is called during an update; the update thread's finally block then does the
	 * close, and getInstance clears it again.
	 */
	private static boolean pendingClose = false;
	/**
	 * True from the call of updateCities until its thread finishes; while it is set, close only
	 * defers.
	 */
	private static boolean updateInProgress = false;
	/**
	 * Set while search runs, so the update thread sleeps one second after each city and leaves the
	 * lock free.
	 */
	private static boolean pendingRequest = false;

	/**
	 * This order fixes the indices cursorToCity reads: 0 id, 1 name, 2 latitude, 3 longitude, 6
	 * importance.
	 */
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID,
			MySQLiteHelper.COLUMN_NAME, 
			MySQLiteHelper.COLUMN_LAT,
			MySQLiteHelper.COLUMN_LON, 
			MySQLiteHelper.WAS_UPDATED, 
			MySQLiteHelper.COLUMN_FULLTEXT,
			MySQLiteHelper.COLUMN_IMPORTANCE};
	
	private CityProvider(Context c){
		dbHelper = new MySQLiteHelper(c);
	}
	
	/**
	 * Creates the instance and opens a writable database only on the first call or after a close.
	 * Every call clears pendingClose, so a close deferred by a running update is dropped once the
	 * provider is asked for again.
	 */
	public static CityProvider getInstance(Context c){
		if(instance==null){
			instance = new CityProvider(c);
			instance.database = instance.dbHelper.getWritableDatabase();
		}
		pendingClose=false;
		return instance;
	}
	
	public void close(){
		synchronized (database) {
			Log.d("NOTICE", "Closing cities: " +updateInProgress);
			// While an update runs the database stays open, and the update thread calls close
			// again when it ends.
			if(!updateInProgress){
				dbHelper.close();
				instance = null;
				pendingClose = false;
			}else pendingClose = true;
		}
	}
	
	/**
	 * Looks the city up by id, then inserts or updates it in a second locked block. The row is
	 * marked as updated, which keeps it out of the sweep at the end of updateCities. Importance is
	 * not written, so an update keeps the counted value and a new row gets the column default 0.
	 */
	public void addCity(City city){
		boolean exists = false;
		synchronized (database) {
			Cursor cursor =database.query(MySQLiteHelper.TABLE_CITIES, new String[]{MySQLiteHelper.COLUMN_ID}, 
					MySQLiteHelper.COLUMN_ID+" = "+city.getId(), null, null, null, null);
			cursor.moveToFirst();
			if(!cursor.isAfterLast()){
				exists = true;
			}
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_ID, city.getId());
		values.put(MySQLiteHelper.COLUMN_NAME, city.getName());
		values.put(MySQLiteHelper.COLUMN_LAT, city.getLocation().getLatitude());
		values.put(MySQLiteHelper.COLUMN_LON, city.getLocation().getLongitude());
		values.put(MySQLiteHelper.COLUMN_FULLTEXT, city.getFulltext());
		values.put(MySQLiteHelper.WAS_UPDATED, 1);
		synchronized (database) {
			if(!exists)
				database.insert(MySQLiteHelper.TABLE_CITIES, null, values);
			else	
				database.update(MySQLiteHelper.TABLE_CITIES, values, MySQLiteHelper.COLUMN_ID+" = "+city.getId(), null);
		}
	}
	
	/**
	 * Returns the cities whose fulltext contains every given term, each preceded by a space. For
	 * the terms {"ab", "cd"} the filter becomes fulltext LIKE '% ab%' AND fulltext LIKE '% cd%'.
	 * The array is copied so the caller's terms are not rewritten. An empty array gives an empty
	 * list without running a query.
	 */
	public ArrayList<City> search(String[] queryOrig){
		pendingRequest = true;
		ArrayList<City> results = new ArrayList<City>();
		String[] query = Arrays.copyOf(queryOrig, queryOrig.length);
		synchronized (database) {
			if(query.length>0){
				String params = "";
				params += MySQLiteHelper.COLUMN_FULLTEXT+" LIKE ?";
				query[0] = "% "+query[0]+"%";
				for(int i = 1; i < query.length; i++){
					params += " AND ";
					params += MySQLiteHelper.COLUMN_FULLTEXT+" LIKE ?";
					query[i] = "% "+query[i]+"%";
				}
				Cursor cursor =  database.query(MySQLiteHelper.TABLE_CITIES, allColumns, params, query, null, null, null);
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					results.add(cursorToCity(cursor));
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		pendingRequest = false;
		return results;
	}
	
	/**
	 * Starts the download on a new thread and returns at once. callback.citiesUpdated gets 0 when
	 * every city was stored, 1 when some entries failed, and 2 when the download, the JSON or a
	 * missing "cities" key stopped the update. The callback runs on the background thread.
	 */
	public void updateCities(final DataUpdateCallback callback){
		// Set before the thread starts, so a close called right after this returns is already
		// deferred.
		updateInProgress = true;
		Crashlytics.setString("cityUpdate", "progress");
		
		new Thread(new Runnable() {				
			@Override
			public void run() {
						
				try {
					URL mURL = new URL("http://api.parish-data.example/abcdefgh/cities");
					Log.d("NOTICE", "Updating City data: " + mURL.toString());
					BufferedReader in = new BufferedReader(new InputStreamReader(mURL.openStream()));
					StringBuilder sb = new StringBuilder();
					String str;
					try {
						while ((str = in.readLine()) != null) {
							sb.append(str);
						}
					} finally {
						in.close();
					}
					JSONObject tmp = new JSONObject(sb.toString());
					
					// Without the key nothing is changed and the status is 2; the finally block
					// still runs and clears the update flag.
					if(!tmp.has("cities")) {
						if(callback !=null) callback.citiesUpdated(2);
						return;
					}
					JSONArray array = tmp.getJSONArray("cities");
					boolean error = false;
					synchronized (database) {
						// Marks all rows stale; addCity sets the flag back to 1 for each city in
						// the download.
						database.execSQL("UPDATE " +MySQLiteHelper.TABLE_CITIES + " SET "+MySQLiteHelper.WAS_UPDATED+"=0;");
					}
					for(int i = 0; i < array.length(); i++) {
						try {
							JSONObject o = array.getJSONObject(i);
							addCity(new City(o));
							// Pause so that a waiting search can take the database lock between
							// two cities.
							if(pendingRequest)
								Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
							if(C.debugLevel < 100) Crashlytics.logException(e);
							error = true;
						}
					}
					// Stale rows, meaning cities missing from the download, are removed only after
					// an error-free pass. With any error they stay, so a partial download never
					// deletes rows.
					if(!error){
						synchronized (database) {
							database.delete(MySQLiteHelper.TABLE_CITIES, MySQLiteHelper.WAS_UPDATED+"=0 ", null);
						}
					}
					if(callback !=null) callback.citiesUpdated(error?1:0);
					Log.d("NOTICE", "City update ended: "+(error?1:0));
				}catch(MalformedURLException muex){
					muex.printStackTrace();
					if(callback !=null) callback.citiesUpdated(2);
					return;
				}catch(IOException ioex){
					ioex.printStackTrace();
					if(callback !=null) callback.citiesUpdated(2);
					return;
				}catch(JSONException ex){
					ex.printStackTrace();
					Crashlytics.logException(ex);
					if(callback !=null) callback.citiesUpdated(2);
					return;
				}finally{
					Crashlytics.setString("cityUpdate", "complete");
					// Under the lock that close() takes, so a close deferred meanwhile is not lost
					synchronized (database) {
						updateInProgress = false;
						if(pendingClose) close();
					}
				}
			}
		}).start();
	}
	
	
	/**
	 * Fetches the cities with the given ids in one IN query and keys them by id. Ids not in the
	 * table are simply absent, and null or empty input returns an empty array without a query.
	 * SELECT * works with cursorToCity because the table's column order matches allColumns.
	 */
	public SparseArray<City> getAll(Integer[] ids){
		SparseArray<City> results = new SparseArray<City>();
		if(ids==null||ids.length == 0 )
			return results;
		StringBuilder query = new StringBuilder("SELECT * FROM ");
		query.append(MySQLiteHelper.TABLE_CITIES);
		query.append(" WHERE ").append(MySQLiteHelper.COLUMN_ID);
		query.append(" IN (");
		query.append(ids[0]);
		for(int i = 1; i < ids.length; i++){
			query.append(",").append(ids[i]);
		}
		query.append(" );");
		synchronized (database) {
		
			Cursor cursor = database.rawQuery(query.toString(), null);
			
			City city;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				city = cursorToCity(cursor);
				results.put(city.getId(), city);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return results;
	}
	
	/**
	 * Reads every city ordered by id and reports progress fewer than a hundred times. With 250
	 * rows coef is 3, so every third row calls back; at row 150, with startProgress 10 and
	 * progressDiff 40, the value is 10 + 150*40/250 = 34. An empty table skips the loop, so count
	 * is never used as a zero divisor.
	 */
	public SparseArray<City> getAllCities(ProgressCallback callback, int startProgress, int progressDiff){
		SparseArray<City> results = new SparseArray<City>();
	    synchronized (database) {
	    	Cursor cursor = database.query(MySQLiteHelper.TABLE_CITIES,
	    			allColumns, null, null, null, null, MySQLiteHelper.COLUMN_ID);
	    	
	    	City city;
	    	cursor.moveToFirst();
	    	int counter = 0;
	    	int count = cursor.getCount();
	    	int coef = count/100+1;
	    	while (!cursor.isAfterLast()) {
	    		counter++;
	      		if(counter%coef ==0 && callback!=null)
	      			callback.onProgressExternal((int)(startProgress + (double)counter*progressDiff/count));
	      		city = cursorToCity(cursor);
	      		results.append(city.getId(), city);
	      		cursor.moveToNext();
	      		
	    	}
	    	Log.d("NOTICE", "Cities currently in db: " +count);
	    	cursor.close();
	    }
	    return results;
	}
	
	/**
	 * Returns null when no row has this id.
	 */
	public City getCityById(int id){
		City city =null;
		synchronized (database) {
			Cursor cursor = database.query(MySQLiteHelper.TABLE_CITIES, allColumns, 
					MySQLiteHelper.COLUMN_ID+" = "+id, null, null, null, null);
			cursor.moveToFirst();
			if(cursor.isAfterLast()){
				cursor.close();
				return null;
			}
			city = cursorToCity(cursor);
			cursor.close();
		}
		return city;
	}
	
	/**
	 * Adds one to the city's importance and returns this so calls can be chained; the re-read only
	 * feeds the log. The nested getCityById takes the same monitor again, which Java allows for
	 * the thread that already holds it.
	 */
	public CityProvider moreImportant(int city){
		synchronized (database) {
			Log.d("NOTICE", "Query: UPDATE "+MySQLiteHelper.TABLE_CITIES + " SET "+MySQLiteHelper.COLUMN_IMPORTANCE+" = "+MySQLiteHelper.COLUMN_IMPORTANCE+" + 1 WHERE "+MySQLiteHelper.COLUMN_ID+" = "+city);
			database.execSQL("UPDATE "+MySQLiteHelper.TABLE_CITIES + " SET "+MySQLiteHelper.COLUMN_IMPORTANCE+" = "+MySQLiteHelper.COLUMN_IMPORTANCE+" +1 WHERE "+MySQLiteHelper.COLUMN_ID+" = "+city);
			// The city may be gone, e.g. removed by the last update
			City updated = getCityById(city);
			Log.d("NOTICE", "New importance: "+(updated == null ? null : updated.getImportance()));
			return this;
		}
	}
	
	/**
	 * The Location's provider string is the city name. Fulltext and the updated flag are not read
	 * back.
	 */
	private City cursorToCity(Cursor cursor) {
		Location loc = new Location(cursor.getString(1));
		loc.setLatitude(cursor.getDouble(2));
		loc.setLongitude(cursor.getDouble(3));
		return new City(cursor.getInt(0), cursor.getString(1), loc, cursor.getInt(6));
	}
	
	private class MySQLiteHelper extends SQLiteOpenHelper {

			private Context mContext;
			
			/**
			 * The app's databases directory, built from the parent of the files directory;
			 * copyDatabase writes the asset there.
			 */
			private String DB_PATH ;
			public static final String TABLE_CITIES = "cities";
			public static final String COLUMN_ID = "_id";
			public static final String COLUMN_NAME = "name";
			public static final String COLUMN_LAT = "lattitude";
			public static final String COLUMN_LON = "longitude";
			public static final String COLUMN_FULLTEXT = "fulltext";
			public static final String COLUMN_IMPORTANCE = "importance";
			public static final String WAS_UPDATED = "was_updated";
			
			private static final String DATABASE_NAME = "cities.db";
			private static final int DATABASE_VERSION = 8;


			// Database creation sql statement
			private final String DATABASE_CREATE = 
					"create table " + TABLE_CITIES + "(" 
					+ COLUMN_ID + " integer primary key autoincrement, " 
					+ COLUMN_NAME + " text not null, " 
					+ COLUMN_LAT + " real not null, " 
					+ COLUMN_LON + " real not null, "
					+ WAS_UPDATED + " integer, "
					+ COLUMN_FULLTEXT + " text COLLATE NOCASE, "
					+ COLUMN_IMPORTANCE + " integer DEFAULT 0"+");";

			/**
			 * Throws when no data directory can be found. Below debug level 100 it makes sure a
			 * database file exists, copying the bundled asset on first start. A failed copy is
			 * only logged.
			 */
			public MySQLiteHelper(Context context) {
				super(context, DATABASE_NAME, null, DATABASE_VERSION);
				this.mContext = context.getApplicationContext();
				if(mContext==null||mContext.getFilesDir()==null||mContext.getFilesDir().getParentFile()==null)
					throw new RuntimeException("Database Folder is unreachable");
				DB_PATH =mContext.getFilesDir().getParentFile().getPath()+"/databases/";
				if(C.debugLevel<100)
					try {
						this.createDatabase();
					} catch (IOException e) {
						e.printStackTrace();
						Crashlytics.logException(e);
					}
			}

			/**
			 * Builds the empty table and an index on fulltext, the column that search filters with
			 * LIKE.
			 */
			@Override
			public void onCreate(SQLiteDatabase database) {
				database.execSQL(DATABASE_CREATE);
				database.execSQL("CREATE INDEX churches_index ON "+TABLE_CITIES +"("+COLUMN_FULLTEXT+");");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				Log.d("NOTICE", "Upgrading church database...");
				db.execSQL("CREATE INDEX IF NOT EXISTS churches_index ON "+TABLE_CITIES +"("+COLUMN_FULLTEXT+");");
				try{
					// Below debug level 10 the upgrade brings the bundled asset: checkDatabase has
					// already deleted an older file, so the asset was copied in before the database
					// was opened, and this copy runs only when the asset itself is older. Otherwise,
					// and whenever that copy fails, the table is dropped and recreated empty.
					if(C.debugLevel<10)
						copyDatabase();
					else{
						Log.w(MySQLiteHelper.class.getName(),
								"Upgrading database from version " + oldVersion + " to "
										+ newVersion + ", which will destroy all old data");
						db.execSQL("DROP TABLE IF EXISTS " + TABLE_CITIES);
						onCreate(db);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
					Log.w(MySQLiteHelper.class.getName(),
							"Upgrading database from version " + oldVersion + " to "
									+ newVersion + ", which will destroy all old data");
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_CITIES);
					onCreate(db);
				}
				
			}
			
			/**
			 * When no file exists, opening and closing the helper first creates the empty database
			 * file, which copyDatabase then overwrites with the asset.
			 */
			public void createDatabase() throws IOException {
				boolean dbExists = checkDatabase();
				if (dbExists) {
					// do nothing - database already exist
				} else {
					Log.d("NOTICE", "New Db file: " +DB_PATH+DATABASE_NAME);
					this.getReadableDatabase();
					// closed again, so that no open connection has the file that the copy replaces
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
			 * Returns whether the database file exists, checked after any older version has been
			 * deleted below debug level 10.
			 */
			private boolean checkDatabase() {
		 
				File DBfile = new File(DB_PATH+DATABASE_NAME);
				// Where an upgrade brings the asset, an older version is deleted before anything
				// opens it, so that the asset is copied in as on the first start and not written
				// under the open database in onUpgrade.
				if (DBfile.exists() && C.debugLevel < 10) {
					SQLiteDatabase old = SQLiteDatabase.openDatabase(DBfile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
					int version = old.getVersion();
					old.close();
					if (version < DATABASE_VERSION)
						SQLiteDatabase.deleteDatabase(DBfile);
				}
		 
				return DBfile.exists();
			}
		 
			/**
			 * Overwrites the database file with the bundled asset of the same name in 1024-byte
			 * chunks. Once copying starts, both streams are closed even if a read or write fails.
			 */
			private void copyDatabase() throws IOException {
				InputStream myInput = mContext.getAssets().open(DATABASE_NAME);
				String outFilename = DB_PATH + DATABASE_NAME;
				OutputStream myOutput = new FileOutputStream(outFilename);
				byte[] buffer = new byte[1024];
				int length;
				try {
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					myOutput.flush();
				} finally {
					myOutput.close();
					myInput.close();
				}
			}
		
	} 
}
