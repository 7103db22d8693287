/*
 * Reports itinerary usage as log lines and named events. A static set of stop identifiers and a
 * map from how the itinerary was opened to an event template are built once.
 * reportItineraryIfNecessary walks every stop of every path and turns each match into event names
 * passed to trackEvent.
 */
package fr.bramero.rera.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.Stop;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PrimoHelper {
	/**
	 * Matched against Stop.getIdentifier() by string equality, so "14" matches but "014" does not.
	 */
	private static Set<String> mCentralLineStations;
	private static Map<Integer, String> itineraryOpenToTag;

	private static final String CENTRAL_LINE_DEPARTURE_STOP = "stationX_Departure";
	private static final String CENTRAL_LINE_ARRIVAL_STOP = "stationX_Arrival";

	public static final int FAVOURITES = 0;
	public static final int SEARCH = 1;

	static {
		mCentralLineStations = new HashSet<String>();
		mCentralLineStations.add("0");
		mCentralLineStations.add("1");
		mCentralLineStations.add("2");
		mCentralLineStations.add("3");
		mCentralLineStations.add("4");
		mCentralLineStations.add("5");
		mCentralLineStations.add("6");
		mCentralLineStations.add("14");

		itineraryOpenToTag = new HashMap<Integer, String>();
		itineraryOpenToTag.put(FAVOURITES, "stationX_Favourite");
		itineraryOpenToTag.put(SEARCH, "stationX_Search");
	}

	public static void trackPage(Context ctx, String pageName, JSONObject properties) {
		Log.d("PRIMO", "PAGE: " + pageName);
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
			}

		});
	}

	public static void trackEvent(Context ctx, String eventName, JSONObject properties) {
		Log.d("PRIMO", "EVENT: " + eventName);
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
			}

		});
	}

	public static void reportCharlesDeGaulleIfNeeded(Context context, Itinerary itinerary) {
		boolean cdgInPath = false;

		// Scanning stops at the first stop whose identifier is "5", so the log line is written at
		// most once per call.
		for (Path p : itinerary.getPaths()) {
			for (Stop s : p.getStops()) {
				if (s.getIdentifier().equals("5")) {
					cdgInPath = true;
					break;
				}
			}
			if (cdgInPath) {
				break;
			}
		}
		if (cdgInPath) {
			Log.d("CDG", "CDG");
		}
	}

	public static void reportItineraryIfNecessary(Context ctx, Itinerary itinerary, int openId) {

		for (Path p : itinerary.getPaths()) {
			for (Stop s : p.getStops()) {
				if (mCentralLineStations.contains(s.getIdentifier())) {
					// openId must be FAVOURITES or SEARCH, since any other key gives a null
					// template and a NullPointerException; with SEARCH and stop "14" the name is
					// "station14_Search".
					String eventName = itineraryOpenToTag.get(openId).replace("X", s.getIdentifier());
					trackEvent(ctx, eventName, null);
					Log.d("CENTRAL_LINE_PRIMO", eventName);

					// A matching stop that is also the departure adds "station14_Departure" for
					// stop "14", or, if it is the arrival, "station14_Arrival"; a stop found on
					// several paths is reported once per path.
					if (s.getIdentifier().equals(itinerary.getDepartureStop().getIdentifier())) {
						eventName = CENTRAL_LINE_DEPARTURE_STOP.replace("X", s.getIdentifier());
						trackEvent(ctx, eventName, null);
						Log.d("CENTRAL_LINE_PRIMO", eventName);
					} else if (s.getIdentifier().equals(itinerary.getArrivalStop().getIdentifier())) {
						eventName = CENTRAL_LINE_ARRIVAL_STOP.replace("X", s.getIdentifier());
						trackEvent(ctx, eventName, null);
						Log.d("CENTRAL_LINE_PRIMO", eventName);
					}

				}
			}
		}
	}
}
