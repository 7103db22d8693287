/*
 * Tests the night mode, where a cached file of exception periods decides whether the night screen
 * is lifted and a banner shown, and otherwise the clock's standard rule applies. Each test writes
 * night_mode_exceptions.json into the app's files directory and reads it back through
 * NightHelper.getInstance with a listener. NightHelper keeps a static instance, so the reset hook
 * clears it before and after every test, and each test therefore reads its own file.
 */
package fr.bramero.rera.night;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import fr.bramero.rera.R;
import fr.bramero.rera.RERTestBase;
import fr.bramero.rera.fragment.trafic.RERTraficMessageView;
import fr.bramero.rera.main.RERMainAcitivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NightHelperTest extends RERTestBase {

    /**
     * The message written into the exception period and expected on the banner.
     */
    private static final String MESSAGE = "Trains toute la nuit ce soir";

    /** NightHelper keeps one instance per process, on the first application's files. */
    @Before
    @After
    public void resetNightHelper() throws Exception {
        // Sets the private static field to null through reflection, so the next getInstance builds
        // a new helper from the current file.
        Field instance = NightHelper.class.getDeclaredField("nightHelper");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The exception periods as NightHelper caches them, read back through the app. */
    private static NightHelper cached(long start, long end) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Start and end are written in seconds since the epoch, which is why the tests divide
        // currentTimeMillis by 1000.
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "night_mode_exceptions.json"))) {
            out.write("{\"night_mode\": [{\"start_date\": " + start + ", \"end_date\": " + end + ", \"message\": \"" + MESSAGE + "\"}]}");
        }
        // A one-slot array lets the anonymous listener hand the helper out. read[0] stays null if
        // onSuccess has not run by the time getInstance returns.
        NightHelper[] read = new NightHelper[1];
        NightHelper.getInstance(app, new NightHelper.Listener() {
            @Override
            public void onSuccess(NightHelper helper) {
                read[0] = helper;
            }

            @Override
            public void onFailure(NightHelper helper) {
            }
        }, false);
        return read[0];
    }

    @Test
    public void exceptionPeriodLiftsNightScreenAndShowsItsBanner() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The period runs from an hour ago to an hour ahead, so the current time falls inside it
        // whenever the test runs.
        NightHelper helper = cached(now - 3600, now + 3600);
        assertFalse(helper.isNightModeIncludingOverrides());
        assertTrue(helper.shouldShowNightmodeBanner());
        Activity night = Robolectric.buildActivity(RERNightActivity.class).setup().get();
        // Because the exception lifts night mode, the night activity finishes itself and starts
        // the main activity.
        assertTrue(night.isFinishing());
        assertEquals(RERMainAcitivity.class.getName(), shadowOf(night).getNextStartedActivity().getComponent().getClassName());
        Activity main = Robolectric.buildActivity(RERMainAcitivity.class).setup().get();
        RERTraficMessageView banner = main.findViewById(R.id.layout_message);
        banner.loadNightMode(); // as on resume; the information reply may have taken the banner since
        assertEquals(MESSAGE, ((TextView) banner.findViewById(R.id.button_title)).getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void outsideExceptionPeriodsTheClockDecides() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The period ended an hour ago, so no exception applies. Night mode then equals
        // isStandardNightMode at the time the test runs, and there is no banner or message.
        NightHelper helper = cached(now - 7200, now - 3600);
        assertEquals(NightHelper.isStandardNightMode(), helper.isNightModeIncludingOverrides());
        assertFalse(helper.shouldShowNightmodeBanner());
        assertNull(helper.getNightModeString());
    }

    /** An empty night file holds no data: the screens hear a failure and keep to the clock's rule. */
    @Test
    public void emptyNightFileFails() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Creates the file or truncates it to zero bytes.
        new FileWriter(new File(app.getFilesDir(), "night_mode_exceptions.json")).close();
        // Stays false unless onFailure runs before getInstance returns.
        boolean[] failed = new boolean[1];
        NightHelper.getInstance(app, new NightHelper.Listener() {
            @Override
            public void onSuccess(NightHelper helper) {
            }

            @Override
            public void onFailure(NightHelper helper) {
                failed[0] = true;
            }
        }, false);
        assertTrue(failed[0]);
    }
}
