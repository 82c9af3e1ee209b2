/*
 * Keeps a local SQLite table of feast days, one row per date, behind one shared instance obtained
 * through getInstacne and released with close. updateFeasts downloads a JSON list on a background
 * thread, marks all rows stale, writes each feast back through addFeast and deletes stale rows
 * only when every entry was stored. getAllFeasts returns the stored feasts and removes those more
 * than 32 days in the past. A close during an update is deferred until the update thread ends. The
 * helper replaces an older database file with a bundled asset.
 */
package sk.garbedex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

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
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.garbedex.C;
import sk.garbedex.ProgressCallback;

public class FeastProvider {
	
	private static FeastProvider instance;
	/**
	 * True from the call of updateFeasts until its thread finishes; close only defers while it is
	 * set.
	 */
	private static boolean updateInProgress = false;
	/**
	 * Set by a deferred close; the update thread's finally block acts on it, and getInstacne
	 * clears it.
	 */
	private static boolean pendingClose = false;
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;

	private String[] allColumns = { MySQLiteHelper.COLUMN_ID, 
			MySQLiteHelper.COLUMN_DATE, 
			MySQLiteHelper.COLUMN_DESC, 
			MySQLiteHelper.COLUMN_RELIG, 
			MySQLiteHelper.WAS_UPDATED };
	
	private FeastProvider(Context c){
		dbHelper = new MySQLiteHelper(c);
	}
	
	/**
	 * Opens the database on the first call or after a close, and always clears any deferred close.
	 */
	public static FeastProvider getInstacne(Context c){
		if(instance==null){
			instance = new FeastProvider(c);
			instance.database = instance.dbHelper.getWritableDatabase();
		}
		pendingClose = false;
		return instance;
	}
	
	/**
	 * During an update only pendingClose is set; the update thread calls close again in its
	 * finally block.
	 */
	public void close(){
		synchronized (database) {
			if(!updateInProgress){
				database.close();
				dbHelper.close();
				instance = null;
			} else pendingClose = true;
		}
	}
	
	/**
	 * Feasts are matched by their date string, not by id, so a second feast on the same date
	 * overwrites the first one's description and flag. The lookup, the insert or update, and the
	 * cursor close all run under one lock. The row is marked updated so the sweep in updateFeasts
	 * keeps it.
	 */
	public void addFeast(Feast feast) {
       synchronized (database) {	
    	   Cursor cursor =database.query(MySQLiteHelper.TABLE_FEASTS, new String[]{MySQLiteHelper.COLUMN_DATE}, 
	    					MySQLiteHelper.COLUMN_DATE+" = ?", new String[]{feast.getDateString()}, null, null, null);
    	   cursor.moveToFirst();
    	   ContentValues values = new ContentValues();
		   values.put(MySQLiteHelper.COLUMN_DATE, feast.getDateString());
		   values.put(MySQLiteHelper.COLUMN_DESC, feast.getDescription());
		   values.put(MySQLiteHelper.COLUMN_RELIG, feast.isReligious()?1:0 );
		   values.put(MySQLiteHelper.WAS_UPDATED, 1);
    	   
	    	if(cursor.isAfterLast()){
	    		database.insert(MySQLiteHelper.TABLE_FEASTS, null, values);
	    	}else{
	    		database.update(MySQLiteHelper.TABLE_FEASTS, values,
	    				MySQLiteHelper.COLUMN_DATE+" = ?", new String[]{feast.getDateString()});
	    	}
	    	
       cursor.close();	
       }
	}
	
