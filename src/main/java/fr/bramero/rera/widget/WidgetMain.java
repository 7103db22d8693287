/*
 * Drives the home-screen widget entirely through broadcasts. onUpdate and the REFRESH and SWAP
 * actions enqueue one periodic RemoteFetchWorker per widget id, using WorkManager unique work.
 * DATA_FETCH_START shows a loading overlay, and DATA_FETCHED rebuilds the views as either a
 * favourites list or an empty state. Row taps arrive as ITEM_CLICK with fill-in extras and become
 * either a SWAP or an app launch on that favourite. Swapped favourite ids are kept as a JSON list
 * in SharedPreferences under SWAP_KEY, and the id just swapped travels to the worker through
 * swapPressedFavouriteId and the work input data.
 */
package fr.bramero.rera.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.bramero.rera.R;
import fr.bramero.rera.splash.RERSplashActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WidgetMain extends AppWidgetProvider {

    private static final String SWAP = "fr.bramero.rera.widget.SWAP";
    public static final String SWAP_FAVOURITE_ID = "SWAP_FAVOURITE_ID";
    public static final String WIDGET_ITEMS_KEY = "WIDGET_ITEMS_KEYS";
    private static final String ITEM_CLICK = "ITEM_CLICK";
    private static final String REFRESH = "fr.bramero.rera.widget.REFRESH";
    public static final String MAIN_CLICK_FAVOURITE_ID = "MAIN_CLICK_FAVOURITE_ID";
    public static final String DATA_FETCHED = "fr.bramero.rera.widget.DATA_FETCHED";
    public static final String DATA_FETCH_START = "fr.bramero.rera.widget.DATA_FETCH_START";
    public static final String WIDGET_PREFS = "WIDGET_PREFS";
    public static final String SWAP_KEY = "WIDGET_SWAP";
    public static String CONFIGURE = "fr.bramero.rera.widget.ConfigureWidget";

    /**
     * Set by a SWAP in onReceive and read by refreshFromWorker within that same call, then cleared
     * by refreshData; null means the refresh was not caused by a swap.
     */
    private String swapPressedFavouriteId = null;
    // Static: each broadcast gets a new receiver, so only the process's first update replaces the
    // queued refreshes.
    static boolean firstUpdate = true;

    /**
     * Every broadcast PendingIntent here uses request code 0; they stay distinct only because
     * their actions differ, since extras do not count when PendingIntents are matched.
     */
    public static PendingIntent getRefreshIntentForBroadcast(Context context) {
        Intent refresh = new Intent(context, WidgetMain.class);
        refresh.setAction(REFRESH);
        return PendingIntent.getBroadcast(context, 0, refresh,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getSwapIntentForBroadcast(Context context) {
        Intent swap = new Intent(context, WidgetMain.class);
        swap.setAction(SWAP);
        return PendingIntent.getBroadcast(context, 0, swap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getItemClickIntent(Context context) {
        Intent itemClick = new Intent(context, WidgetMain.class);
        itemClick.setAction(ITEM_CLICK);
        // Mutable, or the rows' fill-in intents are dropped.
        return PendingIntent.getBroadcast(context, 0, itemClick,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Opens WidgetConfig; its action must match what the config screen expects when it is launched
     * from inside the widget.
     */
    private static PendingIntent startConfigIntent(Context context) {
        Intent config = new Intent(context, WidgetConfig.class);
        config.setAction(CONFIGURE);
        return PendingIntent.getActivity(context, 0,
                config, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * All FAVE launches share one action and request code, so FLAG_UPDATE_CURRENT is what replaces
     * the favourite id extra with the latest one instead of reusing the first.
     */
    public static PendingIntent startAppIntent(Context context, String favouriteToFollow) {
        Intent openApp = new Intent(context, RERSplashActivity.class);
        openApp.setAction("FAVE");
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        openApp.putExtra(MAIN_CLICK_FAVOURITE_ID, favouriteToFollow);
        return PendingIntent.getActivity(context, 0,
                openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Used by the empty state when the app has no favourites at all; the SHOW_SEARCH extra asks
     * the splash screen to open search.
     */
    private PendingIntent startSearchAppIntent(Context context) {
        Intent openApp = new Intent(context, RERSplashActivity.class);
        openApp.setAction("SEARCH");
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        openApp.putExtra("SHOW_SEARCH", true);
        return PendingIntent.getActivity(context, 0,
                openApp, PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent startAppIntent(Context context) {
        Intent openApp = new Intent(context, RERSplashActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context, 0,
                openApp, PendingIntent.FLAG_IMMUTABLE);
    }



    /**
     * Attached to the loading overlay so taps on it are swallowed: the action matches no branch in
     * onReceive, so the broadcast does nothing.
     */
    private PendingIntent doNothingIntent(Context context) {
        Intent doNothing = new Intent(context, WidgetMain.class);
        doNothing.setAction("DO NOTHING NOW");
        return PendingIntent.getBroadcast(context, 0, doNothing,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Each call builds a fresh layout with the four fixed click targets, because updateAppWidget
     * replaces the whole view; every state below starts from this and adds its own changes.
     */
    private RemoteViews getMainRemoteViews(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_main);
        remoteViews.setOnClickPendingIntent(R.id.refresh, getRefreshIntentForBroadcast(context));
        remoteViews.setOnClickPendingIntent(R.id.config, startConfigIntent(context));
        remoteViews.setOnClickPendingIntent(R.id.loading, doNothingIntent(context));
        remoteViews.setOnClickPendingIntent(R.id.logo, startAppIntent(context));
        return remoteViews;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The first update in the process passes true, re-enqueuing each widget's work with
        // CANCEL_AND_REENQUEUE; later updates pass false and keep whatever work is already queued.
        refreshData(context, appWidgetIds, firstUpdate);
        firstUpdate = false;
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void refreshData(Context context, int[] appWidgetIds, boolean replaceExisting) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            Intent serviceIntent = new Intent(context, RemoteFetchService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            if (swapPressedFavouriteId != null) {
                serviceIntent.putExtra(SWAP_FAVOURITE_ID, swapPressedFavouriteId);
            }
            refreshFromWorker(context, appWidgetIds[i], replaceExisting);
        }
        // Cleared only after the loop, so every widget enqueued in this pass gets the same swap id
        // in its input data.
        swapPressedFavouriteId = null;
    }

    /**
     * Each widget has its own unique work, named "refresh" and its id. With replaceExisting, that
     * widget's request is replaced; with KEEP, an existing request is left as it is.
     */
    private void refreshFromWorker(Context context, int appWidgetId, boolean replaceExisting) {
        // The worker receives the widget id, plus the swapped favourite id when this refresh came
        // from a swap.
        androidx.work.Data data = new androidx.work.Data.Builder()
                .putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putString(SWAP_FAVOURITE_ID, swapPressedFavouriteId).build();
        // Repeats every 30 minutes, above WorkManager's 15-minute minimum for periodic work.
        androidx.work.PeriodicWorkRequest.Builder relauncherWorkRequest = new androidx.work.PeriodicWorkRequest.Builder(
                RemoteFetchWorker.class, 30, TimeUnit.MINUTES);
        relauncherWorkRequest.setInputData(data);

        // REFRESH and SWAP pass true, so the queued request is replaced and the new input data is
        // used. With KEEP, an existing request keeps its old input data.
        ExistingPeriodicWorkPolicy policy = replaceExisting ? ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE : ExistingPeriodicWorkPolicy.KEEP;
        Log.i("JACK", "refreshFromWorker " + replaceExisting);
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("refresh" + appWidgetId, policy, relauncherWorkRequest.build());
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Cancels each removed widget's unique work so deleted widgets stop being refreshed.
        for (int appWidgetId : appWidgetIds) {
            WorkManager.getInstance(context).cancelUniqueWork("refresh" + appWidgetId);
        }
    }

    /**
     * Builds the list state: hides loading, shows the update time and the config button, and binds
     * the list to WidgetService.
     */
    private RemoteViews updateWidgetListView(Context context, int appWidgetId) {
        //which layout to show on widget
        RemoteViews remoteViews = getMainRemoteViews(context);
        remoteViews.setViewVisibility(R.id.loading, View.INVISIBLE);
        remoteViews.setPendingIntentTemplate(R.id.list, getItemClickIntent(context));

        Calendar cal = Calendar.getInstance();
        Date now = new Date();
        cal.setTime(now);
        int hr = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        // The string resource is formatted with hour then minute; at 09:05 it receives 9 and 5.
        remoteViews.setTextViewText(R.id.last_updated_at, String.format(context.getString(R.string.last_updated_at),hr, min));
        remoteViews.setViewVisibility(R.id.last_updated_at, View.VISIBLE);

        remoteViews.setViewVisibility(R.id.config, View.VISIBLE);

        //set adapter to listview
        final Intent i = new Intent(context, WidgetService.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Putting the intent's own URI in its data makes each widget's adapter intent distinct,
        // because Intent equality ignores extras. Without it, all widgets would share one list
        // factory and the same widget id.
        i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.list, i);
        return remoteViews;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Standard widget actions are dispatched by the superclass to onUpdate and onDeleted; the
        // custom actions below fall through to the checks that follow.
        super.onReceive(context, intent);
        try {
            Log.i("JACK", "WIDGET RECEIVED " + intent.getAction() + " : " + (intent.getExtras() != null ? intent.getExtras().toString(): ""));

            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // Falls back to INVALID_APPWIDGET_ID when the extra is absent, as with REFRESH, which
            // updates every widget anyway.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // The row's fill-in extras pick the meaning. A swap id rewrites the action to SWAP so
            // the SWAP branch below handles it; a main-click id opens the app and returns. With
            // neither extra, no branch matches.
            if (intent.getAction().equals(ITEM_CLICK)) {
                if (intent.hasExtra(SWAP_FAVOURITE_ID)) {
                    intent.setAction(SWAP);
                } else if (intent.hasExtra(MAIN_CLICK_FAVOURITE_ID)) {
                    try {
                        startAppIntent(context, intent.getStringExtra(MAIN_CLICK_FAVOURITE_ID)).send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
            if (intent.getAction().equals(DATA_FETCHED)) {
                ///reset to force referesh
                mgr.updateAppWidget(appWidgetId, null);
                String swappedId = intent.getStringExtra(SWAP_FAVOURITE_ID);
                Log.i("JACK", "swappedId " + swappedId);
                Log.i("JACK", "hasWidgetFavorite: " + intent.getBooleanExtra(RemoteFetchWorker.HAS_WIDGET_FAVOURITES, false));
                RemoteViews remoteViews;
                // With widget favourites, the list is shown. Otherwise one of two empty states is
                // shown, depending on whether the app has any favourites at all.
                if (intent.getBooleanExtra(RemoteFetchWorker.HAS_WIDGET_FAVOURITES, false)) {
                    remoteViews = updateWidgetListView(context, appWidgetId);
                    mgr.notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, R.id.list);
                } else {
                    remoteViews = getMainRemoteViews(context);
                    remoteViews.setViewVisibility(R.id.no_favourites, View.VISIBLE);
                    // With no favourites in the app, the button leads to search, and config is
                    // hidden because there is nothing to pick; otherwise the button opens config.
                    if (!intent.getBooleanExtra(RemoteFetchWorker.HAS_APP_FAVOURITES, false)) {
                        remoteViews.setTextViewText(R.id.no_favourites_desc, context.getString(R.string.widget_no_app_favourites_description));
                        remoteViews.setTextViewText(R.id.no_favourites_butt, context.getString(R.string.widget_no_app_favourites_button));
                        remoteViews.setOnClickPendingIntent(R.id.no_favourites, startSearchAppIntent(context));
                        remoteViews.setViewVisibility(R.id.config, View.INVISIBLE);
                    } else {
                        remoteViews.setTextViewText(R.id.no_favourites_desc, context.getString(R.string.widget_no_widget_favourites_description));
                        remoteViews.setTextViewText(R.id.no_favourites_butt, context.getString(R.string.widget_no_widget_favourites_button));
                        remoteViews.setOnClickPendingIntent(R.id.no_favourites, startConfigIntent(context));
                    }
                }
                mgr.updateAppWidget(appWidgetId, remoteViews);
                // Notified again after the new views are applied; the earlier notify ran before
                // the adapter was attached to the widget.
                mgr.notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, R.id.list);
                // After a swap, the list scrolls to the swapped favourite; only the first matching
                // row is used.
                if (swappedId != null) {
                    List listOfTimings = ListProvider.getAdapterList(context);
                    if (listOfTimings != null) {
                        for (int i = 0; i < listOfTimings.size(); i++) {
                            // The list is raw and may hold other types, so only WidgetItemModel
                            // entries are matched by id.
                            if (listOfTimings.get(i) instanceof WidgetItemModel &&
                                    ((WidgetItemModel)listOfTimings.get(i)).getId().equals(swappedId)) {
                                // The match's index is shifted by one; a match at index 2 scrolls
                                // to position 3.
                                int scrollPosition = i + 1;
                                RemoteViews finalRemoteViews = remoteViews;
                                // Delayed 100 ms on the receiving thread's looper so the list can
                                // reload first; partiallyUpdateAppWidget then applies the scroll
                                // without replacing the views.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalRemoteViews.setScrollPosition(R.id.list, scrollPosition);
                                        mgr.partiallyUpdateAppWidget(appWidgetId, finalRemoteViews);
                                    }
                                }, 100);
                                break;
                            }
                        }
                    }
                }
            } else if (intent.getAction().equals(DATA_FETCH_START)) {
                ///show loading
                RemoteViews remoteViews = getMainRemoteViews(context);
                remoteViews.setViewVisibility(R.id.loading, View.VISIBLE);
                mgr.updateAppWidget(appWidgetId, remoteViews);
            } else if (intent.getAction().equals(REFRESH) || intent.getAction().equals(SWAP)) {
                // Toggles the id in the stored list: with ["a","b"] stored, swapping "a" gives
                // ["b"] and swapping "c" gives ["b","c"]. Only the first equal entry is removed.
                if (intent.getAction().equals(SWAP)) {
                    String swapId = intent.getStringExtra(SWAP_FAVOURITE_ID);
                    // An empty JSON array is the default, so the first swap starts from an empty
                    // list.
                    List<String> prevSwaps = new Gson().fromJson(getSharedPreferencesForWidget(context).getString(SWAP_KEY, "[]"),
                            new TypeToken<List<String>>() {
                            }.getType());
                    boolean removed = false;
                    for (int i = 0; i < prevSwaps.size(); i++) {
                        if (prevSwaps.get(i).equals(swapId)) {
                            prevSwaps.remove(i);
                            removed = true;
                            break;
                        }
                    }
                    if (!removed) {
                        prevSwaps.add(swapId);
                    }
                    swapPressedFavouriteId = swapId;
                    // commit writes synchronously, so the new list is saved before the refresh
                    // work is enqueued below.
                    getSharedPreferencesForWidget(context).edit().putString(SWAP_KEY, new Gson().toJson(prevSwaps)).commit();
                }
                // Refreshes every widget of this provider, replacing existing work so the new
                // input data takes effect.
                refreshData(context, AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, this.getClass())),
                        true);
            }
        } catch (Exception e) {
            // Any failure while handling a broadcast is recorded and swallowed, so the receiver
            // never throws back to the system.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The private preferences that hold the widget's stored state, such as the swap list.
     */
    public static SharedPreferences getSharedPreferencesForWidget(Context context) {
        return context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
    }
}
