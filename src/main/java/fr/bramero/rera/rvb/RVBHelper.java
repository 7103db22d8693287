package fr.bramero.rera.rvb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import fr.bramero.rera.data.AlimRER;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.Stop;

import java.util.Date;

/**
 * To get the RVB information the {@link #initFromWeb(Context)} should be called.
 * This retrieved information will be stored locally and can be retrieved
 * through the {@link #initFromLocal(Context)}
 * 
 * Once this helper is initialised, It is static and so shared across instances
 *
 */
public class RVBHelper {
	public static String RVB_PREFS = "fr.bramero.rera";
	/**
	 * Computed once at class load as "fr.bramero.rera.RVB_JSON_KEY". Reassigning RVB_PREFS later
	 * changes the preferences file used but not this key.
	 */
	private static final String RVB_JSON_KEY = RVB_PREFS + ".RVB_JSON_KEY";
	private static boolean mIsInitialised;
	private static AlimRER mAlimRer;
	private static RVBStop[] mRVBStops;
	private static boolean isInitialisingFromWeb = false;

    public static class NotInitialisedException extends Exception {
		private static final long serialVersionUID = 1L;

		NotInitialisedException () {
			super("RVB helper is not initialised. Call init method / check logs for volley error");
        }
        
    }

    /** 
     * Will init the RVB stops from the RVB json.
     * An empty or malformed json leaves this helper not initialised.
     * @param json
     */
	private static void setRvbStopsFromJson(String json) {
		Gson gson = new Gson();

        try{
            // Nothing stored locally comes back as "", so it is treated like malformed json and
            // leaves the helper not initialised.
            if(json.equals("")){
                throw new JsonSyntaxException("Json string is empty!");
            }
			mRVBStops = gson.fromJson(json, RVBStop[].class);
			for(RVBStop rvbStop : mRVBStops){
				String log = rvbStop.mStationId + " is closed from"
						+ rvbStop.getStartDate().toGMTString() + " to "
						+ rvbStop.getEndDate().toGMTString();
				Log.i(RVBHelper.class.getSimpleName(), log);
			}
			// Set only after every stop has parsed and been logged.
			mIsInitialised = true;
        } catch(JsonSyntaxException e){
        	Log.w(RVBHelper.class.getSimpleName(), "Error with JSON", e);
        	mIsInitialised = false;
        }
	}
    
