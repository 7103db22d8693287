/*
 * Holds static helpers that pick a colour resource for a travel time from the controller's slow
 * rules, and that save and restore the last searched itinerary as two stop identifiers in
 * ApplicationPreferences. Saving runs on an AsyncTask, while loading resolves the identifiers back
 * through the DataController. A last helper capitalises a remark for display.
 */
package fr.bramero.rera.helper;

import android.os.AsyncTask;
import android.text.TextUtils;

import fr.bramero.rera.R;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.SlowRules;
import fr.bramero.rera.data.models.Stop;
import fr.bramero.rera.data.models.TravelTime;

import java.util.Locale;

public class HelperUtils {

	public static int getColourResIdForTravelTime(TravelTime travelTime) {
		return HelperUtils.getColourResIdForTravelTime(travelTime.getEstimate(), travelTime.getTheorical());
	}

	/**
	 * Stays green_dark when there is no shared controller or when the gap between the two times is
	 * below the always-slow threshold; otherwise the real-to-theoretical ratio is compared with
	 * each configured ratio plus one. For example, 900 against 600 with a threshold of 120 and
	 * ratios of 0.2 and 0.4 gives a gap of 300 and a ratio of 1.5, which exceeds 1.4 and yields
	 * red.
	 */
	public static int getColourResIdForTravelTime(float realTime, float theoricalTime) {

		int returnColour = R.color.green_dark;

		DataController controller = DataController.getSharedInstance();

		if (controller != null) {
			SlowRules slowRules = controller.getSlowRules();

			if (Math.abs(realTime - theoricalTime) >= slowRules.getAlwaysSlowThreshold()) {
				
				
				// With a zero theoretical time the ratio stays 1, so red or orange is reached only
				// if a configured ratio is below zero.
				float slow = 1;
				if (theoricalTime != 0) {
					 slow = realTime / theoricalTime;
				}

				if (slow > slowRules.getVerySlowRatio() + 1) {
					returnColour = R.color.red;
				} else if (slow > slowRules.getSlowRatio() + 1) {
					returnColour = R.color.orange;
				}
			}
		}

		return returnColour;
	}

	/**
	 * Load last searched itinerary from the given preferences
	 * 
	 * @param prefs preferences holding the last searched stops
	 * @param controller controller used to resolve stops and itinerary
	 * @return null if it failed to load from shared pref
	 */
	public static Itinerary loadLastSearchedItinerary(ApplicationPreferences prefs, DataController controller) {
		Itinerary currentItinerary = null;
		
		// Missing keys read as the empty string, so a never-saved itinerary returns null, as does
		// one whose stops the controller no longer resolves.
		String departureStop = prefs.getString("pref_current_itinerary_dep_stop"); 
		String arrivalStop = prefs.getString("pref_current_itinerary_arrive_stop");
		
		
		if (!TextUtils.isEmpty(departureStop) && !TextUtils.isEmpty(arrivalStop)) {
			Stop depStop = controller.getStopByIdentifier(departureStop);
			Stop arriveStop = controller.getStopByIdentifier(arrivalStop);

			if (depStop != null && arriveStop != null) {
				currentItinerary = controller.getItinerary(depStop, arriveStop);
			}
		}

		return currentItinerary;
	}

	
	/**
	 * Expects the itinerary first and the preferences second; any exception, such as a wrong
	 * argument type, ends the task before commit().
	 */
	private static class LocalSaveTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {

			try {
				Itinerary it = (Itinerary) params[0];
				ApplicationPreferences prefs = (ApplicationPreferences) params[1];

				String departureIdentifier = it.getDepartureStop().getIdentifier();
				String arrivalIdentifier = it.getArrivalStop().getIdentifier();

				if (!TextUtils.isEmpty(departureIdentifier) && !TextUtils.isEmpty(arrivalIdentifier)) {

					// Store current itinerary in preferences
					prefs.setString("pref_current_itinerary_arrive_stop", arrivalIdentifier);
					prefs.setString("pref_current_itinerary_dep_stop", departureIdentifier);
					
					// Commits the whole editor of the given preferences instance, so setters other
					// code left pending on it are written here too.
					prefs.commit();
				}

			} catch (Exception e) {
			}

			return null;
		}
	}

	public static void saveLastSearchedItinerary(final Itinerary itinerary, ApplicationPreferences prefs) {
		// Returns at once and writes in the background, so an immediate loadLastSearchedItinerary
		// may still see the previous stops.
		new LocalSaveTask().execute(itinerary, prefs);

	}
	
	public static String formatRemarkForFavorites(String content){
		// Lower-cases the text and upper-cases its first character, so "EN RETARD" becomes "En
		// retard"; an empty string comes back unchanged and a null one throws.
		String favoriteStatus = content.toLowerCase(Locale.getDefault());
        
        if(favoriteStatus.length() > 0){

            String first = favoriteStatus.substring(0,1);

            favoriteStatus = first.toUpperCase(Locale.getDefault()) + favoriteStatus.substring(1);
        }
        return favoriteStatus;
	}
	
}
