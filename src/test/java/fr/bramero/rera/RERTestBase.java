/*
 * Base class for Robolectric tests. Before each test class it makes sure a data server is
 * listening on localhost port 8642, starting one as a child process if needed. After each test it
 * clears the process-wide state the app keeps. Its helpers compute an itinerary, report the map
 * surface as laid out, and run the main looper until a condition holds.
 */
package fr.bramero.rera;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.microedition.khronos.opengles.GL10;

import fr.bramero.rera.data.AlimRER;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.opengl.NativeRenderer;
import fr.bramero.rera.observer.RERObservableData;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the replacement data server once (as the README does) and gives each test a fresh DataController. */
@RunWith(RobolectricTestRunner.class)
public abstract class RERTestBase {

    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Nothing is started if this class has already launched the server or if another process
        // is listening on the port.
        if (server != null || isListening()) return;
        // Output and errors go to target/server.log, and the process is destroyed when the JVM
        // exits.
        server = new ProcessBuilder("java", "stubs/server/AlimServer.java")
                .redirectOutput(new File("target/server.log")).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        // Polls every 100 ms up to 300 times, about 30 s, before the assertion decides.
        for (int i = 0; i < 300 && !isListening(); i++) Thread.sleep(100);
        assertTrue("server started", isListening());
    }

    private static boolean isListening() {
        // A successful connection means something is listening; any failure, such as a refused
        // connection, counts as not listening.
        try (Socket ignored = new Socket("localhost", 8642)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @After
    public void resetDataController() throws Exception {
        // The app's background tasks end with their test, which still holds their DataController.
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // The app keeps one DataController per process; the next test's application has its own files.
        Field instance = DataController.class.getDeclaredField("SHARED_INSTANCE");
        instance.setAccessible(true);
        // Once the static is null, the next getSharedInstance builds a new DataController.
        instance.set(null, null);
        // So does its request queue, whose pending replies are dropped with the test's main looper.
        Field queue = AlimRER.class.getDeclaredField("sQueue");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            // Cancelled, a reply still on its way is not delivered to the next test.
            ((RequestQueue) queue.get(null)).cancelAll(request -> true);
            ((RequestQueue) queue.get(null)).stop();
        }
        // With the field null, the next AlimRER constructor builds a new queue and image loader.
        queue.set(null, null);
        // And its observable data (itinerary, path, observers), which the next test must not inherit.
        RERObservableData data = RERApplication.getObservalbleData(), fresh = new RERObservableData();
        // Observers are dropped first, so none registered by this test receive anything
        // afterwards.
        data.deleteObservers();
        // Every instance field is copied from a newly built object, which restores the
        // constructor's values while keeping the same instance that the application hands out.
        for (Field field : RERObservableData.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (!Modifier.isStatic(field.getModifiers())) field.set(data, field.get(fresh));
        }
    }

    /** The itinerary the search computes between two stops. */
    protected static Itinerary itinerary(String from, String to) {
        // Both stops are looked up by identifier in the shared DataController of the test
        // application.
        DataController dc = DataController.getSharedInstance(RuntimeEnvironment.getApplication());
        return dc.getItinerary(dc.getStopByIdentifier(from), dc.getStopByIdentifier(to));
    }

    /** What the map's GL thread does once its surface is laid out (Robolectric runs no GL thread). */
    protected static void mapLoaded(Context context) {
        // Every call on the proxy GL10 returns null, and the surface is reported as 480 by 800.
        NativeRenderer.getInstance(context).onSurfaceChanged((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[]{GL10.class}, (proxy, method, args) -> null), 480, 800);
        // Idling runs any main-thread work that has been queued so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as the app's host does, until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of idling plus a 20 ms sleep; the final check asserts, so a condition
        // that is still false fails the test.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition reached", condition.call());
    }
}
