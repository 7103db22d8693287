/*
 * Acts as the app's single data layer, combining a read-only line database, a writable favourites
 * database and JSON fetched through AlimRER. Stops, directions and tracks are read from the line
 * database, which is copied from the app's assets on first use, and kept in lazily built maps;
 * route finding chains tracks depth-first into itineraries. Network calls report through
 * DataReponseListener and are registered by request id, so a newer request under the same id
 * cancels the older one. Parsed results are cached in fields (real-time snapshot, stop and train
 * passages, weather, slow rules), and RealTimeHandler refreshes the real-time snapshot in a timed
 * loop. getSharedInstance(Context) must run before the no-argument getter, which returns null
 * until then.
 */
package fr.bramero.rera.data;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.fenbenor.utils.MSTVString;
import com.fenbenor.utils.MediaStoreHelper;
import com.fenbenor.utils.NetworkHelper;
import com.fenbenor.utils.Utils;
import com.fenbenor.utils.log.Log;

import fr.bramero.rera.RERApplication;
import fr.bramero.rera.data.models.Direction;
import fr.bramero.rera.data.models.FavoriteItinerary;
import fr.bramero.rera.data.models.Information;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.LatLng;
import fr.bramero.rera.data.models.Message;
import fr.bramero.rera.data.models.Messages;
import fr.bramero.rera.data.models.Model;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.RealTimeData;
import fr.bramero.rera.data.models.SlowRules;
import fr.bramero.rera.data.models.Stop;
import fr.bramero.rera.data.models.StopPassage;
import fr.bramero.rera.data.models.StopPassages;
import fr.bramero.rera.data.models.Track;
import fr.bramero.rera.data.models.TrackTraveTime;
import fr.bramero.rera.data.models.Train;
import fr.bramero.rera.data.models.TrainPassage;
import fr.bramero.rera.data.models.TrainPassages;
import fr.bramero.rera.data.models.Weather;
import fr.bramero.rera.fragment.favoris.FavorisLimitException;
import fr.bramero.rera.helper.RERFormatHelper;
import fr.bramero.rera.sncf.SNCFTimeHelper;
import fr.bramero.rera.widget.WidgetMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataController {

	/*******************************************************************************
	 *                                    CONSTANT
	 * 											   
	 * 
	 ******************************************************************************/
	public interface DataReponseListener {
		/**
		 * Receives objects of a different type per call: RealTimeData, StopPassages, a
		 * StopPassage, a list of TrainPassages, a list of stops, Information or Weather, so each
		 * caller casts to what its request produces.
		 */
		public void onResponse(Object reponse);
		public void onErrorResponse(String error);
	}

	/**
	 * Set by the first getSharedInstance(Context) call and kept for the life of the process.
	 */
	private static DataController SHARED_INSTANCE = null;
	/**
	 * Builds and sends the Volley requests and owns the image loader; every network method here
	 * goes through it.
	 */
	private AlimRER mAlimRER = null;
	/**
	 * Read-only handle on the copied line database, opened in the constructor and never closed
	 * here; every stop, direction and track query uses it.
	 */
	private SQLiteDatabase mDB = null;
	private Context mContext = null;
	private String mDataBasePath = null;
	private String mUserDataBasePath = null;

	/**
	 * Null until getStopById first runs, then holds every row of the Stop table keyed by id.
	 */
	private HashMap<String, Stop>					mStopById;
	private HashMap<String, Direction>				mDirectionById;
	/**
	 * Cache read by getTrackFromStopId under the key "from_to", for example "5_6".
	 */
	private HashMap<String, Track>					mTrack = new HashMap<String, Track>();
	/**
	 * Train passages by train id, reused by the passage methods while their isStillValid check
	 * holds.
	 */
	private HashMap<String, TrainPassages>			mTrainPassagesById = new HashMap<String, TrainPassages>();
	/**
	 * Stop passages keyed "stopId//directionId", filled both by getPassagesAtStop and by the
	 * combined real-time request.
	 */
	private HashMap<String, StopPassages> 			mStopPassageById = new HashMap<String, StopPassages>();
	/**
	 * Defaults used until downloadSlowRules replaces them: slow ratio 0.1, very slow ratio 0.2 and
	 * thresholds 300 and 600.
	 */
	private SlowRules mSlowRules = new SlowRules(0.1f, 0.2f, 300, 600);
	
	/**
	 * Last real-time snapshot; a response that fails to parse leaves the previous one in place, so
	 * it can be null before the first success.
	 */
	private RealTimeData mRealTimeData;
	
	/**
	 * Last weather received, still served when the network is down even after it stops being
	 * valid.
	 */
	private Weather mWeater;
	
	/**
	 * Non-null only while the real-time loop runs; the handler compares itself with this field to
	 * decide whether to keep ticking.
	 */
	private RealTimeHandler mRealTimeHandler;
	private static final int REALTIME_MESSAGE = 1001;
	/**
	 * Delays in milliseconds, as sendMessageDelayed takes them: 2 s before retrying after an
	 * error, 16 s between successful refreshes.
	 */
	private static final int REAL_TIME_RETRY_INTERVAL = 2000;
	private static final int REAL_TIME_UPDATE_INTERVAL = 16000;
	private static final String SLOW_RULES_URL = "http://slowrules.example/slow_rules.json";

	/**
	 * needShowBetaActivity answers true while the stored counter is below this, so the beta screen
	 * shows on at most two counted occasions.
	 */
	private int SHOW_BETA_MAX_COUNT = 2;
	
	/**
	 * Pending asynchronous requests by id; registerRequest and unregisterResqust keep it in step
	 * with the requests AlimRER can cancel.
	 */
	private HashMap<String, Request<?> >          mRequestsById = new HashMap<String, Request<?> >();
	
	/*******************************************************************************
	 *                                    INIT AND OPEN CLOSE DB
	 * 											   
	 * 
	 ******************************************************************************/
	private static final HashMap<String, String> STATION_SWAP_MAPPING = new HashMap<String, String>() {
		{
			// Applied by correctStationId to every stop id read from the feeds; ids without an
			// entry pass through unchanged.
			put("34", "14");
		}
	};
	
	/**
	 * Opening the line database first means a failure there leaves mDB null, which the catch below
	 * turns into a thrown error.
	 */
	private DataController(Context context) {
		// The application context lives as long as the process, so the singleton holds no
		// activity.
		mContext = context.getApplicationContext();
		mAlimRER = new AlimRER();



		// A failure to prepare the user database is printed and swallowed; the favourite methods
		// then find no favourites. Without the line's database the failure is thrown, so no
		// instance is kept and the next call tries again.
		try {
			loadDataBase();
			createOrUpdateUserDataBaseIfNeeded();
		} catch (Exception e) {
			e.printStackTrace();
			if (mDB == null)
				throw new IllegalStateException(e);
		}
	}

	/**
	 * Only the null test guards creation; the lock is taken after it, so two threads that both see
	 * null each build an instance and the last assignment wins.
	 */
	public static DataController getSharedInstance(Context context) {
		if (SHARED_INSTANCE == null) {
			synchronized (DataController.class) {
				SHARED_INSTANCE = new DataController(context);
			}
		}
		return SHARED_INSTANCE;
	}
	/**
	 * Returns null until the Context overload has run once; timeStateFor checks for that case.
	 */
	public static DataController getSharedInstance() {
		return SHARED_INSTANCE;
	}


	public ImageLoader getImageLoader() {
		return mAlimRER.getImageLoader();
	}

	/*******************************************************************************
	 *                                    DB
	 * 											   
	 * 
	 ******************************************************************************/
	private String getDataBasePath() {
		// The path is computed once and reused; getFilesDir is app-private storage.
		if (mDataBasePath != null) {
			return mDataBasePath;
		}
		mDataBasePath = mContext.getFilesDir().getPath() + "/rera_readonly" + ".db";
		return mDataBasePath;
	}
	
	/**
	 * The asset is copied only when no file exists yet, so an existing copy is opened as it is
	 * even if the bundled asset differs.
	 */
	private void loadDataBase() throws Exception {
		boolean dbexist = isExistDataBase();
		if (!dbexist) {
			copyDataBase();
		}
		// Read-only with NO_LOCALIZED_COLLATORS, so opening skips the locale collator setup.
		mDB = SQLiteDatabase.openDatabase(getDataBasePath(), null, SQLiteDatabase.OPEN_READONLY| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
	
	private boolean isExistDataBase() {
		File dbfile = new File(getDataBasePath());
		return dbfile.exists();
	}

	private void copyDataBase() throws Exception{
		
		String outputFileName = getDataBasePath();
		// Both streams are closed either way, and a partial copy is deleted so the next start
		// copies again instead of opening it.
		try (InputStream mInputStream = mContext.getAssets().open("rera_readonly" + ".db");
				OutputStream mOutputStream = new FileOutputStream(outputFileName)) {
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at the end of the stream, which ends the loop; each pass copies at
			// most 1024 bytes.
			while((len = mInputStream.read(buf))>0){
				mOutputStream.write(buf, 0, len);
			}
			mOutputStream.flush();
		} catch (Exception e) {
			new File(outputFileName).delete();
			throw e;
		}
	}
	
	private String getUserDataBasePath() {
		if (mUserDataBasePath != null) {
			return mUserDataBasePath;
		}
		// Separate file from the line database because this one is opened read-write for
		// favourites.
		mUserDataBasePath = mContext.getFilesDir().getPath() + "/urser" + "_db" + ".db";
		return mUserDataBasePath;
	}
	
	private boolean isExistUserDataBase() {
		File dbfile = new File(getUserDataBasePath());
		return dbfile.exists();
	}
	
	/**
	 * Each favourite operation opens its own handle through this and closes it when done.
	 */
	private SQLiteDatabase loadUserDataBase() {
		return SQLiteDatabase.openDatabase(getUserDataBasePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
	
	/**
	 * Creates an empty file when missing, then brings its schema up to date from user_db.json
	 * before closing it again.
	 */
	private void createOrUpdateUserDataBaseIfNeeded() {
		if (!isExistUserDataBase()) {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getUserDataBasePath(), null);
			db.close();
		}
		
		SQLiteDatabase db = loadUserDataBase();
		// Stays true when the Version table is missing (SQLiteException), has no "value" column
		// (IllegalArgumentException), has no row, or the migration reports a failure; each of
		// these reruns every migration from version 0.
		boolean needUpdate = true;
		
		Cursor cursor = null;


		try {
			// The first row's "value" column is taken as the schema version already applied.
			cursor = db.rawQuery("SELECT * FROM Version" , null);
			if (cursor.moveToFirst()) {
				int version = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
				// A stored version of 3 applies entries "4", "5" and so on until a number is
				// missing from the JSON.
				if (updateUserDatabaseFromVersion(version, db)) {
					needUpdate = false;
				}
			}
			cursor.close();
		} catch (SQLiteException e) {

		} catch (IllegalArgumentException e) {

		} finally {
			if (cursor != null)
				cursor.close();
		}

		// Running from 0 applies every entry from "1" upward, for example on a freshly created
		// file.
		if (needUpdate) {
			updateUserDatabaseFromVersion(0, db);
		}
		db.close();
	}
	
	/**
	 * Applies the SQL lists stored under "versions" in user_db.json, one numbered entry after
	 * another, and returns false when the JSON fails to parse or any statement fails.
	 */
	private boolean updateUserDatabaseFromVersion(int version, SQLiteDatabase db) {
		String content = MediaStoreHelper.loadFileToStringFromAsset(mContext, "user_db.json");

		try {
			JSONObject json = new JSONObject(content);
			JSONObject versions = json.optJSONObject("versions");
			boolean success = true;
			
			// Starts just above the applied version; the keys are the decimal strings "1", "2" and
			// so on.
			int update_from_version = version + 1;
			// Ends at the first number with no entry, so the version entries must be contiguous.
			while(true) {
				JSONObject version_entry = versions.optJSONObject(String.valueOf(update_from_version));
				if (version_entry == null) {
					break;
				}
				JSONArray sqls = version_entry.optJSONArray("sql");
				// A failing statement skips the rest of that version's list, yet later versions
				// still run and the result becomes false; empty or null strings are skipped.
				for (int i = 0; i < sqls.length(); i++) {
					String sql = sqls.optString(i);
					if (!MSTVString.isEmptyOrNull(sql)) {
						try {
							db.execSQL(sql);
						} catch (SQLException e) {
							success = false;
							break;
						}
					}
				}
				// Moves to the next version whether or not this one succeeded.
				update_from_version += 1;
			}
			return success;
			
		} catch (JSONException e) {}
		
		return false;
	}
	/*******************************************************************************
	 *                                   STOP
	 * 										   
	 * 
	 ******************************************************************************/
	public static Stop stopFromDB(Cursor cursor) {
		// Turns the current Stop row into a Stop; a missing column is logged and the stop is
		// returned with only the fields read before it.
		Stop result = new Stop();
		try {
			int columnIndex = cursor.getColumnIndexOrThrow("id");
			String id = cursor.getString(columnIndex);
			result.setIdentifier(id);
			// Both identifiers start equal to the row's id.
			result.setOriginalIdentifier(id);
			columnIndex = cursor.getColumnIndexOrThrow("name");
			result.setLocalizedName(cursor.getString(columnIndex));
			
			columnIndex = cursor.getColumnIndexOrThrow("name_pretty");
			result.setLocalizedNamePretty(cursor.getString(columnIndex));
			
			columnIndex = cursor.getColumnIndexOrThrow("manager");
			String manager = cursor.getString(columnIndex);
			// Two manager strings map to their enum values; any other value becomes
			// ManagerUndefined.
			if (manager.equals("RATP")) {
				result.setManager(Model.Manager.ManagerRATP);
			} else if(manager.equals("SNCF")){
				result.setManager(Model.Manager.ManagerSNCF);
			} else {
				result.setManager(Model.Manager.ManagerUndefined);
			}
			
			columnIndex = cursor.getColumnIndexOrThrow("latitude");
			double lat = cursor.getDouble(columnIndex);
			columnIndex = cursor.getColumnIndexOrThrow("longitude");
			double lng = cursor.getDouble(columnIndex);
			
			result.setLocation(new LatLng(lat, lng));
			
		} catch (IllegalArgumentException e) {
			Log.v(e.getMessage());
		}
		return result;
	}
	/**
	 * Reads the whole Stop table on the first call and serves the same map afterwards; duplicate
	 * ids keep the last row read.
	 */
	public HashMap<String, Stop> getStopById() {
		if (mStopById != null)
			return mStopById;
		
		HashMap<String, Stop> dict = new HashMap<String, Stop>();
		String query = "SELECT * FROM Stop";
		Cursor cursor = mDB.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do{
				Stop stop = stopFromDB(cursor);
				dict.put(stop.getIdentifier(), stop);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// The cache is a copy of the working map, and later calls return this same cached
		// instance.
		mStopById = new HashMap<String, Stop>(dict);
		
		return mStopById;
	}
	public Stop getStopByIdentifier(String identifier) {
		HashMap<String, Stop> dict = getStopById();
		return dict.get(identifier);
	}


	/**
	 * A new list each call, in HashMap iteration order, which is not defined.
	 */
	public List<Stop> getAllStops() {
		return new ArrayList<Stop>(getStopById().values());
	}

	/**
	 * Each word of the query becomes a keyword LIKE subquery, and the subqueries are intersected,
	 * so a stop must match every word.
	 */
	public List<Stop> getStopsMathcing(String query) {
		// Preprocess query
		String query_cleanup = MSTVString.normalizeSymbolsAndAccents(query.toLowerCase(Locale.US));
		// After lowering and accent folding, every character outside a-z and 0-9 becomes a space,
		// so no quote character reaches the formatted LIKE pattern below; "Gare-de Lyon" becomes
		// "gare de lyon".
		query_cleanup = query_cleanup.replaceAll("[^[a-z][0-9]]", " ");

		// Consecutive spaces yield empty words, whose pattern '%%' matches every keyword and so
		// narrows nothing.
		String[] query_words = query_cleanup.split(" ");
		List<String> subqueries = new ArrayList<String>();
		for (String word: query_words) {
			subqueries.add(String.format(
					"SELECT DISTINCT s.* " +
							"FROM Stop s, StopKeyword k " +
							"WHERE s.id = k.stop_id " +
							"AND k.keyword LIKE '%%%s%%'", word));
		}

		// "gare de lyon" gives three subqueries joined by INTERSECT; in the format string "%%"
		// produces a literal %.
		String sql = StringUtils.join(subqueries, " INTERSECT ");
		// Only a query made entirely of separators splits into zero words, and then every stop is
		// returned; an empty query splits into one empty word.
		if (query_words.length == 0) {
			sql = "SELECT s.* FROM Stop s WHERE 1";
		}
		// The ORDER BY is added once and sorts the whole compound result by manager, then pretty
		// name.
		sql += " ORDER BY s.manager, s.name_pretty;";
		Log.v(sql);
		Cursor rs = mDB.rawQuery(sql, null);

		List<Stop> stops = new ArrayList<Stop>();
		if (rs.moveToFirst()) {
			do {
				stops.add(stopFromDB(rs));
			} while(rs.moveToNext());
		}
		rs.close();
		return new ArrayList<Stop>(stops);
	}
	
	/**
	 * Linear scan over every stop keeping the one with the smallest distance; returns null when no
	 * stop exists.
	 */
	public Stop getNearStopForLocation(Location location) { 
	    
	    List<Stop> stops=getAllStops();
	            
	    float shortestDistance = Float.MAX_VALUE;
	    Stop  stop = null;
	    for(int i=0;i<stops.size(); i++){
	        Stop tmpStop = stops.get(i);
	                    
	        Location tmpLoc=new Location("");
	        tmpLoc.setLatitude(tmpStop.getLocation().latitude);
	        tmpLoc.setLongitude(tmpStop.getLocation().longitude);
	  
	        // distanceTo gives metres on the Earth model used by Location.
	        float tmpDistance = location.distanceTo(tmpLoc);
	        if(shortestDistance > tmpDistance){
	            
	            stop = tmpStop;
	            shortestDistance =tmpDistance;
	        }
	    }
	    
	    return stop;
	}

	
	/*******************************************************************************
	 *                                   DIRECTION
	 * 										   
	 * 
	 ******************************************************************************/
	public static Direction directionFromDB(Cursor cursor) {
		// Turns the current Direction row into a Direction; a missing column leaves the later
		// fields unset.
		Direction result = new Direction();
		try {
			int columnIndex = cursor.getColumnIndexOrThrow("id");
			String id = cursor.getString(columnIndex);
			result.setIdentifier(id);
			columnIndex = cursor.getColumnIndexOrThrow("name");
			result.setLocalizedName(cursor.getString(columnIndex));
		} catch (IllegalArgumentException e) {
			Log.v(e.getMessage());
		}
		return result;
	}
	
	/**
	 * Loaded from the Direction table once and cached like getStopById.
	 */
	public HashMap<String, Direction> getDirectionById() {
		if (mDirectionById != null)
			return mDirectionById;

		HashMap<String, Direction> dict = new HashMap<String, Direction>();
		String query = "SELECT * FROM Direction";
		Cursor cursor = mDB.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do{
				Direction d = directionFromDB(cursor);
				dict.put(d.getIdentifier(), d);
			} while (cursor.moveToNext());
		}
		cursor.close();
		mDirectionById = new HashMap<String, Direction>(dict);
		return mDirectionById;
	}
	
	public List<Direction> getAllDirection() {
		return new ArrayList<Direction>(getDirectionById().values());
	}
	
	public Direction getDirectionWithIndentifier(String identifier) {
		HashMap<String, Direction> dict = getDirectionById();
		return dict.get(identifier);
	}
	
	/*******************************************************************************
	 *                                   TRACK
	 * 								          
	 * 
	 ******************************************************************************/
	public Track getTrackFromStopId(String fromStopIdentifier, String toStopIdentifier) {
		// Returns the first Track row linking the two stops, built from the cached stop and
		// direction maps, or null when an id is empty or no row matches.
		Track resultTrack = null;
		if (MSTVString.isEmptyOrNull(fromStopIdentifier) || MSTVString.isEmptyOrNull(toStopIdentifier)) {
			return null;
		}
		
		// Key form "from_to", for example "5_6".
		String key = String.format("%s_%s", fromStopIdentifier, toStopIdentifier);
		resultTrack = mTrack.get(key);
		
		if (resultTrack != null)
			return resultTrack;
		
		// Parameters are bound, so the ids are not spliced into the SQL text.
		String query = "SELECT * FROM Track WHERE from_stop_id = ? AND to_stop_id = ?";
		Cursor cursor = mDB.rawQuery(query, new String[]{fromStopIdentifier, toStopIdentifier});
		if (cursor.moveToFirst()) {
			try {
				int columnIndex = cursor.getColumnIndexOrThrow("id");
				String identifier = cursor.getString(columnIndex);
				Stop fromStop = getStopByIdentifier(fromStopIdentifier);
				Stop toStop = getStopByIdentifier(toStopIdentifier);
				
				columnIndex = cursor.getColumnIndexOrThrow("direction_id");
				String direction_id = cursor.getString(columnIndex);
	
				Direction direction = getDirectionWithIndentifier(direction_id);
				
				resultTrack = new Track(identifier, direction, fromStop, toStop);
				mTrack.put(identifier, resultTrack);
			} catch (IllegalArgumentException e) {
				Log.v(e.getMessage());
			}
		}
		cursor.close();
		return resultTrack;
	}
	
	
	/**
	 * Lists every track leaving fromStop, skipping those that lead to ignoreStop when it is given;
	 * fromStop must not be null because its identifier is read in both branches.
	 */
	public List<Track> getTracksStarting(Stop fromStop, Stop ignoreStop) {

		String query;
		String[] args;
		if (ignoreStop != null) {
			// appendTracks passes the previous stop here, so a search step never turns straight
			// back.
			query = "SELECT * FROM Track WHERE from_stop_id = ? AND to_stop_id != ?";
			args = new String[]{
					fromStop.getIdentifier(),
					ignoreStop.getIdentifier()
			};
		} else {
			if (fromStop == null) {
				Log.v("error");
			}
			query = "SELECT * FROM Track WHERE from_stop_id = ?";
			args = new String[]{
					fromStop.getIdentifier()
			};
		}
		List<Track> tracks = new ArrayList<Track>();
		Cursor cursor = mDB.rawQuery(query, args);
		
		if (cursor.moveToFirst()) {
			do {
				int columnIndex = cursor.getColumnIndexOrThrow("id");
				String track_id = cursor.getString(columnIndex);
				
				columnIndex = cursor.getColumnIndexOrThrow("to_stop_id");
				String to_stop_id = cursor.getString(columnIndex);
				Stop toStop = getStopByIdentifier(to_stop_id);
				
				columnIndex = cursor.getColumnIndexOrThrow("direction_id");
				String direction_id = cursor.getString(columnIndex);
				Direction direction = getDirectionWithIndentifier(direction_id);
				Track track = new Track(track_id, direction, fromStop, toStop);
				tracks.add(track);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return new ArrayList<Track>(tracks);
	}
	
	/**
	 * Depth-first search: extends the chain from its last stop until a track reaches toStop,
	 * returning the first complete chain found, or null when every branch fails. The list must not
	 * be empty.
	 */
	public List<Track> appendTracks(List<Track> tracks, Stop toStop) {
		Track lastTrack = tracks.get(tracks.size() - 1);
		if (lastTrack.getToStop().getIdentifier().equals(toStop.getIdentifier())) {
			return tracks;
		}
		
		// From A→B the candidates are B's tracks except those going back to A; with B→C and B→D,
		// B→C is tried first.
		List<Track> nextTrack_list = getTracksStarting(lastTrack.getToStop(), lastTrack.getFromStop());
		for (Track next_track : nextTrack_list) {
			List<Track> next_tracks = new ArrayList<Track>(tracks);
			next_tracks.add(next_track);
			if (next_track.getToStop().getIdentifier().equals(toStop.getIdentifier())) {
				return next_tracks;
			}
			// Each branch works on its own copy of the chain, so a failed branch leaves nothing in
			// the caller's list.
			List<Track> full_tracks = appendTracks(next_tracks, toStop);
			if (full_tracks == null || full_tracks.size() == 0) {
				continue;
			}
			return full_tracks;
		}
		return null;
	}
	
	/**
	 * Tries each track leaving fromStop as a first step and returns the first chain that reaches
	 * toStop, or null.
	 */
	public List<Track> getTracksFromStop(Stop fromStop, Stop toStop) {
		List<Track> tracksStarting = getTracksStarting(fromStop, null);
		for (Track initialTrack: tracksStarting) {
			List<Track> tracks = new ArrayList<Track>();
			tracks.add(initialTrack);
			tracks = appendTracks(tracks, toStop);
			if (tracks != null) {
				return tracks;
			}
		}
		return null;
	}
	
	
	/*******************************************************************************
	 *                                   ITINERARY
	 * 										   
	 * 
	 ******************************************************************************/
	
	public Itinerary getItinerary(Stop fromStop, Stop toStop) {
		// Path.getPathsWithTracks groups the track chain into paths; when it yields none there is
		// no itinerary.
		List<Track> tracks = getTracksFromStop(fromStop, toStop);
		List<Path> paths = Path.getPathsWithTracks(tracks);
		if (paths == null || paths.size() == 0) {
			return null;
		}

		boolean hasViaStop = false;
		// A via stop is recognised only when the route splits into exactly two paths and the first
		// ends at stop "14".
		if (paths.size() == 2) {
			Path firstPath = paths.get(0);
			Stop viaStop = firstPath.getToStop();
			hasViaStop = viaStop.getIdentifier().equals("14");
		}


		boolean mustClearHemPaths = false;

		// mustClearHemPaths becomes true when any stop on any path has a numeric id from 7 to 13;
		// ids that do not parse as integers throw and are skipped, and the break leaves only the
		// inner loop.
		for (Path path: paths) {
			List<Stop> stops = path.getStops();
			for (Stop s: stops) {
				try {
					int sId = Integer.parseInt(s.getIdentifier());
					if (sId >= 7 && sId<= 13) {
						mustClearHemPaths = true;
						break;
					}
				} catch (Exception e) {}
			}
		}
		// Checked on the two end stops only, by identifier prefix.
		boolean hasSNCF = (fromStop.getIdentifier().startsWith("SNCF") || toStop.getIdentifier().startsWith("SNCF"));

		// Both conditions rebuild the route through stop "6": one chain from the start to "6" and
		// one from "6" to the end.
		if (hasSNCF && hasViaStop) {
			List<Track> sncfUsedTracks = getTracksFromStop(fromStop, getStopById().get("6"));
			List<Track> hemUsedTracks = getTracksFromStop(getStopById().get("6"), toStop);
			if (mustClearHemPaths) {
				paths.clear();
			}
			// Without mustClearHemPaths the two computed paths stay and these are appended, giving
			// four paths.
			paths.add(new Path(sncfUsedTracks));
			paths.add(new Path(hemUsedTracks));
		}
		return new Itinerary(fromStop, toStop, paths);
	}
	
	/*******************************************************************************
	 *                                FAVORITE ITINERARY
	 * 										                   
	 * 
	 ******************************************************************************/
	public boolean canAddFavourite() {
		// Up to six favourites can be stored; the count comes from getFavoriteCount, which answers
		// 0 when the table can't be read.
		return getFavoriteCount() < 6;
	}
	public void addFavoriteItinery(Itinerary itinerary, Context context) throws FavorisLimitException {
		if (!canAddFavourite()) {
			throw new FavorisLimitException();
		}
		try {
			Calendar c = Calendar.getInstance();
			SQLiteDatabase db = loadUserDataBase();
			ContentValues values = new ContentValues();
			values.put("departure_stop_id", itinerary.getDepartureStop().getIdentifier());
			values.put("arrival_stop_id", itinerary.getArrivalStop().getIdentifier());
			values.put("creation_date", c.getTime().getTime());
			
			// With CONFLICT_IGNORE an insert the database rejects returns -1 instead of throwing;
			// any other exception is swallowed below.
			int row_id = (int) db.insertWithOnConflict("FavoriteItinerary", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			if (row_id == -1) {
				Log.v("add falure! this itinerary existe in db!!");
			}
			db.close();
		} catch (Exception e) {}
		// The widget refresh is sent even when the insert failed or was ignored.
		try {
			WidgetMain.getRefreshIntentForBroadcast(context).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	public void removeFavoriteItinery(Itinerary itinerary, Context context) {
		try {
			SQLiteDatabase db = loadUserDataBase();
			// Deletes by the pair of end stops, the same pair favoriteItinerary looks up.
			db.delete("FavoriteItinerary", "departure_stop_id = ? AND arrival_stop_id = ?", new String[]{
					itinerary.getDepartureStop().getIdentifier(),
					itinerary.getArrivalStop().getIdentifier()
			});
			db.close();
		} catch (Exception e) {}
		try {
			WidgetMain.getRefreshIntentForBroadcast(context).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	public FavoriteItinerary getFavoriteItineraryFromDB(Cursor cursor) {
		return getFavoriteItineraryFromDB(cursor, false);
	}
	/**
	 * Rebuilds a favourite from the current row; with toReverseTermini the stored arrival becomes
	 * the departure and the stored departure the arrival, and the route is computed in that order.
	 */
	public FavoriteItinerary getFavoriteItineraryFromDB(Cursor cursor, boolean toReverseTermini) {
		FavoriteItinerary result = null;
		try {
			int columnIndex = cursor.getColumnIndexOrThrow("departure_stop_id");
			String departure_stop_id = cursor.getString(columnIndex);
			
			columnIndex = cursor.getColumnIndexOrThrow("arrival_stop_id");
			String arrival_stop_id = cursor.getString(columnIndex);
			
			columnIndex = cursor.getColumnIndexOrThrow("creation_date");
			long creation_date = cursor.getLong(columnIndex);
			
			Stop departureStop, arrivalStop;
			if (toReverseTermini) {
				android.util.Log.i("DEV-DATACONTROLLER", ""+toReverseTermini);
				arrivalStop = getStopByIdentifier(departure_stop_id);
				departureStop = getStopByIdentifier(arrival_stop_id);
			} else {
				departureStop = getStopByIdentifier(departure_stop_id);
				arrivalStop = getStopByIdentifier(arrival_stop_id);
			}
			Date creationDate = new Date(creation_date);

			// Returns null when either stored stop is no longer in the stop table, or when no route
			// links them any more.
			if (departureStop != null && arrivalStop != null) {
				Itinerary itinerary = getItinerary(departureStop, arrivalStop);
				if (itinerary != null)
					result = new FavoriteItinerary(departureStop, arrivalStop, itinerary.getPaths(), creationDate);
			}
			
		} catch (IllegalArgumentException e) {
			Log.v(e.getMessage());
		}
		return result;
	}
	/**
	 * Finds the favourite stored for the itinerary's two end stops; null when none exists or
	 * anything throws.
	 */
	public FavoriteItinerary favoriteItinerary(Itinerary itinerary) {
		FavoriteItinerary favoriteItinerary = null;
		try {
			SQLiteDatabase db = loadUserDataBase();
			
			String query = "SELECT * FROM FavoriteItinerary WHERE departure_stop_id = ? AND arrival_stop_id = ?";
			Log.v(query);
			Cursor cursor = db.rawQuery(query, new String[]{
					itinerary.getDepartureStop().getIdentifier(),
					itinerary.getArrivalStop().getIdentifier()
			});
			if (cursor.moveToFirst()) {
				favoriteItinerary = getFavoriteItineraryFromDB(cursor);
			}
			cursor.close();
			db.close();
		} catch (Exception e) {}
		
		return favoriteItinerary;
	}
	/**
	 * Counts by fetching every row and reading the cursor size.
	 */
	private int getFavoriteCount() {
		try {
			SQLiteDatabase db = loadUserDataBase();
			String query = "SELECT * FROM FavoriteItinerary";
			Log.v(query);
			Cursor cursor = db.rawQuery(query, null);
			int count = cursor.getCount();
			cursor.close();
			db.close();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * A key matches when it equals the departure pretty name followed directly by the arrival
	 * pretty name, with no separator: "A" then "B" matches the key "AB".
	 */
	private static boolean shouldSwapFavourite(List<String> swapKeys, String departureStComplexName, String arrivalStopComplexName) {
		if (swapKeys == null) {
			return false;
		}
		for (String swapKey : swapKeys) {
			if (swapKey.equals(departureStComplexName+arrivalStopComplexName)) {
				return true;
			}
		}
		return false;
	}

	public List<FavoriteItinerary> getFavoriteItineraries() {
		return getFavoriteItineraries(null);
	}

	/**
	 * Each stored favourite is rebuilt through getFavoriteItineraryFromDB, reversed when its
	 * pretty-name pair is listed in swapKeys; rows whose route is gone are left out.
	 */
	public List<FavoriteItinerary> getFavoriteItineraries(List<String> swapKeys) {
		List<FavoriteItinerary> list = new ArrayList<FavoriteItinerary>();
		// An exception ends the scan but keeps the favourites read before it, for example at a row
		// whose stop is unknown. The cursor and the database are closed either way.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = loadUserDataBase();
			String query = "SELECT * FROM FavoriteItinerary";
			Log.v(query);
			cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					int columnIndex = cursor.getColumnIndexOrThrow("departure_stop_id");
					String departureStopId = cursor.getString(columnIndex);
					columnIndex = cursor.getColumnIndexOrThrow("arrival_stop_id");
					String arrivalStopId = cursor.getString(columnIndex);
					String departureNamePretty = getStopByIdentifier(departureStopId).getLocalizedNamePretty();
					String arrivalNamePretty = getStopByIdentifier(arrivalStopId).getLocalizedNamePretty();
					// The names come from the stop cache, so a row with an unknown stop id throws
					// here and ends the scan.
					boolean swap = shouldSwapFavourite(swapKeys, departureNamePretty, arrivalNamePretty);
					FavoriteItinerary favoriteItinerary = getFavoriteItineraryFromDB(cursor, swap);
					if (favoriteItinerary != null)
						list.add(favoriteItinerary);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return new ArrayList<FavoriteItinerary>(list);
	}
	
	/**
	 * Defaults to false until setIsAddToFavNotShowMeAgain writes the flag.
	 */
	public boolean getIsAddToFavNotShowMeAgain(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("isAddToFavNotShowMeAgain", false);
	}
	public void setIsAddToFavNotShowMeAgain(Context context, boolean isNotShow) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("isAddToFavNotShowMeAgain", isNotShow);
		edit.commit();
	}
	
	public boolean getIsShowTutoModePlan(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("isShowTutoModePlan", false);
	}
	public void setIsShowTutoModePlan(Context context, boolean isShow) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("isShowTutoModePlan", isShow);
		edit.commit();
	}

	/**
	 * With the maximum of 2, counters 0 and 1 answer true and 2 answers false.
	 */
	public boolean needShowBetaActivity(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The counter only grows through addShowBetaActivity.
		return prefs.getInt("showBetaCounter", 0) < SHOW_BETA_MAX_COUNT;
	}
	public void addShowBetaActivity(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int oldCount = prefs.getInt("showBetaCounter", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("showBetaCounter", oldCount+1);
		edit.commit();
	}

	/**
	 * Returns the mapped id when there is one, otherwise the input itself, including null, which
	 * the null checks in getTrainFromJson rely on.
	 */
	public static String correctStationId(String badId) {
		String s = STATION_SWAP_MAPPING.get(badId);
		if (s == null) {
			return badId;
		}
		return s;
	}
	
	/*******************************************************************************
	 *                                   JSON
	 * 
	 * 
	 ******************************************************************************/
	private TrackTraveTime getTrackTraveTimeFromJson(JSONObject json) {
		// Builds a travel time for the track between the two corrected stop ids; returns null when
		// a key is missing or no such track exists.
		TrackTraveTime trackTraveTime = null;
		try {
			String departureStopIdentifier = correctStationId(json.getString("arretIdDepart"));
			String arrivalStopIdentifier = correctStationId(json.getString("arretIdArrivee"));
			
			String theorical = json.getString("tempsTheorique");
			String estimate = json.getString("tempsEstime");
			
			Track track = getTrackFromStopId(departureStopIdentifier, arrivalStopIdentifier);
			// TrackTraveTime takes the estimate first and the theoretical time second.
			if (track != null && theorical != null && estimate != null) {
				trackTraveTime = new TrackTraveTime(track, Float.parseFloat(estimate), Float.parseFloat(theorical));
			}
		} catch (JSONException e) {}
		
		return trackTraveTime;
	}
	/**
	 * Parses every section of the feed into a map keyed by track id; a later entry for the same
	 * track replaces an earlier one, and entries that fail are logged and skipped.
	 */
	private HashMap<String, TrackTraveTime> getTrackTravelTimesByTrackIdFromJsonArray(Context context, JSONArray array) {
		HashMap<String, TrackTraveTime> dict = new HashMap<String, TrackTraveTime>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject json = array.getJSONObject(i);
				TrackTraveTime item = getTrackTraveTimeFromJson(json);
				if (item != null) {
					dict.put(item.getTrack().getIdentifier(), item);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// SNCF travel times
		Map<String, TrackTraveTime> sncfTrackTraveTime = SNCFTimeHelper.getInstance(context).getTrackIdToTrackTravelTime(DataController.getSharedInstance(context));
		// Merged last, so for a track present in both sources this second helper's value wins.
		dict.putAll(sncfTrackTraveTime);

		return new HashMap<String, TrackTraveTime>(dict);
	}
	
	



	/**
	 * Maps the feed's service codes; any other string gives ServiceUndefined.
	 */
	private static Model.Service getServiceFromString(String service) {
		Model.Service result = Model.Service.ServiceUndefined;
		if (service.equals("arretDepart")) {
			result = Model.Service.ServiceDeparture;
		} else if (service.equals("arretDesservi")) {
			result = Model.Service.ServiceServed;
		} else if (service.equals("arretNonDesservi")) {
			result = Model.Service.ServiceNotServed;
		} else if (service.equals("arretTerminus")) {
			result = Model.Service.ServiceTerminus;
		}
		return result;
	}
	
	
	/**
	 * Builds a train either on a track between two stops or standing at a stop; returns null for
	 * the two excluded mission codes, on a missing required key, or when an AssertionError is
	 * raised, such as by a failed Utils._assert check.
	 */
	private Train getTrainFromJson(JSONObject json) {
		Train train = new Train();
		try {
			String mission;
			if (json.has("mission")) {
				mission = json.getString("mission");
				// Both of these mission values drop the vehicle from the result.
				if ("TOUR".equals(mission) || "UOTE".equals(mission) )
					return null;
				train.setMissionIdentifier(mission);
			}

			if (json.has("course"))
				train.setIdentifier(json.getString("course"));

			if (json.has("destinationId"))
				train.setTerminusStop(getStopByIdentifier(correctStationId(json.getString("destinationId"))));

			if (json.has("desserte"))
				train.setService(getServiceFromString(json.getString("desserte")));

			if (json.has("quaiPassage"))
				train.setDock(json.getString("quaiPassage"));

			if (json.has("remarque"))
				train.setRemark(json.getString("remarque"));

			String positionIdDepart = null;
			if (json.has("positionIdDepart"))
				positionIdDepart = json.getString("positionIdDepart");
			// correctStationId passes null through, so an absent position stays null for the test
			// below.
			positionIdDepart = DataController.correctStationId(positionIdDepart);

			String positionIdArrivee = null;
			if (json.has("positionIdArrivee"))
				positionIdArrivee = json.getString("positionIdArrivee");
			positionIdArrivee = DataController.correctStationId(positionIdArrivee);

			// With both ends known the train is on that track, "avancement" is read as its
			// progress along it, and the direction comes from the track.
			if (positionIdDepart != null && positionIdArrivee != null) {
				Track track = getTrackFromStopId(positionIdDepart, positionIdArrivee);
				Utils._assert(track != null, "the track (" + positionIdDepart + "," + positionIdArrivee +") not find in sqlite");
				train.setTrack(track);
				float avancement = Float.parseFloat(json.getString("avancement"));
				train.setTrackProgress(avancement);
				train.setDirection(train.getTrack().getDirection());
			} else {
				// Otherwise the train is at its departure-position stop, and its direction is set
				// only when the route to its terminus forms exactly one path.
				Utils._assert(positionIdDepart != null, "positionIdDepart not find in json for misson " + train.getMissionIdentifier());
				Stop atStop = getStopByIdentifier(positionIdDepart);
				Utils._assert(atStop != null, "atStop not find in sqlite for id = " + positionIdDepart);
				train.setAtStop(atStop);
				List<Track> tracks = getTracksFromStop(train.getAtStop(), train.getTerminusStop());
				List<Path> paths = Path.getPathsWithTracks(tracks);
				Utils._assert(paths != null, "path not find in json for misson " + train.getMissionIdentifier());
				if (paths.size() == 1) {
					train.setDirection(paths.get(0).getDirection());
				}
			}


		} catch (JSONException e) {
			return null;
		} catch (AssertionError e) {
			return null;
		}
		return train;
	}
	
	
	/**
	 * Keys trains by their "course" id; a train without one has a null key, which HashMap keeps as
	 * one entry, and a later train with the same key replaces an earlier one.
	 */
	private HashMap<String, Train> getTrainsByIdFromFromJsonArray(JSONArray array) {
		HashMap<String, Train> dict = new HashMap<String, Train>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				Train train = getTrainFromJson(obj);
				if (train != null) {
					dict.put(train.getIdentifier(), train);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new HashMap<String, Train>(dict);
	}

	
	/**
	 * Returns null unless the item has a course id and both the stop and the direction exist; a
	 * later missing key is logged and the passage is returned with only the fields set before it.
	 */
	private StopPassage getStopPassageFromJson(JSONObject json, String stopIdentifier, String dirIdentifier){
		StopPassage stopPassage = null;
		
		try {
			String trainIdentifier = null;
			if (json.has("course"))
				trainIdentifier = json.getString("course");
			
			Stop aStop = getStopByIdentifier(stopIdentifier);
			Direction direction = getDirectionWithIndentifier(dirIdentifier);
			if (!MSTVString.isEmptyOrNull(trainIdentifier) && aStop != null && direction != null) {
				
				stopPassage = new StopPassage();
				stopPassage.setTrainId(trainIdentifier);
				stopPassage.setStop(aStop);
				stopPassage.setDirection(direction);
				stopPassage.setDestinationStop(getStopByIdentifier(correctStationId(json.getString("destinationId"))));
				stopPassage.setMissionId(json.getString("mission"));
				stopPassage.setService(getServiceFromString(json.getString("desserte")));
				// The dock is optional here, while destinationId, mission, desserte and remarque
				// are required.
				stopPassage.setDock(json.optString("quaiPassage"));
				stopPassage.setRemark(json.getString("remarque"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return stopPassage;
	}
	
	/**
	 * Sets stop and direction from the ids and keeps only the items that parse into a passage, in
	 * feed order.
	 */
	private StopPassages getStopPassageFromJsonArray(JSONArray array, String stopIdentifier, String dirIdentifier) {
		StopPassages stopPassages = new StopPassages();
		stopPassages.setStop(getStopByIdentifier(stopIdentifier));
		stopPassages.setDirection(getDirectionWithIndentifier(dirIdentifier));
		List<StopPassage> stopPassafeList = new ArrayList<StopPassage>();
		for (int i = 0; i < array.length(); i++ ) {
			try {
				JSONObject obj = array.getJSONObject(i);
				StopPassage obj_stopPassage = getStopPassageFromJson(obj, stopIdentifier, dirIdentifier);
				if (obj_stopPassage != null) {
					stopPassafeList.add(obj_stopPassage);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		stopPassages.setPassages(stopPassafeList);
		return stopPassages;
	}
	
	/**
	 * Builds one stop of a train's run; returns null for an unknown stop, and a missing key or a
	 * bad hour leaves the passage with only the fields set before it.
	 */
	private TrainPassage getTrainPassageFromJson(JSONObject json, String trainIdentifier){
		TrainPassage trainPassage = null;
		try {
			Stop aStop = getStopByIdentifier(correctStationId(json.getString("arretId")));
			
			if (aStop == null)
				return null;
			
			trainPassage = new TrainPassage();
			trainPassage.setStop(aStop);
			trainPassage.setTrainId(trainIdentifier);
			trainPassage.setService(getServiceFromString(json.getString("desserte")));
			// The dock is required here, unlike in getStopPassageFromJson.
			trainPassage.setDock(json.getString("quaiPassage"));
			if (json.has("heure")) {
				trainPassage.setHour(RERFormatHelper.parseHourSecond(json.getString("heure")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return trainPassage;
	}
	
	/**
	 * Each element holds a train "id" and its "desserte" array; an element with a missing key is
	 * logged and skipped whole.
	 */
	private List<TrainPassages> getTrainPassagesFromJson(JSONArray array) {
		List<TrainPassages> result = new ArrayList<TrainPassages>();
		for (int i = 0; i < array.length(); i++ ) {
			try {
				JSONObject obj = array.getJSONObject(i);
				
				TrainPassages trainPassages = new TrainPassages();
				trainPassages.setTrainId(obj.getString("id"));
				
				List<TrainPassage> passageList = new ArrayList<TrainPassage>();
				JSONArray desserte = obj.getJSONArray("desserte");
				for (int j = 0; j < desserte.length(); j++) {
					JSONObject desserte_obj = desserte.getJSONObject(j);
					TrainPassage obj_trainPassage = getTrainPassageFromJson(desserte_obj, trainPassages.getTrainId());
					if (obj_trainPassage != null) {
						passageList.add(obj_trainPassage);
					}
				}
				trainPassages.setPassages(passageList);
				result.add(trainPassages);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Same stop parsing as the list form, but for a bare array of stops belonging to one known
	 * train.
	 */
	private TrainPassages getTrainPassagesFromJson(JSONArray array, String trainIdentifier) {
		TrainPassages trainPassages = new TrainPassages();
		trainPassages.setTrainId(trainIdentifier);

		List<TrainPassage> passageList = new ArrayList<TrainPassage>();
		for (int j = 0; j < array.length(); j++) {
			try {
				JSONObject desserte_obj = array.getJSONObject(j);
				TrainPassage obj_trainPassage = getTrainPassageFromJson(desserte_obj, trainIdentifier);
				if (obj_trainPassage != null) {
					passageList.add(obj_trainPassage);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		trainPassages.setPassages(passageList);
		return trainPassages;
	}
	
	/**
	 * Returns null when the message has no id; otherwise the fields are read with optString, so
	 * absent ones come through as empty strings.
	 */
	private Message getMessageFromJson(JSONObject json) {
		Message message = null;
		try{
			String id = json.optString("id");
			if (MSTVString.isEmptyOrNull(id))
				return message;
			
			message = new Message();
			message.setIdentifier(id);
			
			message.setLayout(Message.getMessageLayoutForString(json.optString("affichage")));
			message.setType(Message.getMessageTypeForString(json.optString("typeMessagerie")));
			message.setGravity(Message.getGravityForString(json.optString("gravite")));
			message.setPriority(Message.getPriorityForString(json.optString("priorite")));
			JSONArray pages = json.optJSONArray("pages");
			if (pages != null) {
				StringBuilder buffer = new StringBuilder();
				// Joining with "\n" and replacing every "\n" with a space gives ["A","B"] → "A B",
				// and line breaks inside a page become spaces too.
				for (int i = 0; i < pages.length(); i++) {
					if (buffer.length() > 0)
						buffer.append("\n");
					buffer.append(pages.getString(i));
				}
				message.setContent(buffer.toString().replace("\n", " "));
			}
			
			JSONArray arretsSens = json.optJSONArray("arretsSens");
			if (arretsSens != null) {
				for (int i = 0; i < arretsSens.length(); i++) {
					JSONObject stopSens = arretsSens.optJSONObject(i);
					// Each concerned stop id is corrected before being stored with its direction
					// code.
					message.addConcernedStop(correctStationId(stopSens.optString("id")), stopSens.optString("sens"));
				}
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return message;
	}
	
	private Messages getMessagesFromJson(JSONArray array){
		Messages messages = new Messages();
		List<Message> messagesList = new ArrayList<Message>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				Message message = getMessageFromJson(obj);
				if(message != null){
					messagesList.add(message);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		messages.setMessages(messagesList);
		return messages;
	}
	
	/**
	 * Returns null when "arretsId" is absent; ids are not passed through correctStationId, and an
	 * unknown id adds a null entry to the list.
	 */
	private List<Stop> getPerturbationFromJson(JSONObject json) {
		List<Stop> perturbation = null;
		
		JSONArray stopArray = json.optJSONArray("arretsId");
		if (stopArray == null)
			return perturbation;
		
		perturbation = new ArrayList<Stop>();
		for (int i = 0; i < stopArray.length(); i++) {
			String stopId = stopArray.optString(i);
			if (stopId != null) {
				Stop stop = getStopByIdentifier(stopId);
				perturbation.add(stop);
			}
		}
		
		return perturbation;
	}
	
	/**
	 * optString turns absent keys into empty strings; getInformation treats an empty title as an
	 * empty feed.
	 */
	private Information getInformationFromJson(JSONObject json) {
		Information info = new Information();
		
		info.setType(json.optString("type"));
		info.setTitle(json.optString("texte"));
		info.setUrl(json.optString("url"));
		
		return info;
	}
	
	/**
	 * Returns null unless "main" exists and "weather" has at least one element; only the first
	 * element is read, and absent temperatures become NaN through optDouble.
	 */
	private Weather getWeatherFromJson(JSONObject json){
		Weather weather = new Weather();

		JSONObject main = json.optJSONObject("main");
		JSONArray weatherArray = json.optJSONArray("weather");

		if (main == null || weatherArray == null || weatherArray.length() <=0)
			return null;

		// The three temperature fields are passed on as the feed gives them.
		weather.setTemperature( (float) main.optDouble("temp"));
		weather.setTemperatureMin( (float) main.optDouble("temp_min"));
		weather.setTemperatureMax((float) main.optDouble("temp_max"));

		JSONObject firstWeather = weatherArray.optJSONObject(0);
		weather.setWeatherDescription(firstWeather.optString("description"));
		weather.setWeatherId(firstWeather.optString("icon"));

		return weather;
	}
	/*******************************************************************************
	 *                                   REQUEST
	 * 										               
	 * 
	 ******************************************************************************/

	private String getRequestId(String context, String method) {
		// Forms "context.method"; two calls with the same pair share an id, so the later one
		// cancels the earlier.
		return String.format("%s.%s", context, method);
	}

	/**
	 * At most one pending request per id: an existing one is cancelled through AlimRER and
	 * replaced.
	 */
	private void registerRequest(String requestId, Request<?> req) {
		if (mRequestsById.get(requestId) != null) {
			Log.v(requestId + " CANCELED because you register a new request with same requestID");
			unregisterResqust(requestId);
		}
		mRequestsById.put(requestId, req);
		Log.v(requestId + " register");
	}

	/**
	 * Does nothing when the id isn't registered, so the listeners may call it unconditionally.
	 */
	private void unregisterResqust(String requestId) {
		if (mRequestsById.get(requestId) == null)
			return;
		mAlimRER.cancelRequestByTag(requestId);
		mRequestsById.remove(requestId);
		Log.v(requestId + " unregister");
	}
	
	
	public void getTrainsAndTravelTime(final Context context, final DataReponseListener listener) {
		this.getTrainsAndTravelTime(context, listener, true);
	}

	/**
	 * With async true the call returns at once and the listener runs when Volley answers; with
	 * false it blocks up to 10 seconds on a RequestFuture and then runs the same listener code on
	 * the calling thread.
	 */
	public void getTrainsAndTravelTime(final Context context, final DataReponseListener listener, final boolean async) {
		if (!NetworkHelper.isNetworkAvailable(context)) {
			if (listener != null)
				listener.onErrorResponse("lost net");
			return;
		}
		// The id uses context.toString(), so each calling context has at most one such request
		// pending; getTrainsAndTravelTimeAndArret builds the same id and so cancels this one.
		final String requestID = getRequestId(context.toString(), "getTrainsAndTravelTime");
		Response.Listener<JSONObject> rep_listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject reponse) {
				// Process the JSON
				try{
					JSONArray troncons = reponse.getJSONArray("troncons");
					JSONArray trains = reponse.getJSONArray("vehicules");
					
					HashMap<String, Train> trainById = getTrainsByIdFromFromJsonArray(trains);
					HashMap<String, TrackTraveTime> travelTimeByTrackId = getTrackTravelTimesByTrackIdFromJsonArray(context, troncons);
					Date current = Calendar.getInstance().getTime();
								
					// On a JSONException the snapshot is left unchanged, and the listener below
					// still gets the previous value, which can be null.
					mRealTimeData = new RealTimeData(trainById, travelTimeByTrackId, current);
				}
				catch(JSONException e){
					
				}
				
				// The listener is called whether or not parsing succeeded.
				if (listener != null)
					listener.onResponse(mRealTimeData);
				
				if (async) {
					unregisterResqust(requestID);
				}

			}
		};
		//  Error response for volley
		Response.ErrorListener err_listener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				if (listener != null)
					listener.onErrorResponse(error.getMessage());

				if (async) {
					unregisterResqust(requestID);
				}
			}
		};

		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		// In blocking mode the future is both listeners, and the request is never registered, so
		// nothing needs unregistering.
		Response.Listener<JSONObject> default_listener = async ? rep_listener : future;
		Response.ErrorListener default_err_listener = async ? err_listener : future;
		JsonObjectRequest r = this.mAlimRER.getTrainsAndTravelTime(requestID, default_listener, default_err_listener);
		if (async) {
			this.registerRequest(requestID, r);
		} else {
			try {
				// Volley delivers responses on the main thread, so a blocking call made there
				// cannot finish before this timeout.
				JSONObject reponse = future.get(10, TimeUnit.SECONDS);
				rep_listener.onResponse(reponse);
			} catch (InterruptedException e) {
				err_listener.onErrorResponse(new VolleyError(e));
			} catch (ExecutionException e) {
				err_listener.onErrorResponse(new VolleyError(e));
			} catch (TimeoutException e) {
				err_listener.onErrorResponse(new VolleyError(e));
			} catch (RuntimeException e) {
				err_listener.onErrorResponse(new VolleyError(e));
			}

		}

	}
	public void getTrainsAndTravelTimeAndArret(final Context context, final String stopIdentifier, final String dirIdentifier, final DataReponseListener listener) {
		if (!NetworkHelper.isNetworkAvailable(context)) {
			if (listener != null)
				listener.onErrorResponse("lost net");
			return;
		}
		// Shares its id with getTrainsAndTravelTime, so a pending request of either kind from the
		// same context is cancelled.
		final String requestID = getRequestId(context.toString(), "getTrainsAndTravelTime");
		Request<?> r = this.mAlimRER.getTrainsAndTravelTimeAndArret(
				requestID, 
				stopIdentifier, 
				dirIdentifier, 
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject obj) {
						// Process the JSON
						try{
                            JSONArray troncons = obj.getJSONArray("troncons");
                            JSONArray trains = obj.getJSONArray("vehicules");

                            JSONObject arret = obj.getJSONObject("arret");
                            JSONArray arretCourses = arret.getJSONArray("courses");
							
							//Parsing Arret informations
							StopPassages stopPassages = getStopPassageFromJsonArray(arretCourses, stopIdentifier, dirIdentifier);
							stopPassages.setDownLoadDate(new Date());
							String key = String.format("%s//%s", stopIdentifier, dirIdentifier);
							// Filled under the same "stopId//directionId" key that
							// getPassagesAtStop checks, so it can serve a later call from the
							// cache.
							mStopPassageById.put(key, stopPassages);
							
							HashMap<String, Train> trainById = getTrainsByIdFromFromJsonArray(trains);
							HashMap<String, TrackTraveTime> travelTimeByTrackId = getTrackTravelTimesByTrackIdFromJsonArray(context, troncons);
							Date current = Calendar.getInstance().getTime();
							
							mRealTimeData = new RealTimeData(trainById, travelTimeByTrackId, current);
						}
						catch(JSONException e){
							
						}

						if (listener != null)
							listener.onResponse(mRealTimeData);

						unregisterResqust(requestID);
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						
						if (listener != null)
							listener.onErrorResponse(error.getMessage());

						unregisterResqust(requestID);
					}
				});
		
		this.registerRequest(requestID, r);
	}
	
	public void getPassagesAtStop(final Context context, final String requestID, final String stopIdentifier, final String dirIdentifier, final DataReponseListener listener) {
		getPassagesAtStop(context,requestID, stopIdentifier, dirIdentifier, listener, true);
	}

	/**
	 * Answers from mStopPassageById while the entry is still valid; otherwise fetches, stores
	 * under "stopId//directionId" and reports. The network check runs first, so offline calls fail
	 * even with a valid cache entry.
	 */
	public void getPassagesAtStop(final Context context, final String requestID, final String stopIdentifier, final String dirIdentifier, final DataReponseListener listener, final boolean async) {
		if (!NetworkHelper.isNetworkAvailable(context)) {
			if (listener != null)
				listener.onErrorResponse("lost net");
			return;
		}

		final String key = String.format("%s//%s", stopIdentifier, dirIdentifier);
		// Key example: stop "5" and direction "2" give "5//2".
		StopPassages stopPassages = mStopPassageById.get(key);
		if (stopPassages != null && stopPassages.isStillValid()) {
			if (listener != null)
				listener.onResponse(stopPassages);
			return;
		}
		Response.Listener<JSONObject> rep_listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject obj) {
				try {
					android.util.Log.v("API", "arret " + obj.toString(4));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Process the JSON
				try{
					JSONArray arretCourses = obj.getJSONArray("courses");
					
					//Parsing Arret informations
					StopPassages stopPassages = getStopPassageFromJsonArray(arretCourses, stopIdentifier, dirIdentifier);
					stopPassages.setDownLoadDate(new Date());

					// Only at stops "34" and "14" are passages reordered by the time parsed from
					// their remark.
					if (stopPassages.getStop().getIdentifier().equals("34") || stopPassages.getStop().getIdentifier().equals("14"))
					{
						Collections.sort(stopPassages.getPassages(), new Comparator<StopPassage>() {
							@Override
							public int compare(StopPassage lhs, StopPassage rhs) {

								try {
									Date leftDate = RERFormatHelper.parseHour2PointForTrainList(lhs.getRemark());
									Date rightDate = RERFormatHelper.parseHour2PointForTrainList(rhs.getRemark());

									// Passages without a parsed time sort first, two of them
									// compare equal, and a ParseException also compares as equal.
									if (leftDate == null) {
										return rightDate == null ? 0 : -1;
									}
									if (rightDate == null) {
										return  1;
									}

									return leftDate.compareTo(rightDate);
								} catch (ParseException e) {
									e.printStackTrace();
									return 0;
								}
							}
						});
					}

					// The sorted list is what the cache keeps.
					mStopPassageById.put(key, stopPassages);
					if (listener != null)
						listener.onResponse(stopPassages);
				}
				catch(JSONException e){
					if (listener != null)
						listener.onErrorResponse(e.getMessage());
				}
				if (async)
					unregisterResqust(requestID);
			}
		};

		Response.ErrorListener err_listener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				if (listener != null)
					listener.onErrorResponse(error.getMessage());

				if (async) {
					unregisterResqust(requestID);
				}
			}
		};

		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		Response.Listener<JSONObject> default_listener = async ? rep_listener : future;
		Response.ErrorListener default_err_listener = async ? err_listener : future;
		JsonObjectRequest r = mAlimRER.getPassagesAtStop(requestID, stopIdentifier, dirIdentifier, default_listener, default_err_listener);

		if (async) {
			this.registerRequest(requestID, r);
		} else {
			try {
				JSONObject reponse = future.get(10, TimeUnit.SECONDS);
				rep_listener.onResponse(reponse);
			} catch (InterruptedException e) {
				err_listener.onErrorResponse(new VolleyError(e));
			} catch (ExecutionException e) {
				err_listener.onErrorResponse(new VolleyError(e));
			} catch (TimeoutException e) {
				err_listener.onErrorResponse(new VolleyError(e));
			}

		}
        
	}
	
	public void getPassagesOfTrains(final Context context, final String requestID, List<String> trainIdentifiers, final DataReponseListener listener) {
		getPassagesOfTrains(context, requestID, trainIdentifiers, listener, true);
	}
	/**
	 * Serves train ids whose cached passages are still valid and fetches the rest in one request;
	 * the listener receives a List of TrainPassages with the fetched trains first and the cached
	 * ones after, not in input order.
	 */
	public void getPassagesOfTrains(final Context context, final String requestID, final List<String> trainIdentifiers, final DataReponseListener listener, final boolean async) {
		if (!NetworkHelper.isNetworkAvailable(context)) {
			if (listener != null)
				listener.onErrorResponse("lost net");
			return;
		}
		{
			String ids = "";
			for (String s: trainIdentifiers) { ids += ", " + s; }
			android.util.Log.d("infocourses-test", "request for train ids: " + ids);

		}

		// Final lists so the response listener can add the cached part to the fetched result.
		final List<String> mustQueryIds = new ArrayList<String>();
		final List<TrainPassages> cachedReponse = new ArrayList<TrainPassages>();
		for (String tid: trainIdentifiers) {
			TrainPassages trainPassages = mTrainPassagesById.get(tid);
			if (trainPassages == null || !trainPassages.isStillValid()) {
				android.util.Log.d("infocourses-test", "not found in cache: " + tid);
				mustQueryIds.add(tid);
			}else {
				android.util.Log.d("infocourses-test", "got from cache: " + trainPassages.getTrainId());
				cachedReponse.add(trainPassages);
			}
		}

		Response.Listener<JSONArray> rep_listener = new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray obj) {
				// Process the JSON
				try {
					android.util.Log.v("API", obj.toString(4));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Each fetched train is stamped with the current time and cached by its own id
				// before reporting.
				List<TrainPassages> result = getTrainPassagesFromJson(obj);
				for (TrainPassages p : result) {
					p.setDownLoadDate(new Date());
					mTrainPassagesById.put(p.getTrainId(), p);
					android.util.Log.d("infocourses-test", "added to cache: " + p.getTrainId());
				}
				if (listener != null) {
					// Cached entries are appended only when there is a listener to receive them.
					result.addAll(cachedReponse);
					listener.onResponse(result);
				}
				if (async)
					unregisterResqust(requestID);
			}
		};
		Response.ErrorListener err_listener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				if (listener != null) {
					listener.onErrorResponse(error.getMessage());
				}

				if (async)
					unregisterResqust(requestID);
			}
		};

		// Answered synchronously when every id was cached; this branch calls the listener without
		// a null check.
		if (mustQueryIds.isEmpty()) {
			listener.onResponse(cachedReponse);
		} else {
			RequestFuture<JSONArray> future = RequestFuture.newFuture();
			Response.Listener<JSONArray> default_listener = async ? rep_listener : future;
			Response.ErrorListener default_err_listener = async ? err_listener : future;
			JsonArrayRequest r = mAlimRER.getPassageOfTrains(requestID, mustQueryIds, default_listener, default_err_listener);


			if (async) {
				this.registerRequest(requestID, r);
			} else {
				try {
					JSONArray reponse = future.get(10, TimeUnit.SECONDS);
					rep_listener.onResponse(reponse);
				} catch (InterruptedException e) {
					err_listener.onErrorResponse(new VolleyError(e));
				} catch (TimeoutException e) {
					err_listener.onErrorResponse(new VolleyError(e));
				} catch (ExecutionException e) {
					err_listener.onErrorResponse(new VolleyError(e));
				}

			}

		}

	}
	
	public void getPassagesOfTrain(final Context context, final String requestID, final String trainID, final DataReponseListener listener) {
		getPassagesOfTrain(context, requestID, trainID, listener, true);
	}
	public void getPassagesOfTrain(final Context context, final String requestID, final String trainIdentifier, final DataReponseListener listener, final boolean async) {
		if (!NetworkHelper.isNetworkAvailable(context)) {
			if (listener != null)
				listener.onErrorResponse("lost net");
			return;
		}
		TrainPassages trainPassages = mTrainPassagesById.get(trainIdentifier);
		if (trainPassages != null && trainPassages.isStillValid()) {
			if (listener != null)
				listener.onResponse(trainPassages);
			return;
		}
		Response.Listener<JSONArray> rep_listener = new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray obj) {
				
				TrainPassages trainPassages = getTrainPassagesFromJson(obj, trainIdentifier);
				trainPassages.setDownLoadDate(new Date());
				mTrainPassagesById.put(trainIdentifier, trainPassages);
				
				if (listener != null)
					listener.onResponse(trainPassages);
				if (async)
					unregisterResqust(requestID);
			}
		};
		Response.ErrorListener err_listener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				if (listener != null)
					listener.onErrorResponse(error.getMessage());

				if (async)
					unregisterResqust(requestID);
			}
		};

		RequestFuture<JSONArray> future = RequestFuture.newFuture();
		Response.Listener<JSONArray> default_lister = async ? rep_listener : future;
		Response.ErrorListener default_err_listener = async ? err_listener : future;

		JsonArrayRequest r = this.mAlimRER.getPassageOfTrain(
				requestID,
				trainIdentifier,
				default_lister,
				default_err_listener
				);
		if (async) {
			this.registerRequest(requestID, r);
		} else {
			try {
				JSONArray reponse = future.get(10, TimeUnit.SECONDS);
				rep_listener.onResponse(reponse);
			} catch (InterruptedException e) {
				err_listener.onErrorResponse(new VolleyError(e));
			} catch (ExecutionException e) {
				err_listener.onErrorResponse(new VolleyError(e));
			} catch (TimeoutException e) {
				err_listener.onErrorResponse(new VolleyError(e));
			}

		}

	}

	/**
	 * Chains two stop-passage requests and reports the first passage at the path's start whose
	 * train also serves its end stop; derived ids keep the two requests from cancelling each
	 * other.
	 */
	public void getNextPassageOfTrainForPath(final Context context, final String requestID, final Path path, final DataReponseListener listener) {
		if (!NetworkHelper.isNetworkAvailable(context)) {
			if (listener != null)
				listener.onErrorResponse("lost net");
			return;
		}

		final Stop fromStop = path.getFromStop();
		final Stop toStop = path.getToStop();
		final Direction dir = path.getDirection();
		// The inner request starts only after the departure stop's passages arrive, so the two
		// lists are compared only when both exist.
		getPassagesAtStop(context, requestID + ".getPassagesFromStop", fromStop.getIdentifier(), dir.getIdentifier(), new DataReponseListener() {
			@Override
			public void onResponse(Object obj) {
				if (obj instanceof StopPassages) {
					final List<StopPassage> fromPassages = ((StopPassages) obj).getPassages();

					getPassagesAtStop(context, requestID + ".getPassagesToStop", toStop.getIdentifier(), dir.getIdentifier(), new DataReponseListener() {
						@Override
						public void onResponse(Object next_obj) {
							if (next_obj instanceof StopPassages) {
								List<StopPassage> toPassages = ((StopPassages) next_obj).getPassages();

								StopPassage s_passage = null;
								String trainIdentifier = null;
								loop:
								for(StopPassage fromPassage: fromPassages) {
									// Passages whose service is undefined or not served are
									// skipped at both stops.
									if (fromPassage.getService() == Model.Service.ServiceUndefined || fromPassage.getService() == Model.Service.ServiceNotServed) {
										continue;
									}
									for (StopPassage toPassage: toPassages) {
										if (toPassage.getService() == Model.Service.ServiceUndefined || toPassage.getService() == Model.Service.ServiceNotServed) {
											continue;
										}
										// A match needs a remark containing ":" at the departure
										// stop and the same train id at the arrival stop; the
										// outer loop keeps departure order, so the first match is
										// reported, and null when none matches.
										if (!TextUtils.isEmpty(fromPassage.getRemark()) && fromPassage.getRemark().contains(":") && (toPassage.getTrainId().equals(fromPassage.getTrainId()))) {
											trainIdentifier = toPassage.getTrainId();
											s_passage = fromPassage;
											break loop;
										}
									}

								}
								if (listener != null)
									listener.onResponse(s_passage);

							} else {
								if (listener != null)
									listener.onResponse(null);
							}
						}

						@Override
						public void onErrorResponse(String error) {
							if (listener != null)
								listener.onErrorResponse(error);
						}
					});

				} else {
					if (listener != null)
						listener.onResponse(null);
				}

			}

			@Override
			public void onErrorResponse(String error) {
				if (listener != null)
					listener.onErrorResponse(error);

			}
		});
	}
	
	public void getPassagesOfTrainForPath(final Context context, final String requestID, Path path, final DataReponseListener listener) {
		getPassagesOfTrainForPath(context, requestID, path, listener, true);
	}

	/**
	 * Gets the departures at the path's start, fetches the stop lists of those trains, and reports
	 * a StopPassages for the start stop holding only trains that serve the end stop, in departure
	 * order.
	 */
	public void getPassagesOfTrainForPath(final Context context, final String requestID, final Path path, final DataReponseListener listener, final boolean asynchronously) {
		if (!NetworkHelper.isNetworkAvailable(context)) {
			if (listener != null)
				listener.onErrorResponse("lost net");
			return;
		}
		final Stop fromStop = path.getFromStop();
		final Stop toStop = path.getToStop();
		
		DataReponseListener passageListener = new DataReponseListener() {
			
			@Override
			public void onResponse(Object obj) {
				if (obj != null && obj instanceof StopPassages) {
					final StopPassages passages = (StopPassages) obj;
					WeakReference<DataController> weakController = new WeakReference<DataController>(DataController.this);
					
					
					// retrive the trains identifier in hour order
					final List<String> trainIds = new ArrayList<String>();
					for (int i = 0; i < passages.getPassages().size(); i++) {
						trainIds.add(passages.getPassages().get(i).getTrainId());
						
					}
					
					// Shared by both listener methods; filled only while a response is processed.
					final List<StopPassage> partialPassageList = new ArrayList<StopPassage>();
					
					DataReponseListener passageOfTrainslistener  = new DataReponseListener() {
						
						@SuppressWarnings("unchecked")
						@Override
						public void onResponse(Object obj) {
							List<TrainPassages> allTrainPassages;
							try {
								allTrainPassages = (List<TrainPassages>) obj;
							} catch (java.lang.ClassCastException e) {
								Log.e(e);
								allTrainPassages = null;
							}
							
							if (passages != null) {
								for (TrainPassages t_passage : allTrainPassages) {
									for (TrainPassage passage : t_passage.getPassages()) {
										if (passage.getService() != Model.Service.ServiceNotServed && passage.getService() != Model.Service.ServiceUndefined) {
											// A train qualifies at its first served stop whose id
											// equals the path's end, and then the rest of its
											// stops are skipped.
											if (passage.getStop().getIdentifier().equals(toStop.getIdentifier())) {
												String key = String.format("%s//%s", fromStop.getIdentifier(), path.getDirection().getIdentifier());
												// Reads the departure list cached by
												// getPassagesAtStop under "stopId//directionId" to
												// find the departure passage for the qualifying
												// train.
												StopPassages s_passage = mStopPassageById.get(key);

												for (StopPassage ss_passage : s_passage.getPassages()) {
													if (ss_passage.getTrainId().equals(t_passage.getTrainId())) {
														partialPassageList.add(ss_passage);
														break;
													}
												}
												break;
											}
										}
									}
								}
							}
							// Rebuilds the departure order, since getPassagesOfTrains returns
							// fetched trains before cached ones.
							List<StopPassage> result = new ArrayList<StopPassage>();
							for (String id : trainIds) {
								for (StopPassage passage : partialPassageList) {
									if (passage.getTrainId().equals(id)) {
										result.add(passage);
									}
								}
							}
							if (listener != null) {
								StopPassages stopPassages = new StopPassages();
								stopPassages.setStop(fromStop);
								stopPassages.setDirection(path.getDirection());
								stopPassages.setPassages(result);
								listener.onResponse(stopPassages);
							}
						}
						
						@Override
						public void onErrorResponse(String error) {
							// An error is still reported through onResponse, with whatever
							// partialPassageList holds at that moment.
							if (listener != null) {
								StopPassages stopPassages = new StopPassages();
								stopPassages.setStop(fromStop);
								stopPassages.setDirection(path.getDirection());
								stopPassages.setPassages(partialPassageList);
								listener.onResponse(stopPassages);
							}
						}
					};
					
					List<String> ids = new ArrayList<String>();
					for(int i = 0; i < passages.getPassages().size(); i++) {
						ids.add(passages.getPassages().get(i).getTrainId());
					}
					DataController theDataController = weakController.get();
					// The derived id keeps this request apart from the stop request above.
					theDataController.getPassagesOfTrains(context, requestID + ".getPassagesAtStop.getPassagesOfTrain", ids, passageOfTrainslistener, asynchronously);
				} else {
					if (listener != null) {
						listener.onResponse(null);
					}
				}
			}
			
			@Override
			public void onErrorResponse(String error) {
				if (listener != null) {
					listener.onErrorResponse(error);
				}
			}
		};

		final String from = path.getFromStop().getIdentifier();
		final String dir = path.getDirection().getIdentifier();
		getPassagesAtStop(context, requestID + ".getPassagesAtStop", from, dir, passageListener, asynchronously);
		
	}
	
	public RealTimeData getRealTimeData() {
		return mRealTimeData;
	}
	
	/**
	 * The first tick is sent at once; a second call while running does nothing. The handler binds
	 * to the calling thread's Looper.
	 */
	public void startRealTimeTigger() {
		if (mRealTimeHandler == null) {
			mRealTimeHandler = new RealTimeHandler(this);
			mRealTimeHandler.sendEmptyMessage(REALTIME_MESSAGE);
			Log.v("startRealTimeTigger");
		}
	}
	
	/**
	 * Drops a queued tick and runs one now; does nothing when the loop isn't running.
	 */
	public void forceRealTimeTrigger() {
		if (mRealTimeHandler != null) {
			mRealTimeHandler.removeMessages(REALTIME_MESSAGE);
			mRealTimeHandler.sendEmptyMessage(REALTIME_MESSAGE);
		}
	}
	
	/**
	 * Clearing the field also stops a tick whose request is in flight, because the handler checks
	 * that the field still points to it.
	 */
	public void stopRealTimeTigger() {
		if (mRealTimeHandler != null) {
			mRealTimeHandler.removeMessages(REALTIME_MESSAGE);
			mRealTimeHandler = null;
			Log.v("stopRealTimeTigger");
		}
	}

	/**
	 * Always asynchronous; the listener gets a Messages built from every item that parses.
	 */
	public void getMessages(final Context context, final String requestID, final DataReponseListener listener) {
		if (!NetworkHelper.isNetworkAvailable(context)) {
			if (listener != null)
				listener.onErrorResponse("lost net");
			return;
		}
		Request<?> r = this.mAlimRER.getMessages(requestID, 
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray obj) {
						Messages messages = getMessagesFromJson(obj);
						if (listener != null)
							listener.onResponse(messages);
						unregisterResqust(requestID);
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null)
							listener.onErrorResponse(error.getMessage());
						unregisterResqust(requestID);
					}
				});

		this.registerRequest(requestID, r);
	}
	
	public void getPerturbation(final Context context, final String requestID, final DataReponseListener listener) {
		this.getPerturbation(context, requestID, listener, true);
	}
	/**
	 * Reports the list from getPerturbationFromJson, which can be null, or an error for a null
	 * response.
	 */
	public void getPerturbation(final Context context, final String requestID, final DataReponseListener listener, boolean asynchronously) {
		if (!NetworkHelper.isNetworkAvailable(context)) {
			if (listener != null)
				listener.onErrorResponse("lost net");
			return;
		}


		Response.Listener<JSONObject> rep_listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject obj) {
				boolean complete = obj != null;
				try {
					Utils._assert(complete, "response is null!");
					List<Stop> perturbation = getPerturbationFromJson(obj);
					if (listener != null)
						listener.onResponse(perturbation);
				} catch (AssertionError e) {
					if (listener != null)
						listener.onErrorResponse(e.getMessage());
				}
				// Also reached in blocking mode, where nothing is registered under the id, so the
				// call returns without effect.
				unregisterResqust(requestID);
			}
		};
		Response.ErrorListener err_listener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				if (listener != null)
					listener.onErrorResponse(error.getMessage());

				unregisterResqust(requestID);
			}
		};

		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		Response.Listener<JSONObject> default_listener = asynchronously ? rep_listener : future;
		Response.ErrorListener default_err_listener = asynchronously ? err_listener : future;
		Request<JSONObject> r = this.mAlimRER.getStopInLimitedMode(requestID, default_listener, default_err_listener);

		if (asynchronously) {
			this.registerRequest(requestID, r);
		} else {
			try {
				JSONObject reponse = future.get(10, TimeUnit.SECONDS);
				rep_listener.onResponse(reponse);
			} catch (InterruptedException e) {
				err_listener.onErrorResponse(new VolleyError(e));
			} catch (ExecutionException e) {
				err_listener.onErrorResponse(new VolleyError(e));
			} catch (TimeoutException e) {
				err_listener.onErrorResponse(new VolleyError(e));
			}

		}



	}
	
	/**
	 * Reports Information only when it has a non-empty title, otherwise the error "Feed is
	 * empty.".
	 */
	public void getInformation(final Context context, final String requestID, final DataReponseListener listener) {
		if (!NetworkHelper.isNetworkAvailable(context)) {
			if (listener != null)
				listener.onErrorResponse("lost net");
			return;
		}
		Request<?> r = this.mAlimRER.getInformation(requestID, 
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject obj) {
						boolean complete = obj != null;
						try {
							Utils._assert(complete, "response is null!");
							
							Information info = getInformationFromJson(obj);
							
							if (info.getTitle() == null || info.getTitle().equals("")) {
								if (listener != null)
									listener.onErrorResponse("Feed is empty.");
							} else if (listener != null) {
								listener.onResponse(info);
							}
						} catch (AssertionError e) {
							if (listener != null)
								listener.onErrorResponse(e.getMessage());
						}
						unregisterResqust(requestID);
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null)
							listener.onErrorResponse(error.getMessage());
						unregisterResqust(requestID);
					}
				});
		
		this.registerRequest(requestID, r);
	}
	
	
	/**
	 * The remaining time from the train's current position to the path's end, or to the train's
	 * own track end when path is null, summed from the real-time travel times. The snapshot and
	 * the train must exist.
	 */
	public TrainTimeStatus getTimeStatusForTrain(String trainIdentifier, Path path) {
		RealTimeData rtd = getRealTimeData();
		
		double time = 0;
		double base_time = 0;
		
		Train train = rtd.getTrainWithIdentifier(trainIdentifier);
		Track currentTrack = train.getTrack();
		Stop fromStop, toStop;
		double prog_ratio = 0;
		
		// A train on a track starts from that track's start with its progress; a train at a stop
		// uses that stop as both ends and progress 0.
		if (currentTrack != null) {
			prog_ratio = train.getTrackProgress();
			fromStop = currentTrack.getFromStop();
			toStop = currentTrack.getToStop();
		} else {
			fromStop = train.getAtStop();
			toStop = train.getAtStop();
		}
		
		// A track with no travel time in the snapshot adds nothing to either sum.
		List<Track> tracks = getTracksFromStop(fromStop, path == null ? toStop: path.getToStop());
		
		if (tracks != null) {
			for (int i = 0; i < tracks.size(); i++ ){
				TrackTraveTime ttt = rtd.getTravelTimeForTrack(tracks.get(i));
				if (ttt != null){
					// Only the first track is scaled by the part still to run: progress 0.25,
					// estimate 120 and theoretical 100 add 90 and 75.
					if (i == 0) {
						time += ttt.getEstimate() * (1.f-prog_ratio);
						base_time += ttt.getTheorical() * (1.f-prog_ratio);
					} else {
						time += ttt.getEstimate();
						base_time += ttt.getTheorical();
					}
				}
			}
		}
		
		TrainTimeStatus timeStatus = new TrainTimeStatus();
		// Sums are divided by 60 for the status; a second track with 200 and 180 gives 290/60 ≈
		// 4.83 estimated, 255/60 = 4.25 theoretical, ratio ≈ 1.14.
		timeStatus.estimated = time/60.f;
		timeStatus.theoretical = base_time/60.f;
		// With no travel times found both sums stay 0, the ratio is NaN, and timeStateFor still
		// answers on time because the difference 0 is below the default threshold of 300.
		timeStatus.ratio = time/base_time;
		timeStatus.status = timeStateFor(time, base_time);
		
		return timeStatus;
	}
	
	/**
	 * Classifies by the actual-to-theoretical ratio against the shared instance's slow rules, then
	 * forces on-time when the absolute difference is under the always-slow threshold.
	 */
	public TrainTimeState timeStateFor(double actualTime, double theoreticalTime) {
		DataController dataController = DataController.getSharedInstance();
		
		// Checks the shared instance rather than this one, so the answer follows whichever rules
		// the singleton holds.
		if (dataController == null) {
			return TrainTimeState.TRAIN_ON_TIME;
		}
		
		double ratio = actualTime / theoreticalTime;
		SlowRules slowRules = dataController.getSlowRules();
		
		TrainTimeState result;
		// The rules' ratios are the allowed excess over the schedule, so 0.1 means 10% late.
		if (ratio < slowRules.getSlowRatio() + 1) {
			result = TrainTimeState.TRAIN_ON_TIME;
		}
		else if (ratio < slowRules.getVerySlowRatio() + 1) {
			result = TrainTimeState.TRAIN_LATE;
		}
		else {
			result = TrainTimeState.TRAIN_VERY_LATE;
		}
		
		// With default rules, 700 against 600 gives ratio 1.17, so late, but the difference 100 is
		// under 300, so on time; 1000 against 600 stays very late.
		if (Math.abs(actualTime - theoreticalTime) < slowRules.getAlwaysSlowThreshold()) {
			result = TrainTimeState.TRAIN_ON_TIME;
		}
		
		return result;
	}
	
	/**
	 * Offline, a stored weather is returned whatever its age; online, a still-valid one is
	 * returned without a request.
	 */
	public void getWeather(final Context context, final String requestID, final DataReponseListener listener) {
		if (!NetworkHelper.isNetworkAvailable(context)) {
			if (listener != null) {
				if (mWeater != null) {
					listener.onResponse(mWeater);
				} else {
					listener.onErrorResponse("lost net");
				}
			}
			return;
		}

		// A stale value is replaced only after a successful download; a failed one leaves it for
		// the offline path.
		if (mWeater != null && mWeater.isStillValid()) {
			if (listener != null) {
				listener.onResponse(mWeater);
			}
			return;
		}

		Request<?> r = this.mAlimRER.getWeather(requestID,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject obj) {
						boolean complete = obj != null;
						try {
							Utils._assert(complete, "response is null!");
							Weather weather = getWeatherFromJson(obj);
							Utils._assert(weather != null, "weather is incomplete!");
							mWeater = weather;
							mWeater.setDownLoadDate(new Date());
							if (listener != null)
								listener.onResponse(weather);
						} catch (AssertionError e) {
							if (listener != null)
								listener.onErrorResponse(e.getMessage());
						}
						unregisterResqust(requestID);
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null)
					listener.onErrorResponse(error.getMessage());
				unregisterResqust(requestID);
			}
		});

		this.registerRequest(requestID, r);
	}
	
	/*******************************************************************************
	 *                                   SlowRules
     *
     *
     ******************************************************************************/
	public SlowRules getSlowRules() {
		return mSlowRules;
	}
	
	/**
	 * Called on every real-time tick; success swaps in a new SlowRules object whole, and any
	 * failure keeps the current rules.
	 */
	private void downloadSlowRules() {
		if (!NetworkHelper.isNetworkAvailable(mContext)) {
			return;
		}
		// getClass() prints "class " and the full class name, so the id reads "class
		// fr.bramero.rera.data.DataController.downloadSlowRules".
		final String requestID = getClass() + ".downloadSlowRules";
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					try {
						float slowRatio = (float) response.getDouble("slowRatio");
						float verySlowRatio = (float) response.getDouble("verySlowRatio");
						int alwaysSlow = response.getInt("alwaysSlowThreshold");
						int alwaysVerySlow = response.getInt("alwaysVerySlowThreshold");

						// All four values must be present; a missing one keeps the old rules.
						mSlowRules = new SlowRules(slowRatio, verySlowRatio, alwaysSlow, alwaysVerySlow);
					} catch (JSONException e) {
						Log.e("Failed to process json reply: " + e.getMessage());
					}
				}

				unregisterResqust(requestID);
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("Failed to download slow rules: "+ error.getMessage());
				unregisterResqust(requestID);
			}
		};

		// Registered under a fixed id, so a tick that comes before the previous download ends
		// cancels it.
		Request<?> request = mAlimRER.getSlowRules(requestID,
				SLOW_RULES_URL,
				listener,
				errorListener);
		registerRequest(requestID, request);
	}

	
	/*******************************************************************************
	 *                                   RealTimeHandler
     *
     *
     ******************************************************************************/
	private static class RealTimeHandler extends Handler {
		/**
		 * A weak reference, so a pending message does not keep the controller reachable.
		 */
		private final WeakReference<DataController> mController;
		
		RealTimeHandler(DataController controller) {
			mController = new WeakReference<DataController>(controller);
		}
		
		@Override
		public void handleMessage(android.os.Message msg) {
			// The weak reference lets the loop end once the controller is gone. A handler the
			// controller no longer holds (stopped, or replaced by a restart) ends its loop too, so a
			// reply that comes after the stop schedules no further tick.
			final DataController theDataController = mController.get();
			if (theDataController == null || theDataController.mRealTimeHandler != this)
				return;
			// The next tick message is prepared before the request so both callbacks can schedule
			// it.
			final android.os.Message sendMsg = obtainMessage(REALTIME_MESSAGE);
			final Path currentPath = RERApplication.getObservalbleData().getCurrentPath();
			// Without a current path only trains and travel times are fetched; with one, the
			// passages at its start stop in its direction are fetched as well.
			if (currentPath == null) {
				theDataController.getTrainsAndTravelTime(
						RERApplication.getAppContext(),
						new DataController.DataReponseListener() {
							@Override
							public void onResponse(Object obj) {
								RERApplication.getObservalbleData().triggerRealTimeUpdate();
								// Success waits 16 s before the next tick; an error, including no
								// network, waits 2 s.
								sendMessageDelayed(sendMsg, REAL_TIME_UPDATE_INTERVAL);
							}

							@Override
							public void onErrorResponse(String error) {
								RERApplication.getObservalbleData().triggerRealTimeUpdate();
								// Observers are notified on errors too, so they can show the
								// failure state.
								sendMessageDelayed(sendMsg, REAL_TIME_RETRY_INTERVAL);
							}
						});
			} else {
				theDataController.getTrainsAndTravelTimeAndArret(
						RERApplication.getAppContext(),
						currentPath.getFromStop().getIdentifier(),
						currentPath.getDirection().getIdentifier(),
						new DataController.DataReponseListener() {
							@Override
							public void onResponse(Object obj) {
								RERApplication.getObservalbleData().triggerRealTimeUpdate();
								sendMessageDelayed(sendMsg, REAL_TIME_UPDATE_INTERVAL);
							}

							@Override
							public void onErrorResponse(String error) {
								RERApplication.getObservalbleData().triggerRealTimeUpdate();
								sendMessageDelayed(sendMsg, REAL_TIME_RETRY_INTERVAL);
							}
						});
			}

			// Sent on every tick, so the rules are refreshed at the real-time pace.
			theDataController.downloadSlowRules();
		}
	}


}
