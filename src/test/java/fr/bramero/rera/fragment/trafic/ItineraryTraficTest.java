/*
 * Drives the trafic page of the main screen after a search or from the menu. It checks the header,
 * the train list, weather, the perturbation card, the landscape legend, map touches, locating the
 * user, passage polling and the train list's accessibility. Inner state is reached through child
 * fragments looked up by class name, through the page's polling Handler read by reflection, and by
 * walking the main looper's private message queue. Some tests change shared pieces before
 * searching, such as the active network or AlimRER's Volley queue, so every request the page makes
 * meets them.
 */
package fr.bramero.rera.fragment.trafic;

import android.Manifest;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.data.AlimRER;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.data.models.StopPassage;
import fr.bramero.rera.fragment.PageTest;
import fr.bramero.rera.fragment.twitter.RERTwitterFragment;
import fr.bramero.rera.observer.RERObserverMessage;
import fr.bramero.rera.opengl.RERRendererListener;
import fr.bramero.rera.opengl.RERSurfaceView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItineraryTraficTest extends PageTest {

    @Test
    public void searchShowsHeaderAndNextTrains() throws Exception {
        search("3", "6");
        Fragment page = page("trafic");
        View header = child(page, RERTraficHeaderFragment.class).getView();
        assertEquals("Châtelet-Les Halles", text(header, R.id.text_depart));
        assertEquals("La Défense", text(header, R.id.text_arrivee));
        View trains = child(page, RERTraficListTrainFragment.class).getView();
        // The loader hides once the passages reply arrives, whether it holds trains or none.
        waitFor(() -> trains.findViewById(R.id.layout_loader).getVisibility() == View.GONE);
        List<StopPassage> passages = child(page, RERTraficListTrainFragment.class).getTrainPassage();
        ListView list = trains.findViewById(R.id.list_train);
        // The list shows at most three trains, fewer when fewer passages came, and the empty item
        // shows exactly when none did.
        assertEquals(Math.min(3, passages.size()), list.getCount());
        assertEquals(passages.isEmpty(), trains.findViewById(R.id.emptyitem).getVisibility() == View.VISIBLE);
        for (int i = 0; i < list.getChildCount(); i++)
            assertTrue(text(list.getChildAt(i), R.id.text_mission).startsWith(passages.get(i).getTrainId().substring(0, 4)));
        // No message concerns this path: setSmallPerturbed turns the follow views' times green.
        for (int follow : new int[]{R.id.layout_follow, R.id.layout_follow_next}) {
            TextView time = header.findViewById(follow).findViewById(R.id.text_estimate_time);
            // Polled because the colour is set only after the messages reply arrives.
            waitFor(() -> time.getCurrentTextColor() == main.getColor(R.color.green_dark));
        }
    }

    @Test
    public void headerShowsServerWeather() throws Exception {
        search("18", "1");
        View header = child(page("trafic"), RERTraficHeaderFragment.class).getView();
        waitFor(() -> header.findViewById(R.id.layout_weather).getVisibility() == View.VISIBLE);
        // stubs/server/data/weather.json: "peu nuageux", 14.5 degrees.
        assertEquals("peu nuageux, 15 °C", text(header, R.id.textView_weather));
    }

    @Test
    public void lastSearchFromMenu() throws Exception {
        save("1", "7");
        start();
        // A plain start has no current itinerary, so the page must take its stops from the saved
        // last search.
        assertNull(RERApplication.getObservalbleData().getCurrentItinerary());
        menu(Constants.PAGE_ID.TraficLastSearched);
        View header = child(page("last_searched_trafic"), RERTraficHeaderFragment.class).getView();
        assertEquals("Nation", text(header, R.id.text_depart));
        assertEquals("Nanterre-Ville", text(header, R.id.text_arrivee));
    }

    @Test
    public void perturbedPathShowsLatestPostThenPosts() throws Exception {
        search("3", "28");
        waitFor(() -> {
            Fragment card = child(page("trafic"), RERTraficPerturbationFragment.class);
            // The card fragment can exist before its content shows, so both are checked.
            return card != null && card.getView().findViewById(R.id.item_main_content).isShown();
        });
        View card = child(page("trafic"), RERTraficPerturbationFragment.class).getView();
        assertTrue(text(card, R.id.textView_message).startsWith("Trafic ralenti entre Val de Fontenay"));
        // Clicking the card switches the main screen to the twitter page.
        card.findViewById(R.id.item_main_content).performClick();
        assertTrue(page("twitter") instanceof RERTwitterFragment);
    }

    @Test
    public void rotationShowsLandscapeLegend() throws Exception {
        search("3", "6");
        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change rebuilds the page in landscape; until keeps the clock running
        // while the landscape child appears and its legend fades in to full alpha.
        controller.configurationChange(new Configuration(main.getResources().getConfiguration()));
        until(() -> child(page("trafic"), RERTraficLandscapeFragment.class) != null);
        View legend = child(page("trafic"), RERTraficLandscapeFragment.class).getView().findViewById(R.id.legend);
        until(() -> legend.getAlpha() == 1);
        // In landscape the action bar is hidden.
        assertFalse(main.getActionBar().isShowing());
    }

    @Test
    public void touchesReachTheRenderer() throws Exception {
        search("3", "6");
        RERSurfaceView map = page("trafic").getView().findViewById(R.id.gl_layout);
        List<String> calls = new ArrayList<>();
        // A dynamic proxy records the name of each listener method called, in order, so no class
        // implementing every method is needed.
        map.setRendererListener((RERRendererListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RERRendererListener.class}, (proxy, method, args) -> calls.add(method.getName())));
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        // Only the ends are fixed: the down starts a touch and the up ends it, whatever the move
        // produced between.
        assertEquals("onOPENGLTouchBegin", calls.get(0));
        assertEquals("onOPENGLTouchEnd", calls.get(calls.size() - 1));
    }

    @Test
    public void headerLocateGivesPosition() throws Exception {
        search("3", "6");
        mapLoaded(main);
        LocationManager manager = gpsOn();
        List<Location> positions = new ArrayList<>();
        RERApplication.getObservalbleData().addObserver((o, m) -> {
            if (((RERObserverMessage) m).getMessageCode() == RERObserverMessage.TRIGGER_SET_OPENGL_LOCATION)
                positions.add((Location) ((RERObserverMessage) m).getData());
        });
        // The header's locate button starts locating; the simulated fix must reach observers as
        // TRIGGER_SET_OPENGL_LOCATION with its latitude, and the screen must then no longer be
        // busy.
        child(page("trafic"), RERTraficHeaderFragment.class).getView().findViewById(R.id.button_geo).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8617);
        here.setLongitude(2.347);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
        waitFor(() -> !positions.isEmpty());
        assertEquals(48.8617, positions.get(0).getLatitude(), 1e-6);
        assertFalse(main.isBusy());
    }

    /** Lets the app locate the user, by GPS. */
    private LocationManager gpsOn() {
        // Grants fine location and enables the GPS provider before the app asks for a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = main.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    @Test
    public void locationArrivingWhilePausedStillEndsLocate() throws Exception {
        start();
        mapLoaded(main);
        LocationManager manager = gpsOn();
        // locate marks the screen busy until a fix arrives.
        main.locate();
        assertTrue(main.isBusy());
        controller.pause();
        // The fix arrives while the screen is paused; advance(0) runs what it posted, and after
        // resuming the busy state must already be cleared.
        shadowOf(manager).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        advance(0);
        controller.resume();
        assertFalse(main.isBusy());
    }

    @Test
    public void messageBannerWinsOverInformation() throws Exception {
        start();
        View hello = child(page("trafic"), RERTraficHelloFragment.class).getView();
        // Once the information layout shows, 600 ms more must not bring up the message layout.
        waitFor(() -> hello.findViewById(R.id.layout_message_info).isShown());
        advance(600);
        assertFalse(hello.findViewById(R.id.layout_message).isShown());
    }

    @Test
    public void passagesPollingKeepsOneLoop() throws Exception {
        // Offline, each poll's reply ("lost net") comes at once and queues the next poll.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        search("3", "6");
        // The page's polling Handler; polls counts its still-queued messages with what 1002.
        Handler first = poller();
        assertEquals(1, polls(first));
        // Picking a path asks for a poll at once: it replaces the queued one.
        RERApplication.getObservalbleData().setCurrentPath(RERApplication.getObservalbleData().getCurrentPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, polls(first));
        // A request still in flight when the page stops answers after it: it queues no poll.
        controller.pause().stop();
        first.sendEmptyMessage(1002);
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After restarting, the old handler has nothing queued, and the handler read again from
        // the page has exactly one poll.
        assertEquals(0, polls(first));
        assertEquals(1, polls(poller()));
    }

    private Handler poller() throws Exception {
        // The handler is a private field, reached by reflection on the current page fragment.
        Field handler = RERTraficFragment.class.getDeclaredField("mUpdateTrainsDataHandler");
        handler.setAccessible(true);
        return (Handler) handler.get(page("trafic"));
    }

    private static int polls(Handler handler) {
        int n = 0;
        // Walks the queue's private linked list from mMessages through next without running
        // anything, counting messages for this handler with what 1002.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            n += m.getTarget() == handler && m.what == 1002 ? 1 : 0;
        return n;
    }

    @Test
    public void helloLocateAnsweredAfterRotation() throws Exception {
        start();
        mapLoaded(main);
        LocationManager manager = gpsOn();
        // Locate is pressed on the hello screen; the rotation below rebuilds the page's children,
        // so the fix lands after that view is detached, and busy must still clear.
        child(page("trafic"), RERTraficHelloFragment.class).getView().findViewById(R.id.button_geo).performClick();
        assertTrue(main.isBusy());
        // Turning the phone rebuilds the page's children: the fix comes to a detached hello screen.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(main.getResources().getConfiguration()));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isBusy());
    }

    @Test
    public void pickedPathIsSpokenByItsStops() throws Exception {
        search("23", "35");
        View header = child(page("trafic"), RERTraficHeaderFragment.class).getView();
        ((ListView) header.findViewById(R.id.list_paths)).performItemClick(null, 1, 1);
        TextView from = header.findViewById(R.id.text_depart);
        assertEquals("Vincennes", from.getText().toString());
        // The content description is the from_stop string, a space, then the stop name, so a
        // screen reader speaks the stop with its role.
        assertEquals(main.getString(R.string.from_stop) + " " + from.getText(), from.getContentDescription().toString());
    }

    @Test
    public void perturbedPathWithoutPosts() throws Exception {
        // The data server always has posts: this queue answers the posts request with none.
        Network server = new BasicNetwork(new HurlStack());
        // Requests whose URL ends in /posts get "[]"; everything else goes to the stub server
        // through a plain network with no cache.
        RequestQueue queue = new RequestQueue(new NoCache(), request -> request.getUrl().endsWith("/posts")
                ? new NetworkResponse("[]".getBytes()) : server.performRequest(request));
        List<String> done = new ArrayList<>();
        queue.addRequestFinishedListener(request -> done.add(request.getUrl()));
        queue.start();
        Field shared = AlimRER.class.getDeclaredField("sQueue");
        shared.setAccessible(true);
        // AlimRER's queue is a static field, so every request the page makes goes through this
        // queue.
        shared.set(null, queue);
        search("3", "28");
        // The wait is on the posts request finishing, since the card's hidden content is also its
        // state before any reply.
        waitFor(() -> done.stream().anyMatch(url -> url.endsWith("/posts")));
        View card = child(page("trafic"), RERTraficPerturbationFragment.class).getView();
        assertFalse(card.findViewById(R.id.item_main_content).isShown());
    }

    @Test
    public void trainListSpokenOnceItHasTrains() throws Exception {
        // Offline, no reply replaces the lists given below.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        search("3", "6");
        RERTraficListTrainFragment trains = child(page("trafic"), RERTraficListTrainFragment.class);
        View list = trains.getView().findViewById(R.id.list_train);
        // An empty list must make the list view not important for accessibility; one passage turns
        // it back to auto.
        trains.setTrainPassage(new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, list.getImportantForAccessibility());
        StopPassage passage = new StopPassage();
        passage.setTrainId("ZEUS12");
        passage.setRemark("12:34");
        trains.setTrainPassage(Collections.singletonList(passage));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, list.getImportantForAccessibility());
    }
}
