/*
 * Runs the widget refresh as a started service and reports its progress to the widget through
 * broadcasts. onStartCommand reads the widget id, the swapped favourite id and the stored swap
 * list. It then either reports at once that the widget has no favourites or starts a
 * FetchWidgetModel limited to the widget's stored favourites. That task's start sends
 * DATA_FETCH_START, and its end sends DATA_FETCHED with the widget id and favourite flags, after
 * which the service stops itself.
 */
package fr.bramero.rera.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.bramero.rera.R;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.FavoriteItinerary;

import java.util.List;

/**
 * Network requests for the widget. Notifies that it is
 * finished with intents.
 */
public class RemoteFetchService extends JobIntentService {

	public static final String HAS_APP_FAVOURITES = "HAS_APP_FAVOURITES";
	public static final String HAS_WIDGET_FAVOURITES = "HAS_WIDGET_FAVOURITES";
	private DataController dataController;
	/**
	 * Stays INVALID_APPWIDGET_ID unless the start intent carries a widget id; it is echoed in
	 * every broadcast.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private SharedPreferences widgetSharedPrefs;
	private String swappedFavouriteId;

	@Override
	public void onCreate() {
		super.onCreate();

		// From Android 8 the service goes to the foreground with a minimal notification. The
		// channel, named after the app, is created before the notification that uses it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			final String id = getString(R.string.app_name);
			final NotificationChannel channel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);

			final Notification notification = new Notification.Builder(this, id)
					.setContentTitle(getString(R.string.app_name))
					.setSmallIcon(R.drawable.ic_notification)
					.build();

			startForeground(1, notification);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		widgetSharedPrefs = WidgetMain.getSharedPreferencesForWidget(this);

		if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		swappedFavouriteId = intent.getStringExtra(WidgetMain.SWAP_FAVOURITE_ID);
		// Swap ids are stored as a JSON array; the default '[]' yields an empty list when none
		// were saved.
		final List<String> swapped = new Gson().fromJson(WidgetMain.getSharedPreferencesForWidget(this).getString(WidgetMain.SWAP_KEY, "[]"), new TypeToken<List<String>>() {}.getType());

		fetchDataFromWeb(swapped);
		return super.onStartCommand(intent, flags, startId);
	}

	private void fetchDataFromWeb (final List<String> swapIds) {

		// With no widget favourites stored there is nothing to fetch, so the result is broadcast
		// at once with hasFavourites false.
		if (WidgetConfig.getStoredFavourites(this).size() == 0) {
			populateWidget(false);
		} else {
			new FetchWidgetModel(this, swapIds, new FetchWidgetModel.Listener() {
				@Override
				public void onFinished(List<WidgetItemModel> model) {
					// A null or empty result counts as no widget favourites.
					populateWidget(model != null && !model.isEmpty());
				}

				@Override
				public void aboutToStart() {
					showRefreshing();
				}
			}).justFavourites(true).execute();
		}
	}

	/**
	 * The work runs from onStartCommand, so this stays empty.
	 */
	@Override
	protected void onHandleWork(final Intent intent) {

	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	private void populateWidget(final boolean hasFavourites) {
		final Intent intent = new Intent();
		intent.setAction(WidgetMain.DATA_FETCHED);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// Only when the widget has no favourites does the broadcast also say whether the app
		// itself has any.
		if (!hasFavourites) {
			dataController = DataController.getSharedInstance(RemoteFetchService.this);
			List<FavoriteItinerary> favourites = dataController.getFavoriteItineraries();

			if (favourites != null && !favourites.isEmpty()) {
				intent.putExtra(HAS_APP_FAVOURITES, true);
			} else {
				intent.putExtra(HAS_APP_FAVOURITES, false);
			}
		}

		intent.putExtra(HAS_WIDGET_FAVOURITES, hasFavourites);
		// The swapped id is echoed back only when the start intent carried one.
		if (swappedFavouriteId != null) intent.putExtra(WidgetMain.SWAP_FAVOURITE_ID, swappedFavouriteId);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			sendImplicitBroadcast(getApplicationContext(), intent);
		} else {
			sendBroadcast(intent);
		}

		// Stops the service once the final result has been broadcast.
		stopSelf();
	}

	private void showRefreshing() {
		final Intent intent = new Intent();
		intent.setAction(WidgetMain.DATA_FETCH_START);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			sendImplicitBroadcast(getApplicationContext(), intent);
		} else {
			sendBroadcast(intent);
		}
	}

	/**
	 * Android 8 stops delivering most implicit broadcasts to manifest-declared receivers. This
	 * resolves every receiver matching the intent and sends each an explicit copy addressed to its
	 * component; with no match, nothing is sent.
	 */
	private static void sendImplicitBroadcast(Context ctxt, Intent i) {
		PackageManager pm=ctxt.getPackageManager();
		List<ResolveInfo> matches=pm.queryBroadcastReceivers(i, 0);

		for (ResolveInfo resolveInfo : matches) {
			Intent explicit=new Intent(i);
			ComponentName cn=
					new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
							resolveInfo.activityInfo.name);

			explicit.setComponent(cn);
			ctxt.sendBroadcast(explicit);
		}
	}
}
