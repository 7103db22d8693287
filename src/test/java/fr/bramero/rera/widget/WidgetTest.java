/*
 * Tests the home-screen widget under Robolectric: its provider, its row service and factory, its
 * configuration screen, its background refresh work and its fetch of each favourite's trains.
 * Before each test, four favourite itineraries are stored and their ids (departure name followed
 * by arrival name) are kept in order. placeWidget stores the first three for the widget, creates
 * the widget through the shadow AppWidgetManager, waits for the data-fetched broadcast and fills
 * the widget's list from the service's factory, as a launcher would. After each test, the
 * process-wide WorkManager is torn down so that queued refreshes cannot run during a later test.
 */
package fr.bramero.rera.widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import fr.bramero.rera.R;
import fr.bramero.rera.RERTestBase;
import fr.bramero.rera.data.AlimRER;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.splash.RERSplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers the Host shadow below in place of Robolectric's plain AppWidgetManager shadow.
 */
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest extends RERTestBase {

    /** The launcher accepts the null views the widget sends to clear itself before an update. */
    @Implements(AppWidgetManager.class)
    public static class Host extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // A null update is dropped, so the host keeps the views it last received.
            if (views != null) super.updateAppWidget(appWidgetId, views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in the order the favourites were added: index 0 is the 4 to 0 itinerary.
     */
    private final List<String> ids = new ArrayList<>();
    /**
     * Set by placeWidget; the widget's refresh is queued as unique work named "refresh" followed
     * by this id.
     */
    private int widget;

    @Before
    public void addFavourites() throws Exception {
        DataController data = DataController.getSharedInstance(app);
        // Each pair is a departure stop identifier followed by an arrival stop identifier.
        for (String[] ends : new String[][]{{"4", "0"}, {"1", "23"}, {"2", "31"}, {"6", "1"}}) {
            Itinerary itinerary = data.getItinerary(data.getStopByIdentifier(ends[0]), data.getStopByIdentifier(ends[1]));
            data.addFavoriteItinery(itinerary, app);
            ids.add(itinerary.getDepartureStop().getLocalizedNamePretty() + itinerary.getArrivalStop().getLocalizedNamePretty());
        }
        // Runs any main-thread work posted while the favourites were added, before the test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopRefreshes() throws Exception {
        // WorkManager keeps one instance per process: this test's refreshes, threads and database end
        // here, not during the next test, whose application starts its own.
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        WorkManagerImpl work = (WorkManagerImpl) instance.get(null);
        // Null when no test has created a WorkManager yet, so there is nothing to stop.
        if (work == null) return;
        // Blocks until the cancellation is recorded.
        work.cancelAllWork().getResult().get();
        ThreadPoolExecutor workers = (ThreadPoolExecutor) work.getConfiguration().getExecutor();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) work.getConfiguration().getTaskExecutor();
        // Waits until no work is running in the processor or in either pool, so closing the
        // database cannot cut off a running worker.
        waitFor(() -> !work.getProcessor().hasWork() && workers.getActiveCount() == 0 && tasks.getActiveCount() == 0);
        work.getWorkDatabase().close();
        workers.shutdown();
        tasks.shutdown();
        // Cleared so that the next getInstance builds a new WorkManager for the next test's
        // application.
        instance.set(null, null);
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Robolectric keeps every broadcast sent since the test began, so this count only grows.
     * Callers save it and then wait for it to rise.
     */
    private int fetched() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (WidgetMain.DATA_FETCHED.equals(i.getAction())) n++;
        return n;
    }

    /** Places the widget and, as its host does, shows the rows of the widget's service in its list. */
    private ListView placeWidget() throws Exception {
        // Only the first three ids are stored, so the fourth favourite never appears in the
        // widget.
        WidgetConfig.storeFavourites(app, ids.subList(0, 3));
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetMain.class, R.layout.widget_main);
        // The first DATA_FETCHED broadcast means the rows are ready to be read.
        waitFor(() -> fetched() > 0);
        // The view Robolectric inflated from the widget's latest RemoteViews.
        ListView list = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.list);
        RemoteViewsServiceRows rows = new RemoteViewsServiceRows();
        list.setAdapter(rows);
        // ListView only creates children for rows that fit. The exact 600 by 4000 size makes every
        // row a child, so the tests can walk them with getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 4000);
        return list;
    }

    /**
     * Stands in for the host's remote adapter: each row is built by the widget's own factory and
     * applied into a real view.
     */
    private class RemoteViewsServiceRows extends BaseAdapter {
        /**
         * Built once per adapter from a newly created service. The intent carries no extras.
         */
        final android.widget.RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(WidgetService.class).create().get().onGetViewFactory(new Intent());

        public int getCount() { return factory.getCount(); }
        public Object getItem(int i) { return null; }
        public long getItemId(int i) { return i; }
        public View getView(int i, View convertView, ViewGroup parent) {
            RemoteViews row = factory.getViewAt(i);
            // Marks the row as a collection child, as a host does for rows of a list widget.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            return row.apply(app, parent);
        }
    }

    private static String text(View row, int id) {
        TextView t = row.findViewById(id);
        // Null when the row has no such view, which is how header rows are told apart from train
        // rows.
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void updateShowsFavouriteTrainsAndRowOpensApp() throws Exception {
        ListView list = placeWidget();
        List<String> shown = new ArrayList<>();
        int trains = 0, missions = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only a favourite's header row has text_depart. The train count restarts at each
            // header, so every favourite may show at most three trains.
            if (text(row, R.id.text_depart) != null) {
                shown.add(text(row, R.id.text_depart) + text(row, R.id.text_arrivee));
                trains = 0;
            } else {
                assertTrue(++trains <= 3);
                // Every train row is expected to have a text_mission view; a non-empty one counts
                // as a named train.
                if (text(row, R.id.text_mission).length() > 0) missions++;
            }
        }
        // The headers appear in the stored order and only for the three chosen favourites.
        assertEquals(ids.subList(0, 3), shown);
        // The server's trains run from 05:00 to 00:35.
        if (LocalTime.now().getHour() >= 6) assertTrue(missions > 0);

        // Each favourite's row opens the app on that favourite.
        for (int i = 0, shownIndex = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.text_depart) == null) continue;
            list.performItemClick(list.getChildAt(i), i, i);
            // Runs the click's pending intent, which starts the splash through the application.
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(RERSplashActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(ids.get(shownIndex++), open.getStringExtra(WidgetMain.MAIN_CLICK_FAVOURITE_ID));
        }
    }

    @Test
    public void configStoresAtMostThreeTickedFavourites() throws Exception {
        WidgetConfig config = Robolectric.buildActivity(WidgetConfig.class).setup().get();
        RecyclerView recycler = config.findViewById(R.id.recycler);
        // Waits for the list to load all four favourites.
        waitFor(() -> recycler.getAdapter().getItemCount() == ids.size());
        for (int i = 0; i < ids.size(); i++) {
            recycler.measure(0, 0);
            // 2000 pixels is tall enough for all four rows, so the row at i is a child of the
            // recycler.
            recycler.layout(0, 0, 600, 2000);
            recycler.getChildAt(i).findViewById(R.id.chkbox_favourited).performClick();
        }
        config.findViewById(R.id.ok).performClick();
        // All four boxes were ticked, but only the first three are kept, in list order.
        assertEquals(ids.subList(0, 3), WidgetConfig.getStoredFavourites(app));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The configuration stores the favourites without trains: each one's row says that none is planned.
        View noTrain = new RemoteViewsServiceRows().getView(1, null, new FrameLayout(app));
        assertEquals(View.VISIBLE, noTrain.findViewById(R.id.no_trains).getVisibility());
        assertEquals(app.getString(R.string.widget_no_trains), text(noTrain, R.id.no_trains));
    }

    @Test
    public void swapRefreshesInBackgroundWithSwappedFavourite() throws Exception {
        ListView list = placeWidget();
        WorkManager work = WorkManager.getInstance(app);
        // The id of the refresh queued when the widget was placed.
        UUID first = work.getWorkInfosForUniqueWork("refresh" + widget).get().get(0).getId();
        int fetches = fetched();
        // The first child is the first favourite's header row, which holds the swap button.
        list.getChildAt(0).findViewById(R.id.swap_direction).performClick();
        waitFor(() -> fetched() > fetches);
        WorkInfo refresh = work.getWorkInfosForUniqueWork("refresh" + widget).get().get(0);
        // A new id shows that the swap replaced the queued refresh instead of keeping it; ENQUEUED
        // means it waits for its next run.
        assertNotEquals(first, refresh.getId());
        assertEquals(WorkInfo.State.ENQUEUED, refresh.getState());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The latest broadcast names the favourite that was swapped.
        assertEquals(ids.get(0), sent.get(sent.size() - 1).getStringExtra(WidgetMain.SWAP_FAVOURITE_ID));
    }

    @Test
    public void everyPlacedWidgetKeepsItsRefresh() throws Exception {
        placeWidget();
        int fetches = fetched();
        // A second widget on the same host, with its own id and its own unique refresh.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetMain.class, R.layout.widget_main);
        waitFor(() -> fetched() > fetches);
        int refreshes = 0;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(RemoteFetchWorker.class.getName()).get())
            if (!info.getState().isFinished()) refreshes++;
        // One unfinished refresh per widget: creating the second did not cancel the first.
        assertEquals(2, refreshes);
    }

    @Test
    public void fetchServiceStaysUntilItHasBroadcastTheRows() throws Exception {
        WidgetConfig.storeFavourites(app, ids.subList(0, 1));
        RemoteFetchService service = Robolectric.buildService(RemoteFetchService.class).create().get();
        // startId 1, the id stopSelf must later match.
        service.onStartCommand(new Intent(), 0, 1);
        // The loading broadcast is out and the fetch runs: the service must not stop yet.
        assertFalse(shadowOf(service).isStoppedBySelf());
        waitFor(() -> fetched() > 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Runs one favourites-only fetch and returns the first model delivered to the listener,
     * waiting until one arrives.
     */
    private List<WidgetItemModel> fetchRows() throws Exception {
        List<List<WidgetItemModel>> rows = new ArrayList<>();
        new FetchWidgetModel(app, null, new FetchWidgetModel.Listener() {
            public void onFinished(List<WidgetItemModel> model) { rows.add(model); }
            public void aboutToStart() { }
        }).justFavourites(true).execute();
        waitFor(() -> !rows.isEmpty());
        return rows.get(0);
    }

    @Test
    public void eachRefreshReadsTheTrafficAgain() throws Exception {
        WidgetConfig.storeFavourites(app, ids.subList(0, 1));
        // The data server's perturbation reply: first the favourite's departure stop, then none.
        String[] perturbed = {"[\"4\"]"};
        // Replaces the controller's private data source with a fake that answers at once, without
        // going to the network.
        Field alim = DataController.class.getDeclaredField("mAlimRER");
        alim.setAccessible(true);
        alim.set(DataController.getSharedInstance(app), new AlimRER() {
            @Override
            public Request<JSONObject> getStopInLimitedMode(String id, Response.Listener<JSONObject> l, Response.ErrorListener e) {
                try {
                    // First fetch: the reply is {"arretsId": ["4"]}. Stop "4" is the departure of
                    // the first favourite, so its row is marked perturbed. With [] the same row is
                    // not.
                    l.onResponse(new JSONObject("{\"arretsId\": " + perturbed[0] + "}"));
                } catch (Exception x) {
                    // A reply that cannot be parsed is passed on as a Volley error instead of
                    // being thrown.
                    e.onErrorResponse(new VolleyError(x));
                }
                // No real request exists, so null is returned because nothing was queued.
                return null;
            }
        });
        // Row 0 is the only favourite's header row.
        assertTrue(fetchRows().get(0).isPertuabtion);
        perturbed[0] = "[]";
        assertFalse(fetchRows().get(0).isPertuabtion);
    }
}
