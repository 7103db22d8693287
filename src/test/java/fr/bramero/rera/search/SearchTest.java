/*
 * Drives the search activity: stops are typed into the departure and arrival fields and picked
 * from the filtered list, then OK runs the search. An itinerary is handed to the main activity
 * through RERApplication's observable data. A closed stop, or an itinerary through one, is refused
 * with a popup. The closures are loaded before each test because the refusal depends on them.
 */
package fr.bramero.rera.search;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.RERTestBase;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.rvb.RVBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends RERTestBase {

    private RERSearchActivity search;

    @Before
    public void openSearch() throws Exception {
        // The splash loads the closures before any search.
        RVBHelper.initFromWeb(RuntimeEnvironment.getApplication());
        // The activity is built only after the closures have loaded, so picking a closed stop can
        // be checked against them.
        waitFor(() -> !RVBHelper.isInitialisingFromWeb());
        search = Robolectric.buildActivity(RERSearchActivity.class).setup().get();
    }

    private void pick(int field, String typed) {
        ((EditText) search.findViewById(field)).setText(typed);
        // Clicking item 0 picks the first stop matching the typed text for the field being edited.
        shadowOf((ListView) search.findViewById(R.id.list_stop)).performItemClick(0);
    }

    private void ok() throws Exception {
        search.getActionBar().getCustomView().findViewById(R.id.button_ok).performClick();
        // The search runs asynchronously, so isBusy is polled until it ends.
        waitFor(() -> !search.isBusy());
    }

    private static String popupText() {
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // The popup's text is read from its popup_content view.
        return ((TextView) popup.findViewById(R.id.popup_content)).getText().toString();
    }

    @Test
    public void pickedStopsGiveItineraryOnMainScreen() throws Exception {
        pick(R.id.et_depart, "auber");
        pick(R.id.et_arrivee, "vincennes");
        ok();
        Intent main = shadowOf(search).getNextStartedActivity();
        assertEquals(RERMainAcitivity.class.getName(), main.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing main activity forward and drops the
        // activities above it.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The itinerary travels through the application's observable data, not through the intent.
        Itinerary itinerary = RERApplication.getObservalbleData().getCurrentItinerary();
        assertEquals("4", itinerary.getDepartureStop().getIdentifier());
        assertEquals("0", itinerary.getArrivalStop().getIdentifier());
        assertTrue(itinerary.getPaths().size() > 0);
    }

    @Test
    public void closedStopAndItineraryThroughItAreRefused() throws Exception {
        pick(R.id.et_depart, "chatou");
        // Picking a closed stop shows a popup, and the typed text stays in the field.
        assertTrue(popupText().contains("Chatou-Croissy est fermée"));
        assertEquals("chatou", ((EditText) search.findViewById(R.id.et_depart)).getText().toString());
        pick(R.id.et_depart, "rueil");
        pick(R.id.et_arrivee, "germain");
        ok();
        // The itinerary is refused, so no activity is started.
        assertTrue(popupText().contains("n'est pas accessible"));
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
