package fr.bramero.rera.helper;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class TrackerHelper {

	private static String TAG = "AnalyticsHelper";

	/**
	 * Enregistrement d'une activity sur Firebase
	 *
	 * @param activity activity affichée
	 * @param pagename nom de l'écran
	 */
	public static void trackPage(Activity activity, String pagename) {

		// Uses the application context.
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
		// Records the given name as the current screen for this activity.
		firebaseAnalytics.setCurrentScreen(activity, pagename, null);
	}

	/**
	 * Enregistrement d'un event sur Firebase
	 *
	 * @param activity activity courante
	 * @param eventName nom de l'event
	 */
	public static void trackEvent(Activity activity, String eventName) {

		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
		// An empty bundle, so events carry no parameters.
		Bundle bundle = new Bundle();
		firebaseAnalytics.logEvent(eventName, bundle);
	}
}
