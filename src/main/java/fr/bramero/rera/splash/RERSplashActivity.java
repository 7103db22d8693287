/*
 * Splash screen that keeps the favourite and search extras from its launch intent in static
 * fields. It then runs a background task that waits at least one second and initialises RVB and
 * MyRER data, each from the web with a local fallback, followed by the SNCF times. Back on the UI
 * thread it opens the beta screen, the night screen or the main screen. The main and beta paths
 * pass the stored extras on and clear them.
 */
package fr.bramero.rera.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.beta.RERBetaActivity;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.helper.MyRerHelper;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.night.NightHelper;
import fr.bramero.rera.night.RERNightActivity;
import fr.bramero.rera.rvb.RVBHelper;
import fr.bramero.rera.sncf.SNCFTimeHelper;

public class RERSplashActivity extends FragmentActivity {

	/**
	 * Static, so the value outlives this activity instance until a later screen start consumes it.
	 */
	private static String faveId;
	private static boolean showSearch;
	private boolean mTaskStarted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("JACK_CREATE", this.getClass().getName()+" CREATED");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_activity);

		// if clicked
		if(getIntent().hasExtra("MAIN_CLICK_FAVOURITE_ID")){
			faveId = getIntent().getStringExtra("MAIN_CLICK_FAVOURITE_ID");
			// Removed so that each extra is read from this intent only once.
			getIntent().removeExtra("MAIN_CLICK_FAVOURITE_ID");
		}

		if(getIntent().hasExtra("SHOW_SEARCH")){
			showSearch = getIntent().getBooleanExtra("SHOW_SEARCH", false);
			getIntent().removeExtra("SHOW_SEARCH");
		}
	}


	@Override public void onResume() {
		super.onResume();
		// The task starts on the first resume only: a pause and resume before it ends must not
		// open the next screen a second time.
		if (!mTaskStarted) {
			mTaskStarted = true;
			new splashTask().execute(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * On the night path the extras are not passed on and the static fields keep their values.
	 */
	private void startApp(boolean isNightModeIncludingOverride) {
		if (isNightModeIncludingOverride) {
			startActivity(new Intent(this, RERNightActivity.class));
			this.finish();
		} else {
			Intent intent = new Intent(this, RERMainAcitivity.class);

			if (faveId != null) {
				intent.putExtra("MAIN_CLICK_FAVOURITE_ID", faveId);
				faveId = null;
			}
			// Only a true value is passed on; false is the default anyway.
			if (showSearch) {
				intent.putExtra("SHOW_SEARCH", showSearch);
				showSearch = false;
			}

			startActivity(intent);
			this.finish();
		}
	}
	// ASYNC TASK : ensure SplashActivity is visible during at least 1 second, and initialise RVB/MyRER
	private class splashTask extends AsyncTask<Context, Void, Context>{
		@Override
		protected Context doInBackground(Context... context) {
			Context param = context[0];
			try {
				// Sets the minimum time the splash stays visible.
				Thread.sleep(1000);

				// RVB
				RVBHelper.initFromWeb(param);

				// Polls once a second with no timeout, so the splash stays up for as long as the
				// web load runs.
				while (RVBHelper
						.isInitialisingFromWeb()) {
					Thread.sleep(1000);
				}

				try {
					// Throws NotInitialisedException when the web load did not succeed, and that
					// exception triggers the local load.
					RVBHelper.isInitialised(); // web sucks, use backup
				} catch (RVBHelper.NotInitialisedException e) {
					RVBHelper.initFromLocal(param);
				}
			} catch (java.lang.InterruptedException e) {
				e.printStackTrace();
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}

			try {
				// MyRER
				MyRerHelper.initFromWeb(param);

				while (MyRerHelper
						.isInitialisingFromWeb()) {
					Thread.sleep(1000);
				}

				try {
					MyRerHelper.isInitialised(); // web sucks, force backup
				} catch (MyRerHelper.NotInitialisedException e) {
					MyRerHelper.initFromLocal(param);
				}
			} catch (java.lang.InterruptedException e) {
				e.printStackTrace();
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}

			// SNCF time helper
			SNCFTimeHelper.initialise(RERSplashActivity.this);
			// param is the activity passed to execute, so onPostExecute can start activities with
			// it and cast it back to Activity.
			return param;
		}

		protected void onPostExecute(final Context param) {

			DataController dataController = DataController.getSharedInstance(param);
			// Traffic opens first only when the user has no favourite itineraries.
			if(dataController.getFavoriteItineraries().size() > 0){
				RERApplication.isOpenTrafic = false;
			}else{
				RERApplication.isOpenTrafic = true;
			}

			// The beta screen is skipped when a search was requested; showSearch is false on this
			// path, so it needs no forwarding.
			if(dataController.needShowBetaActivity(param)
					&& !showSearch){
				Intent intent = new Intent(param, RERBetaActivity.class);
				if (faveId != null) {
					intent.putExtra("MAIN_CLICK_FAVOURITE_ID", faveId);
					faveId = null;
				}
				param.startActivity(intent);
				((Activity)param).finish();
			} else{
				NightHelper.getInstance(param, new NightHelper.Listener() {
					@Override
					public void onFailure(NightHelper nightHelper) {
						// If night status cannot be fetched, the standard night mode decides
						// instead of the override-aware value.
						startApp(NightHelper.isStandardNightMode());
					}

					@Override
					public void onSuccess(NightHelper nightHelper) {
						startApp(nightHelper.isNightModeIncludingOverrides());
					}
				}, true);
			}
		}
	}

}
