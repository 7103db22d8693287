/*
 * Builds the widget's rows from the user's favourite itineraries on a background thread and stores
 * them as JSON in the widget's shared preferences. The caller sets the justFavourites and
 * justStations options through the chaining setters before execute. onPreExecute calls the
 * listener's aboutToStart. doInBackground builds each row from the itinerary's stops,
 * perturbation, RVB status and train passages, and onPostExecute hands the list to onFinished. The
 * perturbation list is cached in a field and shared by every favourite one task processes.
 */
package fr.bramero.rera.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.fenbenor.utils.NetworkHelper;

import fr.bramero.rera.R;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.FavoriteItinerary;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.PathTravelTime;
import fr.bramero.rera.data.models.RealTimeData;
import fr.bramero.rera.data.models.Stop;
import fr.bramero.rera.data.models.StopPassage;
import fr.bramero.rera.data.models.StopPassages;
import fr.bramero.rera.data.models.Train;
import fr.bramero.rera.helper.HelperUtils;
import fr.bramero.rera.helper.RERFormatHelper;
import fr.bramero.rera.rvb.RVBHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FetchWidgetModel extends AsyncTask<Void, Void, List<WidgetItemModel>> {

	/**
	 * aboutToStart runs from onPreExecute before any work begins; onFinished receives the built
	 * list, or null when there were no favourites.
	 */
	public interface Listener {

		void onFinished(List<WidgetItemModel> model);

		void aboutToStart();

	}

	private final Context context;
	private final DataController dataController;
	private final Listener listener;
	private boolean justFavourites;
	private boolean justStations;
	private final SharedPreferences widgetSharedPreferences;
	/**
	 * Ids of swapped favourites, checked by shouldSwapFavourite and passed to the data controller;
	 * may be null.
	 */
	private final List<String> swapIds;
	/**
	 * This task's perturbation response, asked for once per task, so each refresh reads the
	 * traffic again.
	 */
	private List<Stop> pertubationStops = null;

	public FetchWidgetModel(final Context context, final List<String> swapIds, final Listener listener) {
		this.swapIds = swapIds;
		dataController = DataController.getSharedInstance(context);
		widgetSharedPreferences = WidgetMain.getSharedPreferencesForWidget(context);
		// The DataController and preferences are obtained from the passed context, but only the
		// application context is kept for the background work.
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	/**
	 * Chaining setter: when true, rows follow the ids stored by WidgetConfig instead of every app
	 * favourite, and ids that no longer resolve are pruned from storage.
	 */
	public FetchWidgetModel justFavourites(final boolean justFavourites) {
		this.justFavourites = justFavourites;
		return this;
	}

	/**
	 * Chaining setter: when true, rows carry only the from and to names, and the perturbation, RVB
	 * and train lookups are skipped.
	 */
	public FetchWidgetModel justStations(final boolean justStations) {
		this.justStations = justStations;
		return this;
	}

	@Override
	protected void onPreExecute() {
		Log.i("JACK", "START FETC");
		listener.aboutToStart();
	}

	/**
	 * Linear search using equals, where a null list means nothing is swapped; for swapIds [a, b],
	 * id b gives true.
	 */
	private static boolean shouldSwapFavourite(final List<String> swapIds, final String id) {
		if (swapIds == null) {
			return false;
		}

		for (String sid : swapIds) {
			if (sid.equals(id)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Marks the itinerary perturbed when any stop on any of its paths is in the perturbation list,
	 * matched through List.contains and so through Stop.equals. The list is requested only while
	 * the field is null; if it is still null afterwards, the itinerary counts as not perturbed.
	 */
	private boolean getPertubation(final FavoriteItinerary favoriteItinerary) {
		boolean isPerturbation = false;

		if (pertubationStops == null) {
			Log.i(getClass().getSimpleName(), "Get pertubation");
			dataController.getPerturbation(context,getClass() + ".updateMessageForTrainPassage", new DataController.DataReponseListener() {
				@Override
				public void onResponse(Object response) {
					if(response != null) {
						Log.w(getClass().getSimpleName(), "Could not get purtubation");
						pertubationStops = (List<Stop>) response;
					}
				}

				@Override
				public void onErrorResponse(String errorMsg) {
					Log.w(getClass().getSimpleName(), "Could not get purtubation");
				}
			}, false);
		}

		if (pertubationStops != null) {
			for (Path path : favoriteItinerary.getPaths()) {
				for (Stop pathStop : path.getStops()) {
					if (pertubationStops.contains(pathStop)) {
						isPerturbation = true;
						break;
					}
				}
			}
		}

		// Written to the itinerary as well as returned.
		favoriteItinerary.isPerturbed = isPerturbation;
		return isPerturbation;
	}

	@Override
	protected List<WidgetItemModel> doInBackground(final Void... voids) {
		int numberOfFavourites;
		String favouriteId = null;
		final List<FavoriteItinerary> favourites = dataController.getFavoriteItineraries(swapIds);
		final List<String> storedFavourites = WidgetConfig.getStoredFavourites(context);
		List<WidgetItemModel> result = null;

		if (favourites != null && !favourites.isEmpty()) {
			numberOfFavourites = favourites.size();

			// In justFavourites mode the loop count follows the widget's stored id list, so it can
			// differ from favourites.size().
			if (justFavourites) {
				numberOfFavourites = storedFavourites.size();
				if (favourites.isEmpty()) return null;
			}

			result = new ArrayList<>();

			// Requests trains and travel times when online; both callbacks are empty, and the loop
			// reads real-time data through getRealTimeData.
			if (NetworkHelper.isNetworkAvailable(context)) {
				dataController.getTrainsAndTravelTime(context, new DataController.DataReponseListener() {
					@Override
					public void onResponse(Object response) {

					}

					@Override
					public void onErrorResponse(String errorMsg) {

					}
				}, false);
			}

			for (int i = 0; i < numberOfFavourites; i++) {
				Log.i("JACK", "POPULATING FAVOURITE" + i);
				final WidgetItemModel widgetItemModel = new WidgetItemModel();
				boolean isSwapped = false;
				final FavoriteItinerary favouriteItinerary;

				// When a stored id no longer resolves, it is removed, the count shrinks and i
				// steps back so the id shifted into slot i is read next; the trimmed list is
				// saved. For stored [a, b, c] with b gone, i=1 removes b, then i=1 reads c.
				if (justFavourites) {
					favouriteId = storedFavourites.get(i);
					isSwapped = shouldSwapFavourite(swapIds, storedFavourites.get(i));
					favouriteItinerary = WidgetConfig.getFavouriteItineraryForId(favouriteId, favourites, isSwapped);
					if (favouriteItinerary == null) {
						numberOfFavourites--;
						storedFavourites.remove(i);
						i--;
						WidgetConfig.storeFavourites(context, storedFavourites);
						continue;
					}
				} else {
					// Outside justFavourites mode rows are never swapped and follow the favourites
					// in order.
					isSwapped = false;
					favouriteItinerary = favourites.get(i);
				}

				widgetItemModel.from = favouriteItinerary.getDepartureStop().getLocalizedNamePretty();
				widgetItemModel.to = favouriteItinerary.getArrivalStop().getLocalizedNamePretty();
				widgetItemModel.isSwapped = isSwapped;

				if (justStations) {

					result.add(widgetItemModel);
				} else {
					// A perturbed itinerary gets a flagged row and no train lookup.
					boolean isPertubation = getPertubation(favouriteItinerary);

					if (isPertubation) {
						widgetItemModel.isPertuabtion = isPertubation;
						result.add(widgetItemModel);
					} else {
						try {
							// RVB itineraries get a flagged row and skip the train lookup; if
							// RVBHelper is not initialised, the exception is printed and the train
							// lookup proceeds.
							if (RVBHelper.doesIteneraryContainRVB(favouriteItinerary)) {
								widgetItemModel.isRvb = true;
								result.add(widgetItemModel);
								continue;
							}
						} catch (RVBHelper.NotInitialisedException e) {
							e.printStackTrace();
						}

						// Only the first path is used for passages and travel time.
						final Path path = favouriteItinerary.getPaths().get(0);

						// With no network but existing real-time data, the row carries the
						// no-internet text in error; ListProvider matches that exact string to
						// display it.
						if (!NetworkHelper.isNetworkAvailable(context) && dataController.getRealTimeData() != null) {
							widgetItemModel.error = context.getString(R.string.widget_no_internet);
						} else {
							Log.i(getClass().getSimpleName(), "POPULATING TRAINS FOR" + i);
							Log.i(getClass().getSimpleName(), "Getting passages of train for path");
							dataController.getPassagesOfTrainForPath(context, "", path, new DataController.DataReponseListener() {
								@Override
								public void onResponse(final Object response) {
									Log.i(getClass().getSimpleName(), "Retrieved passages of train for path");

									if (response != null && response instanceof StopPassages) {
										StopPassages stopPassages = (StopPassages) response;
										RealTimeData realTimeData = dataController.getRealTimeData();

										if (realTimeData != null && stopPassages.getPassages().size() > 0) {
											for (StopPassage passage : stopPassages.getPassages()) {
												// Caps each row at three trains; returning ends the
												// whole callback, so later passages are ignored.
												if (widgetItemModel.trains.size() >= 3) return;

												WidgetItemModel.TrainModel train = new WidgetItemModel.TrainModel(widgetItemModel.getIdWithoutSwapping());
												// The mission is the first four characters of the
												// train id, so ids need at least four characters. A
												// '*' marks ids absent from the real-time trains,
												// and ListProvider strips it for display.
												train.mission = passage.getTrainId().substring(0, 4);
												boolean isAPI = false;

												for (final Train realTimeTrain : realTimeData.getTrains()) {
													if (passage.getTrainId().equals(realTimeTrain.getIdentifier())) {
														isAPI = true;
														break;
													}
												}

												if (!isAPI) {
													train.mission += "*";
												}

												train.remark = passage.getRemark();

												// Shortens arrival remarks: 'Train à quai' loses
												// 'Train ' and is capitalised to 'À quai'.
												if (train.remark != null && (train.remark.contains("Train à l'approche") || train.remark.equals("Train à quai"))) {
													train.remark = train.remark.replaceFirst("Train ", "");
													train.remark = StringUtils.capitalize(train.remark);
												}

												// Travel time comes from the same first path for
												// every passage; when it is missing, the unavailable
												// text is shown in black.
												final PathTravelTime travelTime = realTimeData.getTravelTimeForPath(path);

												if (travelTime != null) {
													train.estimatedTime = RERFormatHelper.getIntervalEstimationTime(travelTime.getEstimate());
													train.estimatedTimeColor = context.getResources().getColor(HelperUtils.getColourResIdForTravelTime(travelTime));
												} else {
													train.estimatedTime = context.getString(R.string.info_indispo);
													train.estimatedTimeColor = context.getResources().getColor(R.color.black);
												}

												widgetItemModel.trains.add(train);
											}
										}
									}
								}

								@Override
								public void onErrorResponse(final String errorMsg) {
									Log.i(getClass().getSimpleName(), errorMsg);
								}
							}, false);

						}

						// The row is added whether the passage request succeeds or fails;
						// onErrorResponse only logs.
						result.add(widgetItemModel);
					}

				}
			}

			// Persists the rows under WIDGET_ITEMS_KEY for ListProvider.getAdapterList; commit
			// writes synchronously on this background thread. With no favourites nothing is
			// written and the task returns null.
			widgetSharedPreferences.edit().putString(WidgetMain.WIDGET_ITEMS_KEY, new Gson().toJson(result)).commit();
		}

		return result;
	}

	@Override
	protected void onPostExecute(final List<WidgetItemModel> list) {
		super.onPostExecute(list);
		listener.onFinished(list);
	}
}
