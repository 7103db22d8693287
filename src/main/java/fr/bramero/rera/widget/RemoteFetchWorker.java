package fr.bramero.rera.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.FavoriteItinerary;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Service Worker responsible for downloading RER itineraries information and launching then a broadcast which in turn will display it on the widget.
 */
public class RemoteFetchWorker extends Worker {
	
	/**
	 * Extra key telling the widget receiver whether the app itself has any favourite itinerary. It
	 * is only put on the intent when the widget has none.
	 */
	public static final String HAS_APP_FAVOURITES = "HAS_APP_FAVOURITES";
	public static final String HAS_WIDGET_FAVOURITES = "HAS_WIDGET_FAVOURITES";
	
	private int appWidgetId = 0;
	
	private String swappedFavouriteId;
	
	private DataController dataController;
	private SharedPreferences widgetSharedPrefs;
	
	public RemoteFetchWorker(@NonNull final Context context, @NonNull final WorkerParameters parameters){
		super(context, parameters);
	}
	
	@NonNull
	@Override
	public Result doWork() {
		widgetSharedPrefs = WidgetMain.getSharedPreferencesForWidget(getApplicationContext());
		
		// An id of 0 is treated as absent, so appWidgetId keeps its default of 0 and broadcasts
		// then carry 0.
		if(getInputData().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) != 0)
			appWidgetId = getInputData().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		
		swappedFavouriteId = getInputData().getString(WidgetMain.SWAP_FAVOURITE_ID);
		
		// JSON array of swapped ids; the "[]" default gives an empty list when nothing has been
		// stored. WidgetConfig clears this key when it opens and when it confirms.
		final List<String> swappedTrains = new Gson().fromJson(WidgetMain.getSharedPreferencesForWidget(getApplicationContext()).getString(WidgetMain.SWAP_KEY, "[]"), new TypeToken<List<String>>() {}.getType());
		
		try {
			fetchDataFromWeb(swappedTrains);
			return (Result.success());
		}
		catch (ExecutionException | TimeoutException | InterruptedException e) {
			// Any fetch error ends the work as failed, and no partial update is broadcast.
			e.printStackTrace();
			return (Result.failure());
		}
	}
	
	private void fetchDataFromWeb(final List<String> swappedList) throws ExecutionException, InterruptedException, TimeoutException {
		final List<String> favourites = WidgetConfig.getStoredFavourites(getApplicationContext());
		
		// Without stored favourites there is nothing to fetch, so the widget view is updated right away.
		
		if(favourites.size() == 0){
			populateWidget(false);
		}
		else {
			new FetchWidgetModel(getApplicationContext(), swappedList, new FetchWidgetModel.Listener() {
				@Override
				public void aboutToStart() {
					showRefreshing();
				}
				
				@Override
				public void onFinished(final List<WidgetItemModel> models) {
					// A null or empty result is reported as a widget without favourites.
					populateWidget(models != null && !models.isEmpty());
				}
			}).justFavourites(true).execute();
		}
	}
	
	/**
	 * Sends a broadcast to the widget with its intent extras containing the information it needs to be populated.
	 * This method does not populate the itinerary info or availability info, the broadcast is the one that will finish this process on the widget side.
	 *
	 * @param hasWidgetFavourites If the widget currently has favourites, which does not necessarily match the user's app favourites
	 */
	private void populateWidget(final boolean hasWidgetFavourites){
		final Intent intent = new Intent();
		intent.setAction(WidgetMain.DATA_FETCHED);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		//If the widget currently has no favourites, we determine if at least one favorite exists in the app
		
		if (!hasWidgetFavourites) {
			dataController = DataController.getSharedInstance(getApplicationContext());
			
			final List<FavoriteItinerary> itineraries = dataController.getFavoriteItineraries();
			if (itineraries != null && !itineraries.isEmpty())
				intent.putExtra(HAS_APP_FAVOURITES, true);
			else
				intent.putExtra(HAS_APP_FAVOURITES, false);
		}
		
		intent.putExtra(HAS_WIDGET_FAVOURITES, hasWidgetFavourites);
		
		// Passed on only when the worker input carried it.
		if (swappedFavouriteId != null)
			intent.putExtra(WidgetMain.SWAP_FAVOURITE_ID, swappedFavouriteId);
		
		//From API 26 on, the broadcast is sent explicitly to each matching receiver
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			sendImplicitBroadcast(getApplicationContext(), intent);
		else //Pre-API 26
			getApplicationContext().sendBroadcast(intent);
	}
	
	/**
	 * Sends a broadcast to the widget to display a "Loading..." message.
	 */
	private void showRefreshing(){
		final Intent intent = new Intent();
		intent.setAction(WidgetMain.DATA_FETCH_START);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			sendImplicitBroadcast(getApplicationContext(), intent);
		else //Pre-API 26
			getApplicationContext().sendBroadcast(intent);
	}
	
	//Sends a copy of the intent to every receiver that matches it, each addressed explicitly
	private static void sendImplicitBroadcast(final Context ctxt, final Intent i){
		final PackageManager pm = ctxt.getPackageManager();
		final List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);
		
		// With no matching receiver nothing is sent. Each copy keeps the action and extras of the
		// original intent.
		for(ResolveInfo resolveInfo : matches){
			final Intent explicit = new Intent(i);
			ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
			
			explicit.setComponent(cn);
			ctxt.sendBroadcast(explicit);
		}
	}
}
