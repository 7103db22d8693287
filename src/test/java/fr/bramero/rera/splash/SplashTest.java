/*
 * Drives the splash screen under Robolectric and checks which screen it opens next: the beta
 * screen on the first two starts and then the main or night screen, a widget favourite carried
 * through beta to the main screen, and a single start even when the splash pauses and resumes.
 * Small helpers build an activity, wait until it has started another, require it to be finishing
 * and read the started intent. The tests also check that a start stores closures, settings and
 * SNCF times in shared preferences, and that an offline start keeps times that are already stored.
 */
package fr.bramero.rera.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

import fr.bramero.rera.R;
import fr.bramero.rera.beta.RERBetaActivity;
import fr.bramero.rera.fragment.PageTest;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.night.NightHelper;
import fr.bramero.rera.night.RERNightActivity;
import fr.bramero.rera.sncf.SNCFTimeHelper;
import fr.bramero.rera.widget.WidgetMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends PageTest {

    /**
     * Polls until the activity has queued a start, then requires that it is finishing, so a screen
     * that opens the next one must also close itself. getNextStartedActivity removes the intent it
     * returns, so a later call sees only a later start, or null.
     */
    private static Intent started(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String next(Activity activity) throws Exception {
        return started(activity).getComponent().getClassName();
    }

    /**
     * Each call builds a fresh splash through setup (create, start, resume). Preferences persist
     * within a test, so successive calls count as successive starts of the app.
     */
    private static String splash() throws Exception {
        return next(Robolectric.buildActivity(RERSplashActivity.class).setup().get());
    }

    /** The splash and the beta screen fall back on the clock's rule when the night file can't be had. */
    private static String mainScreen() {
        // Evaluated at call time, so the expected class follows the clock when the assertion runs.
        return (NightHelper.isStandardNightMode() ? RERNightActivity.class : RERMainAcitivity.class).getName();
    }

    @Test
    public void splashLoadsClosuresSettingsAndTimesThenOpensBeta() throws Exception {
        // The first start goes to beta, and the splash must already have stored its data before it
        // leaves.
        assertEquals(RERBetaActivity.class.getName(), splash());
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("fr.bramero.rera", 0);
        assertTrue(prefs.getString("fr.bramero.rera.RVB_JSON_KEY", "").contains("Chatou-Croissy"));
        assertTrue(prefs.getString("fr.bramero.rera.SETTINGS_JSON_KEY", "").contains("\"cleanliness_form_enabled\": true"));
        // SNCFTimeHelper's store holds its times under the single key "key"; it is empty until a
        // fetch succeeds.
        assertFalse(app.getSharedPreferences("timehelper", 0).getString("key", "").isEmpty());
    }

    @Test
    public void betaOnFirstTwoStartsThenStraightToMain() throws Exception {
        // Each pass is one start followed by a tap on continue. After two passes the third splash
        // skips beta and opens the main screen directly.
        for (int run = 1; run <= 2; run++) {
            assertEquals(RERBetaActivity.class.getName(), splash());
            Activity beta = Robolectric.buildActivity(RERBetaActivity.class).setup().get();
            beta.findViewById(R.id.beta_continue).performClick();
            assertEquals(mainScreen(), next(beta));
        }
        assertEquals(mainScreen(), splash());
    }

    @Test
    public void splashPausedAndResumedOpensNextScreenOnce() throws Exception {
        ActivityController<RERSplashActivity> splash = Robolectric.buildActivity(RERSplashActivity.class).setup();
        // The pause and resume must not queue a second start on top of the first one.
        splash.pause().resume();
        assertEquals(RERBetaActivity.class.getName(), next(splash.get()));
        // The splash tasks run one after another: once a task queued after them has run, each has posted its end.
        CountDownLatch after = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(after::countDown);
        waitFor(() -> after.getCount() == 0);
        // Idling the main looper delivers the ends those tasks posted, so any second start would
        // be queued before the check below.
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the first start was the only one.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void widgetRowOnSecondStartOpensItsFavouriteAfterBetaOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Records one earlier showing of beta, so this start is the second one and beta appears
        // once more.
        dc().addShowBetaActivity(app);
        dc().addFavoriteItinery(itinerary("3", "6"), app);
        // The departure and arrival names joined with no separator, the same form WidgetTest
        // builds its ids in.
        String favourite = "Châtelet-Les HallesLa Défense";
        Intent row = new Intent(app, RERSplashActivity.class).putExtra(WidgetMain.MAIN_CLICK_FAVOURITE_ID, favourite);
        Intent toBeta = started(Robolectric.buildActivity(RERSplashActivity.class, row).setup().get());
        // Built from the intent the splash started, so the favourite extra reaches beta and can be
        // passed on.
        Activity beta = Robolectric.buildActivity(RERBetaActivity.class, toBeta).setup().get();
        beta.findViewById(R.id.beta_continue).performClick();
        // Stored in the inherited controller and main fields rather than in locals.
        controller = Robolectric.buildActivity(RERMainAcitivity.class, started(beta)).setup();
        main = controller.get();
        // The favourites page opens that favourite's itinerary once its row has a departure (none at night).
        assertEquals(favourite, page("favourites").getArguments().getString(WidgetMain.MAIN_CLICK_FAVOURITE_ID));
        // The plain start after it opens the main screen without the favourite.
        Intent plain = started(Robolectric.buildActivity(RERSplashActivity.class).setup().get());
        assertEquals(RERMainAcitivity.class.getName(), plain.getComponent().getClassName());
        // The favourite extra belongs to the widget's start only and is not carried into later
        // starts.
        assertFalse(plain.hasExtra(WidgetMain.MAIN_CLICK_FAVOURITE_ID));
    }

    /** Offline (the times' host doesn't answer here), a start keeps the times an earlier start fetched. */
    @Test
    public void offlineStartKeepsFetchedSncfTimes() {
        SharedPreferences times = RuntimeEnvironment.getApplication().getSharedPreferences("timehelper", 0);
        String fetched = "[{\"arretIdArrivee\":\"SNCF2\",\"arretIdDepart\":\"SNCF3\",\"tempsTheorique\":\"999\"}]";
        // commit writes synchronously, so the value is in place before initialise reads or
        // replaces it.
        times.edit().putString("key", fetched).commit();
        // The fetch fails here, so the stored value must survive instead of being cleared.
        SNCFTimeHelper.initialise(RuntimeEnvironment.getApplication());
        assertEquals(fetched, times.getString("key", ""));
    }
}
