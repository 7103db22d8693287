/*
 * Runs once per process before any activity. It publishes a static application context and a
 * shared RERObservableData, then sets up either crash reporting or the debug logger. It also sets
 * the isOpenTrafic flag from the number of favourite itineraries and counts launches in the
 * default preferences. It supplies a default WorkManager configuration as well, and its static
 * fields hold meaningful values only after onCreate has run.
 */
package fr.bramero.rera;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenbenor.utils.log.LogConfig;

import fr.bramero.rera.data.DataController;
import fr.bramero.rera.observer.RERObservableData;

import java.util.HashSet;

public class RERApplication extends Application implements androidx.work.Configuration.Provider {
	
	/**
	 * Public, not final and true as declared, so onCreate takes the logging branch unless other
	 * code clears it first.
	 */
	public static boolean DEBUG = true;
    private static Context context;
	/**
	 * Created with the class and never replaced, so every caller of getObservalbleData shares one
	 * instance.
	 */
	private static final RERObservableData mObservalbleData = new RERObservableData();

	public static RERObservableData getObservalbleData() {return mObservalbleData;}
	/**
	 * Null until onCreate stores the application context.
	 */
	public static Context getAppContext() { return context;	}
	
	
	private String DEVICE_NAME_KEY = "DEVICE NAME";
	private String SCREEN_INFORMATION_KEY = "SCREEN INFORMATION KEY";
	public static boolean isOpenTrafic = true;
	
	/** True une fois le premier chargement de la HomeActivity termine*/
	private boolean mHasLoadedMainActivity = false; 
	
	/** True pour la premiere lecture de la HomeActivity pour afficher le demarrage*/
	public boolean isFirstLoad(){return !mHasLoadedMainActivity;}
	public void firstLoadComplete(){mHasLoadedMainActivity = true;}
	
	/**
	 * Resolves to "RERApplication.preferences", a private file separate from the default shared
	 * preferences used for the run count.
	 */
	private static final String APP_PREFERENCES_FILE =
			RERApplication.class.getSimpleName() + ".preferences";
	
	private class ApplicationPreferences extends fr.bramero.rera.helper.ApplicationPreferences {
		ApplicationPreferences(Application application) {
			super(application.getSharedPreferences(APP_PREFERENCES_FILE, Context.MODE_PRIVATE));
		}
	}
	
	/** WorkManager's configuration when it starts on demand, as where no startup provider has run. */
	@Override
	public androidx.work.Configuration getWorkManagerConfiguration() {
		return new androidx.work.Configuration.Builder().build();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// The instance is not kept; only what the helper's constructor does with the private
		// preferences file takes effect.
		new ApplicationPreferences(this);

		context = getApplicationContext();
		
		
		if (!DEBUG)
			initialisationCrashLog();
		else
			initialisationLog();

		DataController lDataController = DataController.getSharedInstance(this);
		
		// One or more favourite itineraries sets isOpenTrafic to false; zero favourites sets it to
		// true.
		int myRerCount = lDataController.getFavoriteItineraries().size();
		if(myRerCount > 0)
			RERApplication.isOpenTrafic = false;
		else 
			RERApplication.isOpenTrafic = true;
			

		
		// Number of runs
		SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int lRuns = lPrefs.getInt(NUMBER_OF_RUNS_KEY, 0);
        // commit writes synchronously, so the new count is stored before onCreate returns; a first
        // launch stores 1.
        lPrefs.edit().putInt(NUMBER_OF_RUNS_KEY, lRuns + 1).commit();	
		
	}
	public static final String NUMBER_OF_RUNS_KEY = "NUMBER_OF_RUNS";
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Initialisation des logs
	 */
	private void initialisationLog() {
		com.fenbenor.utils.log.Log.init(this, new LogConfig() {
			@Override
			public HashSet<String> getPackagesToMute() {
				return null;
			}
			@Override
			public HashSet<Class<?>> getClassesToMute() {
				return null;
			}
			@Override
			public byte getLogLevel() {
				return 31;
			}
		});
	}

	/**
	 * Initialisation des logs de crash
	 */
	private void initialisationCrashLog() {
		try {

			// userId
			String userId = null;
		    // The device ID becomes the crash user ID only when READ_PHONE_STATE is granted;
		    // otherwise no user ID is set.
		    int hasReadPhoneStatePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		    if (hasReadPhoneStatePermission == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
				userId = telephonyManager.getDeviceId();
			}
			if (userId != null)
				FirebaseCrashlytics.getInstance().setUserId(userId);

			// Device
			FirebaseCrashlytics.getInstance().setCustomKey(DEVICE_NAME_KEY, Build.MANUFACTURER + " - " + Build.MODEL);

			// Screen Information
			DisplayMetrics lDisplayMetrics = getResources().getDisplayMetrics();
			// Stores a value such as "1080x1920 - density: 3.0". Any exception earlier in the
			// block skips the keys after it and is only printed.
			FirebaseCrashlytics.getInstance().setCustomKey(SCREEN_INFORMATION_KEY, lDisplayMetrics.widthPixels + "x" + lDisplayMetrics.heightPixels + " - density: " + lDisplayMetrics.density);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
