/*
 * Runs DataController's live-data calls end to end against the stub data server. It covers
 * real-time trains and travel times, SNCF time overrides, departures at a stop and of a train,
 * messages, perturbations, information, weather and the periodic real-time loop. Every
 * asynchronous call goes through reply, which turns a DataReponseListener callback into a return
 * value or a thrown AssertionError, so each test reads as straight-line code. Tests needing
 * another answer start a local HttpServer with serve and point a static or private URL at it,
 * stopping the server in finally.
 */
package fr.bramero.rera.data;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.function.Consumer;

import fr.bramero.rera.RERApplication;
import fr.bramero.rera.RERTestBase;
import fr.bramero.rera.data.models.Information;
import fr.bramero.rera.data.models.Message;
import fr.bramero.rera.data.models.Messages;
import fr.bramero.rera.data.models.Model.Service;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.RealTimeData;
import fr.bramero.rera.data.models.StopPassage;
import fr.bramero.rera.data.models.StopPassages;
import fr.bramero.rera.data.models.TrackTraveTime;
import fr.bramero.rera.data.models.Train;
import fr.bramero.rera.data.models.TrainPassage;
import fr.bramero.rera.data.models.TrainPassages;
import fr.bramero.rera.data.models.TravelTime.TravelSpeedTrend;
import fr.bramero.rera.data.models.Weather;
import fr.bramero.rera.observer.RERObserverMessage;
import fr.bramero.rera.sncf.SNCFTimeHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The live data through DataController and AlimRER from the replacement server. Trains run 05:00-01:30 by its clock. */
public class RealTimeTest extends RERTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The process-wide instance, so a URL changed through its private AlimRER reaches the same
     * object every call here uses.
     */
    private final DataController dc = DataController.getSharedInstance(app);

    /**
     * Passes the call a listener that fills a one-slot array, waits until the slot is set, then
     * returns it or rethrows an error reply as AssertionError carrying the error string. The array
     * exists because the anonymous listener can only capture effectively final locals.
     */
    private Object reply(Consumer<DataController.DataReponseListener> call) throws Exception {
        Object[] reply = new Object[1];
        call.accept(new DataController.DataReponseListener() {
            @Override
            public void onResponse(Object response) {
                reply[0] = response;
            }

            @Override
            public void onErrorResponse(String error) {
                reply[0] = new AssertionError(error);
            }
        });
        // Both callbacks fill the slot, so the wait ends on success and on failure alike.
        waitFor(() -> reply[0] != null);
        if (reply[0] instanceof AssertionError) throw (AssertionError) reply[0];
        return reply[0];
    }

    private RealTimeData realTime() throws Exception {
        return (RealTimeData) reply(l -> dc.getTrainsAndTravelTime(app, l));
    }

    private List<StopPassage> departures(String stop, String dir) throws Exception {
        return ((StopPassages) reply(l -> dc.getPassagesAtStop(app, "test", stop, dir, l))).getPassages();
    }

    /**
     * Resolves the track from one stop id to the other, then reads its travel time in the given
     * snapshot; direction matters, as the SNCF test gets 999 one way and 150 the other.
     */
    private TrackTraveTime time(RealTimeData data, String from, String to) {
        return data.getTravelTimeForTrack(dc.getTrackFromStopId(from, to));
    }

    @Test
    public void realTimeDataGivesTrainsAndTravelTimes() throws Exception {
        RealTimeData data = realTime();
        TrackTraveTime slowed = time(data, "24", "25"); // under the perturbation message
        // Slowed means the estimate exceeds the timetable value and the trend reports slow.
        assertTrue(slowed.getEstimate() > slowed.getTheorical());
        assertEquals(TravelSpeedTrend.TravelSpeedTrendSlow, slowed.getSpeedTrend());
        for (Train train : data.getTrains()) {
            assertNotNull(train.getTerminusStop());
            if (train.getTrack() != null) {
                // The remaining time is the track's estimate scaled by the share still to run: a
                // 300 s estimate at progress 0.25 leaves 225 s, which getTimeStatusForTrain must
                // report in minutes as 3.75.
                double left = data.getTravelTimeForTrack(train.getTrack()).getEstimate() * (1 - train.getTrackProgress());
                assertEquals(left / 60, dc.getTimeStatusForTrain(train.getIdentifier(), null).estimated, 1e-3);
            }
        }
    }

    @Test
    public void sncfTimesLoadAndReplaceTheFeedTimes() throws Exception {
        HttpServer sncf = serve("[{\"arretIdArrivee\":\"SNCF2\",\"arretIdDepart\":\"SNCF3\",\"tempsTheorique\":\"999\"}]");
        String location = SNCFTimeHelper.SNCF_REMOTE_LOCATION;
        // The helper is a private static singleton; clearing it makes initialise build a new one
        // that reads the changed location, and clearing it again in finally keeps later tests off
        // the local server's times.
        Field helper = SNCFTimeHelper.class.getDeclaredField("sncfTimeHelper");
        helper.setAccessible(true);
        try {
            SNCFTimeHelper.SNCF_REMOTE_LOCATION = "http://localhost:" + sncf.getAddress().getPort() + "/";
            helper.set(null, null); // a new process
            SNCFTimeHelper.initialise(app);
            RealTimeData data = realTime();
            // Only the pair the server lists takes its 999; the opposite track keeps the feed's
            // 150, so the replacement is per direction.
            assertEquals(999, time(data, "SNCF2", "SNCF3").getEstimate(), 0);
            assertEquals(150, time(data, "SNCF3", "SNCF2").getEstimate(), 0);
        } finally {
            SNCFTimeHelper.SNCF_REMOTE_LOCATION = location;
            helper.set(null, null);
            sncf.stop(0);
        }
    }

    @Test
    public void travelTimesOverSncfStretchesAreFlagged() throws Exception {
        RealTimeData data = realTime();
        // An itinerary from SNCF1 crosses an SNCF stretch and is flagged; the 3 to 5 path is not.
        assertTrue(data.getTravelTomeForItinerary(itinerary("SNCF1", "5")).containsSncf());
        assertFalse(data.getTravelTimeForPath(itinerary("3", "5").getPaths().get(0)).containsSncf());
    }

    @Test
    public void nextDeparturesAtAStop() throws Exception {
        // At night the list can be empty and the loop passes with nothing checked; otherwise each
        // passage must be at stop 3, served, with a destination, a remark and a train id of at
        // least four characters.
        for (StopPassage passage : departures("3", "A")) {
            assertEquals("3", passage.getStop().getIdentifier());
            assertEquals(Service.ServiceServed, passage.getService());
            assertNotNull(passage.getDestinationStop());
            assertNotNull(passage.getRemark());
            assertTrue(passage.getTrainId().length() >= 4);
        }
    }

    @Test
    public void stopsOfATrainFromTheDepartures() throws Exception {
        List<StopPassage> departures = departures("3", "A");
        // With no departure to borrow a train from, a fixed course id is asked instead so the test
        // still runs.
        String course = departures.isEmpty() ? "ZEUS0500" : departures.get(0).getTrainId(); // none at night
        List<TrainPassage> stops = ((TrainPassages) reply(l -> dc.getPassagesOfTrain(app, "test", course, l))).getPassages();
        // The first stop is the train's departure and the last its terminus, and stop 3, where the
        // course was taken, must be among them.
        assertEquals(Service.ServiceDeparture, stops.get(0).getService());
        assertEquals(Service.ServiceTerminus, stops.get(stops.size() - 1).getService());
        boolean servesStop = false;
        for (TrainPassage stop : stops) {
            assertNotNull(stop.getHour());
            servesStop |= stop.getStop().getIdentifier().equals("3");
        }
        assertTrue(servesStop);
    }

    @Test
    public void departuresOfAPathKeepTheTrainsServingItsEnd() throws Exception {
        // The expected ids are the departures at 6 in direction R that end at SNCF1, in the same
        // order; the path call for 6 to SNCF1 must give exactly those.
        List<String> expected = new ArrayList<>();
        for (StopPassage passage : departures("6", "R")) {
            if (passage.getDestinationStop().getIdentifier().equals("SNCF1")) expected.add(passage.getTrainId());
        }
        Path path = itinerary("6", "SNCF1").getPaths().get(0);
        List<String> kept = new ArrayList<>();
        for (StopPassage passage : ((StopPassages) reply(l -> dc.getPassagesOfTrainForPath(app, "test", path, l))).getPassages()) {
            kept.add(passage.getTrainId());
        }
        assertEquals(expected, kept);
    }

    @Test
    public void messagesLoadAndTheCurrentOneIsSignalled() throws Exception {
        Message first = ((Messages) reply(l -> dc.getMessages(app, "test", l))).getMessages().get(0);
        assertEquals(Message.MessageType.MessageTypeDisturbance, first.getType());
        assertTrue(first.isStopConcerned(dc.getStopByIdentifier("24"), dc.getDirectionWithIndentifier("A")));
        List<Integer> codes = new ArrayList<>();
        // Records every code the observable data sends; setting the current message must send
        // exactly one, UPDATE_CURRENT_MESSAGE.
        RERApplication.getObservalbleData().addObserver((o, message) -> codes.add(((RERObserverMessage) message).getMessageCode()));
        RERApplication.getObservalbleData().setCurrentMessage(first);
        assertEquals(Arrays.asList(RERObserverMessage.UPDATE_CURRENT_MESSAGE), codes);
    }

    @Test
    public void perturbationGivesTheStopsInLimitedMode() throws Exception {
        // The stub's perturbation covers stops 24 and 25, the stretch also checked as slowed in
        // the first test.
        assertEquals(Arrays.asList(dc.getStopByIdentifier("24"), dc.getStopByIdentifier("25")), reply(l -> dc.getPerturbation(app, "test", l)));
    }

    @Test
    public void informationLoads() throws Exception {
        Information information = (Information) reply(l -> dc.getInformation(app, "test", l));
        assertEquals("niveau2", information.getType());
        assertFalse(information.getTitle().isEmpty());
    }

    @Test
    public void weatherLoads() throws Exception {
        Weather weather = (Weather) reply(l -> dc.getWeather(app, "test", l));
        // The stub weather gives 14.5 degrees and icon 02d; the trafic header shows the same value
        // rounded to 15.
        assertEquals(14.5, weather.getTemperature(), 0);
        assertEquals("02d", weather.getWeatherId());
    }

    @Test
    public void weatherWithoutTemperaturesIsAnError() throws Exception {
        HttpServer server = serve("{\"weather\":[{\"icon\":\"02d\"}]}");
        // The base URL is a private instance field of the AlimRER held privately by
        // DataController, so only this controller's requests move to the local server.
        Field alim = DataController.class.getDeclaredField("mAlimRER"), base = AlimRER.class.getDeclaredField("mBaseUrl");
        alim.setAccessible(true);
        base.setAccessible(true);
        try {
            base.set(alim.get(dc), "http://localhost:" + server.getAddress().getPort() + "/");
            reply(l -> dc.getWeather(app, "test", l));
            fail("an incomplete weather");
        } catch (AssertionError expected) {
            assertEquals("weather is incomplete!", expected.getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void realTimeLoopNotifiesObserversAndRetriesSoonerAfterAnError() throws Exception {
        // With no active network the first tick answers at once with an error: observers still get
        // TRIGGER_REALTIME_UPDATE, no data is stored and the next tick is queued 2000 ms ahead.
        // Once the network is back, letting those 2 s pass runs that tick, which stores data and
        // queues the next one 16000 ms ahead.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        List<Integer> codes = new ArrayList<>();
        Observer observer = (o, message) -> codes.add(((RERObserverMessage) message).getMessageCode());
        RERApplication.getObservalbleData().addObserver(observer);
        try {
            shadowOf(cm).setActiveNetworkInfo(null);
            dc.startRealTimeTigger();
            // idle runs only tasks due now, so the first tick runs but the retry it queues stays
            // pending for nextTickIn to read.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(codes.contains(RERObserverMessage.TRIGGER_REALTIME_UPDATE));
            assertNull(dc.getRealTimeData());
            assertEquals(2000, nextTickIn());
            shadowOf(cm).setActiveNetworkInfo(network);
            codes.clear();
            // Advancing exactly 2 s reaches the retry queued above and no further tick.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            waitFor(() -> codes.contains(RERObserverMessage.TRIGGER_REALTIME_UPDATE));
            assertNotNull(dc.getRealTimeData());
            assertEquals(16000, nextTickIn());
        } finally {
            // Stopping the loop and removing the observer keeps ticks and codes from this test out
            // of later ones.
            dc.stopRealTimeTigger();
            RERApplication.getObservalbleData().deleteObserver(observer);
        }
    }

    @Test
    public void stoppedRealTimeLoopStaysStoppedWhenItsPendingReplyComes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<Integer> codes = new ArrayList<>();
        RERApplication.getObservalbleData().addObserver((o, message) -> codes.add(((RERObserverMessage) message).getMessageCode()));
        // Drains what is already due so the next task run is the loop's first tick.
        shadowOf(Looper.getMainLooper()).idle();
        dc.startRealTimeTigger();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the first tick: its request is on its way
        dc.stopRealTimeTigger();
        // The reply to that in-flight request still notifies observers once; from here on nothing
        // more may arrive.
        waitFor(() -> codes.contains(RERObserverMessage.TRIGGER_REALTIME_UPDATE));
        codes.clear();
        shadowOf(cm).setActiveNetworkInfo(null); // a further tick would answer at once
        // Twenty seconds covers both the 2000 ms and the 16000 ms delays, so a tick queued by the
        // late reply would have run and been recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(new ArrayList<Integer>(), codes);
    }

    /**
     * Milliseconds from now to the earliest task on the main looper, read as the loop's next tick;
     * this holds only while no other task is queued sooner.
     */
    private static long nextTickIn() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    /** A local server that answers every request with this body. */
    private static HttpServer serve(String reply) throws Exception {
        // Port 0 lets the system pick a free loopback port, which callers read back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Every path gets the same 200 reply, with the body's byte length as content length.
            byte[] body = reply.getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }
}