	/**
	 * Initialises the RVB stops from the last locally stored RVB json.
	 * @param context
	 */
	public synchronized static void initFromLocal(Context context) {
		setRvbStopsFromJson(retrieveRVBLocally(context));
	}
	/**
	 * This can be called periodically to get updates to the closed stations
	 * This wil overwrite the locally stored rvb json
	 * @param context
	 */
	public synchronized static void initFromWeb(final Context context) {
		mAlimRer = new AlimRER();
		// Stays true until one of the two listeners below clears it.
		isInitialisingFromWeb = true;
		Log.i(RVBHelper.class.getName() , "Initialising RVB");
		mAlimRer.getRVBStations(new Response.Listener<String>(){
			@Override
    		public void onResponse(String json)  {
				// Stored before parsing, so the local copy is replaced even when this response
				// fails to parse.
				storeRVBLocally(context, json);
				// The character class strips every carriage return, line feed and '|' before
				// logging.
				Log.i(RVBHelper.class.getSimpleName(), "RVB Json retrieved = " + json.replaceAll("[\r\n|\n]", ""));
				setRvbStopsFromJson(json);
				isInitialisingFromWeb = false;
		    }
    }, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				error.printStackTrace();
				Log.w(RVBHelper.class.getSimpleName(), "Error connecting to RVB.json", error);
				// Marks the helper not initialised even if earlier data was loaded. The old stops
				// stay in memory but are not used until a later successful init.
				mIsInitialised = false;
				isInitialisingFromWeb = false;
			}
			
		});
	}
	
	/**
	 * 
	 * @return true if json request is in progress 
	 */
	public static boolean isInitialisingFromWeb() {
		return isInitialisingFromWeb;
	}
	public static void storeRVBLocally(Context context, String json) {
		Log.i(RVBHelper.class.getName() , "Storing json locally");
		SharedPreferences prefs = context.getApplicationContext().
				getSharedPreferences(RVB_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(RVB_JSON_KEY, json);
		editor.commit();
	}
	/**
	 * Will return "" if an RVB json has not been retrieved / stored locally from the server
	 * @param context
	 * @return the stored RVB json
	 */
	public static String retrieveRVBLocally(Context context) {
		SharedPreferences prefs = context.getApplicationContext().
				getSharedPreferences(RVB_PREFS, Context.MODE_PRIVATE);
		return prefs.getString(RVB_JSON_KEY, "");
	}
	
	public static void isInitialised() throws NotInitialisedException {
		if(!mIsInitialised) {
			throw new NotInitialisedException();
		}
	}
	
	public synchronized static String getRVBStationMessage(Stop stop) throws NotInitialisedException {
		isInitialised();
		RVBStop rvbStop = getRVBStop(stop.getIdentifier());
		if(rvbStop == null){
			return null;
		}
		return rvbStop.mStationSelectedMessage;
	}
	
	public synchronized static String getRVBRouteMessage(Itinerary itinerary) 
			throws NotInitialisedException {
		isInitialised();
		
		for (Path path : itinerary.getPaths()) {
			for(Stop stop : path.getStops()) {
				RVBStop rvbStop = getRVBStop(stop.getIdentifier());
				if(rvbStop != null) {
					// Returns the message of the first closed stop found in path and stop order.
					// Later closed stops are not considered.
					return rvbStop.mRouteMessage;
				}
			}
		}
		return null;
	}
	
	public synchronized static boolean isStopRVB(Stop stop) throws NotInitialisedException {
		isInitialised();
		return getRVBStop(stop.getIdentifier()) != null;
	}
	
    /**
     * Never throws. When the helper is not initialised this returns false, because getRVBStop
     * returns null.
     */
    public  synchronized static boolean isStopRVB(String stopId) throws NotInitialisedException {
    	return getRVBStop(stopId) != null;
    }
    
	/**
	 * @return the RVB stop with this id that is closed right now, or null if none
	 * or if this helper is not initialised
	 */
	private synchronized static RVBStop getRVBStop(String stopId) {
		// Not initialised is reported as no match here, so callers that need the exception must
		// check first.
		try {
			isInitialised();
		} catch (NotInitialisedException e) {
			return null;
		}
		Date today = new Date();
		for(RVBStop rvbStop : mRVBStops) {
			if(stopId.equals(rvbStop.mStationId)) {
				// Both bounds are exclusive and the values are epoch milliseconds, so with start
				// 1000 and end 2000 the stop counts as closed only from 1001 to 1999.
				if(today.after(rvbStop.getStartDate()) && today.before(rvbStop.getEndDate())) {			
					return rvbStop;
				}
			}
		}
		return null;
	}
	
	public synchronized static boolean doesIteneraryContainRVB(Itinerary itinerary) throws NotInitialisedException {
		isInitialised();
		
		for (Path path : itinerary.getPaths()) {
			for(Stop stop : path.getStops()) {
				if(isStopRVB(stop)) {
					return true;	
				}
			}
		}
		return false;
	}
	
	/**
	 * Gson fills these fields from the json keys, with dates given as epoch milliseconds.
	 */
	private static class RVBStop {
		@SerializedName("station_id")
		private String mStationId;
		@SerializedName("start_date")
		private long mStartDate;
		@SerializedName("end_date")
		private long mEndDate;
		@SerializedName("rvb_route_msg")
		private String mRouteMessage;
		@SerializedName("rvb_station_selected_msg")
		private String mStationSelectedMessage;
		
		public Date getStartDate() {
			return new Date(mStartDate);
		}
		public Date getEndDate() {
			return new Date(mEndDate);
		}
	}
}