	/**
	 * Runs on a new thread and reports through callback.feastsUpdated: 0 when all feasts were
	 * stored, 1 when any entry failed, 2 when the download, the JSON or a missing "feasts" key
	 * stopped the update.
	 */
	public void updateFeasts(final DataUpdateCallback callback){
		updateInProgress = true;
		Crashlytics.setString("feastUpdate", "progress");
		new Thread(new Runnable() {				
			@Override
			public void run() {
						
				try {
					URL mURL = new URL("http://api.parish-data.example/abcdefgh/feasts");
					Log.d("NOTICE", "Updating Feast data: " + mURL.toString());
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
					
					if(!tmp.has("feasts")) {
						if(callback !=null) callback.feastsUpdated(2);
						return;
					}
					JSONArray array = tmp.getJSONArray("feasts");
					boolean error = false;
					synchronized (database) {
						database.execSQL("UPDATE " +MySQLiteHelper.TABLE_FEASTS + " SET "+MySQLiteHelper.WAS_UPDATED+"=0;");
					}
					for(int i = 0; i < array.length(); i++) {
						try {
							JSONObject o = array.getJSONObject(i);
							Calendar time = Calendar.getInstance();
							// Each entry needs a date in Feast.dateFormat, a title and a religious
							// flag. A failure here lands in the catch below and marks the run as
							// failed, so stale rows are kept.
							time.setTime(Feast.dateFormat.parse(o.getString("date")));							
							// Turns Java-style escape sequences in the title into the characters
							// they stand for.
							String desc = StringEscapeUtils.unescapeJava(o.getString("title"));
							// Only the value 1 means religious; any other number is stored as 0.
							int relig = o.getInt("religious");
							addFeast(new Feast(time, desc , relig==1));
						} catch (Exception e) {
							e.printStackTrace();
							Crashlytics.logException(e);
							error = true;
						}
					}
					if(!error){
						synchronized (database) {
							database.delete(MySQLiteHelper.TABLE_FEASTS, MySQLiteHelper.WAS_UPDATED+"=0 ", null);
						}
					}
					if(callback !=null) callback.feastsUpdated(error?1:0);
					Log.d("NOTICE", "Feast update ended: "+(error?1:0));
				}catch(MalformedURLException muex){
					muex.printStackTrace();
					if(callback !=null) callback.feastsUpdated(2);
					return;
				}catch(IOException ioex){
					ioex.printStackTrace();
					if(callback !=null) callback.feastsUpdated(2);
					return;
				}catch(JSONException ex){
					ex.printStackTrace();
					Crashlytics.logException(ex);
					if(callback !=null) callback.feastsUpdated(2);
					return;
				}finally{
					Crashlytics.setString("feastUpdate", "complete");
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
	 * Returns feasts ordered by id and reports progress every 20 rows: for 100 rows, with
	 * startProgress 0 and progressDiff 50, row 20 reports 10. The count includes rows deleted here
	 * as too old, so it is the table size before the cleanup.
	 */
	public List<Feast> getAllFeasts(ProgressCallback progressListener, int startProgress, int progressDiff) {
		List<Feast> feasts = new ArrayList<Feast>();
	    
		synchronized (database) {
	    	Cursor cursor = database.query(MySQLiteHelper.TABLE_FEASTS,
		        allColumns, null, null, null, null, MySQLiteHelper.COLUMN_ID);
	    	Feast feast;
	    	cursor.moveToFirst();
	    	int counter = 0;
	    	int count = cursor.getCount();
	    	long now = Calendar.getInstance().getTimeInMillis();
	    	while (!cursor.isAfterLast()) {
	    		counter++;
	    		if(counter%20==0&&progressListener!=null)
	    			progressListener.onProgressExternal((int)(startProgress + (double)counter*progressDiff/count));
	    		feast = cursorToFeast(cursor);
	    		
	    		// 32 days is 2,764,800,000 ms, beyond the int range, so the L keeps the product in
	    		// long arithmetic. Such feasts are deleted by date and left out of the result.
	    		if(now - feast.getDate().getTimeInMillis()>32L*24*3600*1000){ //older then 32 days -> delete it
	    			database.delete(MySQLiteHelper.TABLE_FEASTS, MySQLiteHelper.COLUMN_DATE+" = ?", new String[]{feast.getDateString()});
	    			cursor.moveToNext();
	    			continue;
	    		}
	    		feasts.add(feast);
	    		cursor.moveToNext();
		    }
	    	if(C.debugLevel>10) Log.d("NOTICE", "Feasts currently in db: " +count);
		    cursor.close();
	    }
	    return feasts;
	}

	/**
	 * Reads date, description and flag at indices 1 to 3 of allColumns; only a flag of 1 means
	 * religious.
	 */
	private Feast cursorToFeast(Cursor cursor) {
		return new Feast(Feast.timeToDate(cursor.getString(1)), cursor.getString(2), cursor.getInt(3)==1);
	}
	
	
	
	
	public class MySQLiteHelper extends SQLiteOpenHelper {

		private Context mContext;
		
		private String DB_PATH ;
		public static final String TABLE_FEASTS = "feasts";
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_DATE = "date";
		public static final String COLUMN_DESC = "desc";
		public static final String COLUMN_RELIG = "religious";
		public static final String WAS_UPDATED = "was_updated";
		
		private static final String DATABASE_NAME = "feasts.db";
		private static final int DATABASE_VERSION = 3;
		
		private final String DATABASE_CREATE = 
				"create table " + TABLE_FEASTS + "(" 
						+ COLUMN_ID + " integer primary key autoincrement, " 
						+ COLUMN_DATE + " text not null, " 
						+ COLUMN_DESC + " text not null, " 
						+ COLUMN_RELIG + " integer not null, "
						+ WAS_UPDATED + " integer);";

		/**
		 * Unlike the city helper, it always makes sure a database file exists, copying the bundled
		 * asset on first start or after an older file was deleted. A failed copy is only logged.
		 */
		public MySQLiteHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
			this.mContext = context.getApplicationContext();
			if(mContext==null||mContext.getFilesDir()==null||mContext.getFilesDir().getParentFile()==null)
				throw new RuntimeException("Database Folder is unreachable");
			DB_PATH =mContext.getFilesDir().getParentFile().getPath()+"/databases/";
			
			try {
				this.createDatabase();
			} catch (IOException e) {
				e.printStackTrace();
				Crashlytics.logException(e);
			}
		}

		/**
		 * Creates only the empty table; no index is defined for feasts.
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(DATABASE_CREATE);
			
		}

		/**
		 * Any version change brings the asset: checkDatabase has already deleted an older file, so
		 * the asset was copied in before the database was opened. This runs only when the asset
		 * itself is older; only when that copy fails is the table dropped and recreated empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("NOTICE", "Upgrading feast database...");
			try {
				copyDatabase();
			} catch (IOException e) {
				e.printStackTrace();
				Crashlytics.logException(e);
				Log.w(MySQLiteHelper.class.getName(),
						"Upgrading database from version " + oldVersion + " to "
								+ newVersion + ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEASTS);
				onCreate(db);
			}
		}
		
		public void createDatabase() throws IOException {
 
			boolean dbExists = checkDatabase();
			 
			if (dbExists) {
				// do nothing - database already exist
			} else {
				// copy database
				Log.d("NOTICE", "New Db file: " +DB_PATH+DATABASE_NAME);
				//By calling this method and empty database will be created into the default system path
				//of your application so we are gonna be able to overwrite that database with our database.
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
		 * Returns whether the file still exists after this check; a file at the current version or
		 * newer is kept.
		 */
		private boolean checkDatabase() {
	 
			File DBfile = new File(DB_PATH+DATABASE_NAME);
			// An older version is deleted before anything opens it, so that the asset is copied in
			// as on the first start and not written under the open database in onUpgrade.
			if (DBfile.exists()) {
				SQLiteDatabase old = SQLiteDatabase.openDatabase(DBfile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				int version = old.getVersion();
				old.close();
				if (version < DATABASE_VERSION)
					SQLiteDatabase.deleteDatabase(DBfile);
			}
	 
			return DBfile.exists();
		}
	 
		
		/**
		 * Writes the bundled feasts.db asset over the database file in 1024-byte chunks.
		 */
		private void copyDatabase() throws IOException {
	 
			InputStream myInput = mContext.getAssets().open(DATABASE_NAME);
	 
			// Path to the just created empty database
			String outFilename = DB_PATH + DATABASE_NAME;
	 
			//Open the empty database as the output stream
			OutputStream myOutput = new FileOutputStream(outFilename);
	 
			//transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			try {
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
			} finally {
				//Close the streams
				myOutput.close();
				myInput.close();
			}
	 
		}
		
	} 
}
