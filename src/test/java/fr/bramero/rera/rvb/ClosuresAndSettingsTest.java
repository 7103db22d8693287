/*
 * Runs the two server loads the splash starts, the closures through RVBHelper and the settings
 * through MyRerHelper. Both loads are asynchronous and static, so each is waited on by polling its
 * initialising flag until it turns false. Only then are the results checked against the stops in
 * DataController's shared instance.
 */
package fr.bramero.rera.rvb;

import android.app.Application;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import fr.bramero.rera.RERTestBase;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.helper.MyRerHelper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The splash's loads of the closures and the settings from the server. */
public class ClosuresAndSettingsTest extends RERTestBase {

    /**
     * Taken from Robolectric when the test instance is built, which happens once per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void closuresLoadAndTellWhichStopIsClosed() throws Exception {
        RVBHelper.initFromWeb(app);
        // The load runs in the background, and isInitialisingFromWeb turns false once it ends.
        waitFor(() -> !RVBHelper.isInitialisingFromWeb());
        DataController dc = DataController.getSharedInstance(app);
        // Stop "9" must count as closed now.
        assertTrue(RVBHelper.isStopRVB(dc.getStopByIdentifier("9")));
        assertFalse(RVBHelper.isStopRVB(dc.getStopByIdentifier("30"))); // closed only in ten days
        // getRVBRouteMessage must return a message for the itinerary from stop "12" to stop "5".
        assertNotNull(RVBHelper.getRVBRouteMessage(dc.getItinerary(dc.getStopByIdentifier("12"), dc.getStopByIdentifier("5"))));
    }

    @Test
    public void settingsLoad() throws Exception {
        MyRerHelper.initFromWeb(app);
        // Waits for the settings load to end before reading any setting.
        waitFor(() -> !MyRerHelper.isInitialisingFromWeb());
        MyRerHelper.isInitialised();
        assertTrue(MyRerHelper.isCleanlinessActive());
        // The keywords must include the phrase from the loaded settings.
        assertTrue(MyRerHelper.getKeywords(app).contains("trafic normal"));
    }
}
