/*
 * Base for the screen tests. It starts RERMainAcitivity through Robolectric either plainly or
 * after a search that is first saved as the last searched itinerary. Helpers click menu rows, find
 * pages and child fragments by tag, read text and run the main looper's clock. Before each test
 * the clock is moved out of the night hours; after it the activity is destroyed and the time zone
 * and shared observable data are reset.
 */
package fr.bramero.rera.fragment;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import fr.bramero.rera.RERApplication;
import fr.bramero.rera.RERTestBase;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.helper.ApplicationPreferences;
import fr.bramero.rera.helper.HelperUtils;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.observer.RERObservableData;

import static org.robolectric.Shadows.shadowOf;

/** Opens the main screen the way its user reaches it; keeps the app's local time out of the night window. */
public abstract class PageTest extends RERTestBase {

    /**
     * Captured at class load and restored after each test, since daytime may replace the default
     * zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    protected ActivityController<RERMainAcitivity> controller;
    protected RERMainAcitivity main;

    @Before
    public void daytime() {
        // The app reads local time; 02:00-04:45 would replace the main screen by the night screen.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 6)
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
    }

    @After
    public void resetApp() {
        // The activity is destroyed first so its observers are gone before the observable data is
        // reset.
        close();
        TimeZone.setDefault(ZONE);
        RERObservableData data = RERApplication.getObservalbleData();
        // Drops observers added by tests and by the closed screen, then returns the current
        // itinerary, app mode and add-to-favourites flag to their start values.
        data.deleteObservers();
        data.setCurrentItinerary(null);
        data.setAppMode(RERObservableData.APP_MODE.Normal);
        data.setIsShowAddToFav(false);
    }

    protected static DataController dc() {
        return DataController.getSharedInstance(RuntimeEnvironment.getApplication());
    }

    /** What RERSearchActivity does on validate, then the main screen it starts. */
    protected RERMainAcitivity search(String from, String to) throws Exception {
        // save returns only once the itinerary can be loaded back, so the screen started below
        // finds it.
        Itinerary itinerary = save(from, to);
        RERApplication.getObservalbleData().setCurrentItinerary(itinerary);
        RERApplication.getObservalbleData().setIsShowAddToFav(true);
        RERApplication.isOpenTrafic = true;
        return start();
    }

    protected static Itinerary save(String from, String to) throws Exception {
        Itinerary itinerary = itinerary(from, to);
        HelperUtils.saveLastSearchedItinerary(itinerary, new ApplicationPreferences());
        // Waits until loading with a fresh ApplicationPreferences gives a non-null itinerary, so
        // later reads never run ahead of the save.
        waitFor(() -> HelperUtils.loadLastSearchedItinerary(new ApplicationPreferences(), dc()) != null);
        return itinerary;
    }

    private void close() {
        // A test that never started a screen has nothing to close.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Starts the main screen; one already open is closed first, as the search's CLEAR_TOP does. */
    protected RERMainAcitivity start() {
        close();
        // setup runs the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(RERMainAcitivity.class).setup();
        return main = controller.get();
    }

    /** A click on the page's row in the sliding menu. */
    protected void menu(Constants.PAGE_ID page) {
        ListView list = main.findViewById(fr.bramero.rera.R.id.menu_listView);
        // A row matches only when its adapter item is the PAGE_ID itself, and both position and id
        // are passed as i; a page absent from the menu clicks nothing.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == page)
                list.performItemClick(list.getChildAt(i), i, i);
    }

    protected Fragment page(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static <T extends Fragment> T child(Fragment page, Class<T> type) {
        // Child fragments are looked up with their class name as tag, so this returns null for a
        // child added under another tag.
        return type.cast(page.getChildFragmentManager().findFragmentByTag(type.getName()));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets the main looper's clock run, for the app's delayed steps. */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Like waitFor, with the main looper's clock running too. */
    protected static void until(Callable<Boolean> condition) throws Exception {
        // Each poll first moves the main looper 50 ms, so posted and delayed work keeps running
        // while waitFor polls.
        waitFor(() -> {
            advance(50);
            return condition.call();
        });
    }
}
