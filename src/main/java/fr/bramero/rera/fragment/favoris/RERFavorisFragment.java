/*
 * Shows the user's saved favorite itineraries in a pull-to-refresh list and fills each row
 * asynchronously with the next departure and an estimated travel time fetched through
 * DataController. The list is rebuilt from DataController's stored favorites when the view is
 * created, on pull-to-refresh and every 20 seconds while the fragment is started. Each rebuild
 * also re-requests the perturbed stops and service messages, which mark rows as disturbed, and the
 * general information, which can raise a popup. Row clicks and deletions arrive as
 * RERObserverMessage notifications through the application-wide observable. The per-row
 * `available` flag set by the adapter decides whether a click opens the itinerary.
 */
package fr.bramero.rera.fragment.favoris;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.costum.android.widget.PullToRefreshListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenbenor.utils.NetworkHelper;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.base.Globals;
import fr.bramero.rera.base.RERBaseCustomSlidingActivity;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.FavoriteItinerary;
import fr.bramero.rera.data.models.Information;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.ItineraryTraveTime;
import fr.bramero.rera.data.models.Message;
import fr.bramero.rera.data.models.Messages;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.Stop;
import fr.bramero.rera.data.models.StopPassage;
import fr.bramero.rera.data.models.StopPassages;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.fragment.trafic.RERTraficMessageView;
import fr.bramero.rera.helper.HelperUtils;
import fr.bramero.rera.helper.RERFormatHelper;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.observer.RERObserverMessage;
import fr.bramero.rera.popup.RERPopupHelper;
import fr.bramero.rera.rvb.RVBHelper;
import fr.bramero.rera.twitter.TwitterHelper;
import fr.bramero.rera.widget.WidgetMain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers as an Observer of the application data only between onStart and onStop, so row click
 * and delete notifications are handled only while the fragment is started.
 */
public class RERFavorisFragment extends RERBaseFragment implements Observer {
	private static String TAG = RERFavorisFragment.class.getName();
	/**
	 * Passed to TwitterHelper as the tracking event id for this screen.
	 */
	public static final String FAVORIS = "/favoris";
	private ViewGroup mViewGroup;
	private PullToRefreshListView mListView;
	private FavoriteListAdapter mListAdapter;
	private List<FavoriteItinerary> mFavorites;
	private RERTraficMessageView mMessageView;
	private TextView mTextNoItem;
	/**
	 * Static, so it outlives fragment instances: an information already shown is not popped up
	 * again when the fragment is recreated, only when a different one arrives.
	 */
	private static Information sInfo;

	/**
	 * Used as both the initial delay and the period, so the first timed refresh happens 20 seconds
	 * after onStart, not immediately.
	 */
	private static final long DATA_REFERESH_PERIOS_MS = 20 * 1000;
	private Timer refreshTimer;
	/**
	 * Indices into mFavorites of itineraries that pass through a perturbed stop, filled by the
	 * perturbation response and read by getView to override the estimate with a red "trafic
	 * perturbé".
	 */
	private HashSet<Integer> perturbedPositions = new HashSet<>();

	/**
	 * Set from the arguments when the screen is opened for a specific favorite; consumed once by
	 * refreshListAdapter's delayed task and then reset to null.
	 */
	private String favouriteId;
	private boolean isConcerned;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			if (bundle.containsKey("MAIN_CLICK_FAVOURITE_ID")) {
				favouriteId = bundle.getString("MAIN_CLICK_FAVOURITE_ID");
			}
		}
		mViewGroup = (ViewGroup) inflateBaseLayout(inflater, container,
				R.layout.favoris_fragment);

		TwitterHelper.setLastFragTag("favourites");
		TwitterHelper.setLastFragClass(RERBaseCustomSlidingActivity.FRAGMENT_CLASS_FAVORIS);
		TwitterHelper.setTwitterTrackEventId(FAVORIS);
		mListView = (PullToRefreshListView) mViewGroup
				.findViewById(R.id.list_favorites);

		// The list is given as parent only so the header gets proper layout params; with
		// attachToRoot false it is attached later by addHeaderView.
		final View howToView = getActivity().getLayoutInflater().inflate(
				R.layout.how_to_refresh_fav, mListView, false);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The hint header is removed on the first finger-driven scroll; flings or
				// programmatic scrolls alone do not remove it.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					mListView.removeHeaderView(howToView);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		mListView.addHeaderView(howToView);

		// Pull-to-refresh starts the perturbation and information requests, then rebuilds the list
		// after a fixed 1500 ms regardless of whether those responses have arrived, and only then
		// ends the refresh animation.
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateMessageForTrainPassage();
				updateMessage();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshListAdapter();
						mListView.onRefreshComplete();
					}
				}, 1500);
			}
		});
		mTextNoItem = mViewGroup.findViewById(R.id.text_no_item);
		mMessageView = (RERTraficMessageView) mViewGroup
				.findViewById(R.id.layout_message);
		View footerView = inflater.inflate(R.layout.favoris_fragment_list_footer, null);
		mListView.addFooterView(footerView);
		// Must run after mTextNoItem is looked up, because refreshListAdapter toggles its
		// visibility.
		refreshListAdapter();

		return mViewGroup;
	}

	@Override
	public boolean shouldShowTweet() {
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStop: the observer and the refresh timer exist only while the fragment is
		// started.
		RERApplication.getObservalbleData().addObserver(this);
		TrackerHelper.trackPage(getActivity(), "favoris");
		startRefreshTimer();
	}

	@Override
	public void onStop() {
		// The timer is cancelled first so no timed refresh can run after the observer is removed.
		cancelRefreshTimer();
		RERApplication.getObservalbleData().deleteObserver(this);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ViewCompat.setImportantForAccessibility(mListView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetches information and perturbations on every resume, in addition to the timer, which
		// waits 20 seconds before its first run.
		updateMessage();
		updateMessageForTrainPassage();
		mMessageView.loadNightMode();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// observer for appData
	@Override
	public void update(Observable observable, Object data) {
		// Only RERObserverMessage payloads are handled, and only the favorite click and delete
		// codes with non-null Itinerary data; anything else is ignored.
		if (data instanceof RERObserverMessage) {
			RERObserverMessage update = (RERObserverMessage) data;
			if (update.getMessageCode() == RERObserverMessage.TRIGGER_FAV_ITEM_CLICK) {
				if (update.getData() != null
						&& update.getData() instanceof Itinerary) {
					openItem((Itinerary) update.getData());
				}
			} else if (update.getMessageCode() == RERObserverMessage.TRIGGER_FAV_ITEM_DELETE) {
				if (update.getData() != null
						&& update.getData() instanceof Itinerary) {
					deleteItem((Itinerary) update.getData());
				}
			}
		}
	}

	private void openItem(Itinerary itinerary) {
		// Does nothing unless hosted in RERMainAcitivity. The itinerary must be a
		// FavoriteItinerary or the cast throws. Offline shows the network alert; otherwise
		// `available`, which getView sets true only once real-time data exists, decides between
		// opening the itinerary and showing the cancellable alert.
		if (getActivity() instanceof RERMainAcitivity) {
			TrackerHelper.trackEvent(getActivity(), "favoris_clic_favoris");
			RERApplication.getObservalbleData()
					.getAppMode();
			if (!NetworkHelper.isNetworkAvailable(getActivity())) {
				((RERMainAcitivity) getActivity()).showNetworkAlert();
			} else if (((FavoriteItinerary)itinerary).available) {
				((RERMainAcitivity) getActivity()).openItinerary(itinerary);
				Globals.menu
				.setSelectedPageId(Constants.PAGE_ID.TraficGeneral);
			}else {
				((RERMainAcitivity) getActivity()).showNetworkAlertCancellable();
			}
		}
	}

	/**
	 * Picks the newest dialog theme the running API level supports: device default from Ice Cream
	 * Sandwich, Holo light from Honeycomb, else the base dialog theme.
	 */
	private int getDialogTheme() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return android.R.style.Theme_DeviceDefault_Light_Dialog;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return android.R.style.Theme_Holo_Light_Dialog;
		} else {
			return android.R.style.Theme_Dialog;
		}
	}

	/**
	 * Removes the favorite from storage first, then from the in-memory list, which uses equals to
	 * find it, and refills the adapter from that list so adapter order and mFavorites order stay
	 * the same. When the last item goes, the list is hidden and the empty text shown.
	 */
	private void deleteItem(final Itinerary itinerary) {
		DataController.getSharedInstance(getActivity()).removeFavoriteItinery(
				itinerary, getActivity());
		mFavorites.remove(itinerary);
		mListAdapter.clear();
		mListAdapter.addAll(mFavorites);

		mListView.setVisibility(mFavorites.size() > 0 ? View.VISIBLE
				: View.GONE);
		mTextNoItem.setVisibility(mFavorites.size() > 0 ? View.GONE
				: View.VISIBLE);
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Row positions index both this adapter and mFavorites, which holds because the adapter is
	 * always filled from mFavorites in the same order.
	 */
	private class FavoriteListAdapter extends ArrayAdapter<FavoriteItinerary> {

		private LayoutInflater mInflater;

		public FavoriteListAdapter(Context context) {
			super(context, R.layout.favoris_fragment_list_item);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * A null list leaves the adapter empty instead of failing.
		 */
		public void setData(List<FavoriteItinerary> data) {
			clear();
			if (data != null) {
				addAll(data);
			}
		}

		/**
		 * Before Honeycomb ArrayAdapter had no addAll, so items are added one by one there.
		 */
		@Override
		@SuppressWarnings({ "deprecation", "ObsoleteSdkInt" })
		public void addAll(Collection<? extends FavoriteItinerary> collection) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				super.addAll(collection);
			} else {
				for (FavoriteItinerary item : collection) {
					super.add(item);
				}
			}
		}
		/**
		 * `position` records the row this recycled view was last bound to, so late network
		 * callbacks can tell whether the view now shows another row.
		 */
		private class ViewHolder {
			TextView fromStop;
			TextView toStop;
			TextView small_fromStop;
			TextView small_toStop;
			TextView depart;
			TextView estimation;
			TextView departLabel;
			View estimationLayout;
			public View estLoading;
			public View departLayout;
			public View departLoading;
			int position;
			public View estTitle;

		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final FavoriteItinerary favorite = getItem(position);
			final ViewHolder holder;
			// Views are looked up once per inflated row and cached in the tag; recycled rows reuse
			// the holder.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.favoris_fragment_list_item, parent, false);

				holder = new ViewHolder();
				holder.fromStop = convertView.findViewById(R.id.text_depart);
				holder.estimationLayout = convertView.findViewById(R.id.estimation_layout);
				holder.estLoading = convertView.findViewById(R.id.est_loading);
				holder.estTitle = convertView.findViewById(R.id.textView_estimation);

				holder.departLayout = convertView.findViewById(R.id.depart_layout);
				holder.departLoading = convertView.findViewById(R.id.depart_loading);
				holder.toStop = convertView.findViewById(R.id.text_arrivee);
				holder.depart = convertView.findViewById(R.id.textView_time_next);
				holder.estimation = convertView.findViewById(R.id.textView_time_estimation);
				holder.small_fromStop = convertView.findViewById(R.id.textView_small_fromStop);
				holder.small_toStop = convertView.findViewById(R.id.textView_small_toStop);
				holder.departLabel = convertView.findViewById(R.id.textView_next_departure);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each bind resets the estimate to its loading state, because a recycled view may
			// still show the previous row's values.
			holder.estimationLayout.setVisibility(View.INVISIBLE);
			holder.estLoading.setVisibility(View.VISIBLE);
			try {
				// Rows whose itinerary contains RVB get taps disabled and the grey overlay shown.
				// If RVBHelper is not initialised, the row keeps whatever tap and overlay state
				// the recycled view already had.
				if (RVBHelper.doesIteneraryContainRVB(favorite)) {
					((RERFavorisItemView) convertView).setDisableTap();
					convertView.findViewById(R.id.grey_out).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.layout_stop_background).setVisibility(View.VISIBLE);
				} else {
					((RERFavorisItemView) convertView).setEnableTap();
					convertView.findViewById(R.id.grey_out).setVisibility(View.GONE);
					convertView.findViewById(R.id.layout_stop_background).setVisibility(View.GONE);
				}
			} catch (RVBHelper.NotInitialisedException e) {
				Log.w(getClass().getName(),
						"RVB not initalised", e);
			}

			// Recorded before the request is sent, so the callbacks can compare it against their
			// captured position.
			holder.position = position;
			if(convertView instanceof RERFavorisItemView){
				((RERFavorisItemView)convertView).setItinery(favorite);
			}
			holder.fromStop.setText(favorite.getDepartureStop().getLocalizedNamePretty());
			holder.fromStop.setContentDescription(getResources().getString(R.string.from_stop) + " " +
					favorite.getDepartureStop().getLocalizedNamePretty());
			holder.toStop.setText(favorite.getArrivalStop().getLocalizedNamePretty());
			holder.toStop.setContentDescription("à " + favorite.getArrivalStop().getLocalizedNamePretty());

			holder.small_fromStop.setText(favorite.getDepartureStop().getLocalizedNamePretty());
			holder.small_toStop.setText(favorite.getArrivalStop().getLocalizedNamePretty());

			final DataController dc = DataController.getSharedInstance(getContext());
			// Only the first path of the itinerary is queried for passages.
			Path readPath = favorite.getPaths().get(0);
			// Reset on every bind, so a tap before the response arrives, or after a failed one,
			// shows the cancellable alert rather than opening the itinerary.
			mFavorites.get(position).available = false;
			// The tag carries the row position, e.g.
			// "fr.bramero.rera.fragment.favoris.RERFavorisFragment.3.stopId.getNextPassageOfTrainForPath"
			// for row 3.
			dc.getPassagesOfTrainForPath(getContext(), RERFavorisFragment.class.getName() + "." + position +
							".stopId.getNextPassageOfTrainForPath", readPath, new DataController.DataReponseListener() {
						@Override
						public void onResponse(Object o) {
							Log.d("favorites", "called onResponse in adapter");

							// Skips stale responses: the list may have shrunk since the request,
							// the fragment may be detached, or the view may now be bound to
							// another row.
							if (position < mFavorites.size()) {
								Context context = getActivity();
								if (context != null && holder.position == position) {
									Resources r = context.getResources();

									if (o instanceof StopPassages) {
										List<StopPassage> passages = ((StopPassages) o).getPassages();
										if (passages != null && !passages.isEmpty()) {
											// The first passage's remark drives the departure
											// text. Empty means unavailable. A remark with a
											// colon, for example "08:15", is shown as a clock
											// time, centered, with the label. Any other remark is
											// formatted by HelperUtils and left-aligned without
											// the label.
											String remark = passages.get(0).getRemark();
											if (remark.isEmpty()) {
												mFavorites.get(position).available = false;
												holder.depart.setText(R.string.info_indispo);
												holder.departLoading.setVisibility(View.INVISIBLE);
												holder.departLayout.setVisibility(View.VISIBLE);

												holder.departLabel.setVisibility(View.VISIBLE);
												holder.depart.setGravity(Gravity.CENTER);

											} else if (remark.contains(":")) {
												holder.depart.setText(remark);
												holder.departLabel.setVisibility(View.VISIBLE);
												holder.departLoading.setVisibility(View.INVISIBLE);
												holder.departLayout.setVisibility(View.VISIBLE);

												holder.depart.setGravity(Gravity.CENTER);
											} else {
												holder.departLabel.setVisibility(View.GONE);
												holder.depart.setText(HelperUtils.formatRemarkForFavorites(remark));
												holder.departLoading.setVisibility(View.INVISIBLE);
												holder.departLayout.setVisibility(View.VISIBLE);

												holder.depart.setGravity(Gravity.START);
											}

											DataController dc = DataController
																					  .getSharedInstance(getContext());
											// `available` becomes true only here, when real-time
											// data exists, so it requires both a non-empty passage
											// list and real-time data.
											if (dc.getRealTimeData() != null) {
												mFavorites.get(position).available = true;

												ItineraryTraveTime time = dc.getRealTimeData().getTravelTomeForItinerary(favorite);
												holder.estimation.setText(RERFormatHelper.getIntervalEstimationTime(time.getEstimate()));
												holder.estimation.setTextColor(r.getColor(HelperUtils.getColourResIdForTravelTime(time)));
												holder.estLoading.setVisibility(View.INVISIBLE);
												holder.estimationLayout.setVisibility(View.VISIBLE);

												// For a travel time containing SNCF the text stays
												// the same and only its colour turns grey.
												if (time.containsSncf()) {
													holder.estimation.setText(holder.estimation.getText());
													holder.estimation.setTextColor(getResources()
																						   .getColor(R.color.gray_1));
												}

												// A perturbed row overrides the estimate just
												// computed with red "trafic perturbé" and hides the
												// estimate title.
												if (perturbedPositions.contains(position)) {
													holder.estTitle.setVisibility(View.GONE);

													// overwrite the estimation
													holder.estimation.setTextColor(r.getColor(R.color.red));
													holder.estimation.setText("trafic perturbé");
												} else {
													holder.estTitle.setVisibility(View.VISIBLE);
												}

												holder.estimation.setTypeface(null, Typeface.NORMAL);
											} else {
												// Without real-time data the estimate shows the
												// unavailable text in bold black, unless the row is
												// perturbed, which still wins.
												holder.estLoading.setVisibility(View.INVISIBLE);
												holder.estimationLayout.setVisibility(View.VISIBLE);
												if (!perturbedPositions.contains(position)) {
													holder.estTitle.setVisibility(View.VISIBLE);
													// no real time data
													holder.estimation.setText(R.string.info_indispo);
													holder.estimation.setTextColor(r.getColor(R.color.black));
													holder.estimation.setTypeface(null, Typeface.BOLD);
												} else {
													holder.estTitle.setVisibility(View.GONE);
													// override the estimation
													holder.estimation.setTextColor(r.getColor(R.color.red));
													holder.estimation.setText("trafic perturbé");
												}
											}
										} else {
											// An empty or null passage list marks both departure
											// and estimate unavailable.
											mFavorites.get(position).available = false;
											holder.depart.setText(R.string.info_indispo);
											holder.departLoading.setVisibility(View.INVISIBLE);
											holder.departLayout.setVisibility(View.VISIBLE);
											holder.estLoading.setVisibility(View.INVISIBLE);
											holder.estimationLayout.setVisibility(View.VISIBLE);
											holder.departLabel.setVisibility(View.VISIBLE);
											holder.depart.setGravity(Gravity.CENTER);

											holder.estimation.setText(R.string.info_indispo);
											holder.estimation.setTextColor(getResources().getColor(R.color.black));
											holder.estimation.setTypeface(null, Typeface.BOLD);

										}
									}

									// Builds a spoken description, for example estimate "10-15
									// mins" becomes "10à15 minutes". Departures containing a colon
									// are announced with the "Départ à " prefix.
									String description = holder.estimation.getText().toString().replaceAll("-", "à").replaceAll("mins", "minutes");
									if (!holder.depart.getText().toString().isEmpty() && holder.depart.getText().toString().contains(":")) {
										holder.depart.setContentDescription("Départ à "+ holder.depart.getText().toString()+"— durée de trajet estimée"+ description);
									} else {
										holder.depart.setContentDescription(holder.depart.getText().toString()+"— durée de trajet estimée"+ description);

									}
								} else {
									com.fenbenor.utils.log.Log.d("Context is null or data not needed anymore");
								}
							}

						}

						@Override
						public void onErrorResponse(String s) {
							// Errors update the row only if it is still bound to the same position
							// and that position still exists in mFavorites.
							if (getActivity() != null && holder.position == position) {
								if (position >= mFavorites.size()) return;
								mFavorites.get(position).available = false;
								holder.depart.setText(R.string.info_indispo);
								holder.estimationLayout.setVisibility(View.VISIBLE);
								holder.departLoading.setVisibility(View.INVISIBLE);
								holder.departLayout.setVisibility(View.VISIBLE);
								holder.estLoading.setVisibility(View.INVISIBLE);
								holder.estimation.setText(R.string.info_indispo);
								holder.estimation.setTextColor(getResources().getColor(R.color.black));
								holder.departLabel.setVisibility(View.VISIBLE);
								holder.depart.setGravity(Gravity.CENTER);

							} else {
								com.fenbenor.utils.log.Log.d("Context is null or data not needed anymore");
							}
						}
					});
			return convertView;
		}
	}

	/**
	 * The first call creates and attaches the adapter; later calls clear and refill it and restore
	 * the selected position. mFavorites is replaced by a fresh list from DataController each time,
	 * which resets every `available` flag via the rebinds that follow.
	 */
	private void refreshListAdapter() {
		int selectedPosition = 0;
		Log.d("favorites", "called refreshListAdapter");
		boolean needsInit = false;
		if (mListAdapter == null) {
			mListAdapter = new FavoriteListAdapter(getActivity());
			needsInit = true;

		} else {
			selectedPosition = mListView.getSelectedItemPosition();
			mListAdapter.clear();
		}

		// Suppresses a redraw per added item; the single notifyDataSetChanged below redraws once.
		// That redraw rebinds the visible rows, and each bind re-requests its passages.
		mListAdapter.setNotifyOnChange(false);

		DataController dc = DataController
				.getSharedInstance(getActivity());

		mFavorites = dc.getFavoriteItineraries();

		// A null or empty favorites list shows the empty text and hides the list.
		if (mFavorites == null || mFavorites.size() <= 0) {
			mTextNoItem.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mListAdapter.addAll(mFavorites);
			mTextNoItem.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		if (needsInit) {
			mListView.setAdapter(mListAdapter);
		} else {
			mListView.setSelection(selectedPosition);
		}

		mListAdapter.notifyDataSetChanged();

		// The 500 ms delay lets the list settle before a favorite named in the arguments is
		// opened.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (favouriteId != null) {


					DataController dc = DataController
							.getSharedInstance(getActivity());
					// The widget preferences hold a JSON array of strings under "WIDGET_SWAP",
					// defaulting to an empty array, which DataController uses to order the
					// favorites being searched.
					List<String> sortedItineraries = (new Gson().fromJson(WidgetMain.getSharedPreferencesForWidget(getActivity())
																						  .getString(
																								  "WIDGET_SWAP",
																								  "[]"),
							new TypeToken<List<String>>() {
							}.getType()));
					Log.i("PAT", "FAVOURITE_ID: "+favouriteId);

					for (FavoriteItinerary itinerary : dc.getFavoriteItineraries(
							sortedItineraries)) {
						Log.i("PAT", "CHECKING : "+itinerary.getDepartureStop().getLocalizedNamePretty()+itinerary.getArrivalStop().getLocalizedNamePretty());
						// A favorite matches when departure and arrival pretty names, concatenated
						// without separator, equal the id: departure "A" and arrival "B" match
						// "AB". Only the first match is opened.
						if (favouriteId.equals(itinerary.getDepartureStop().getLocalizedNamePretty()+itinerary.getArrivalStop().getLocalizedNamePretty())) {
							openItem(itinerary);
							break;
						}

					}
					// Cleared so later refreshes do not reopen the same favorite.
					favouriteId = null;
				}
			}
		}, 500);

	}

	private void startRefreshTimer() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's background thread, so work is posted to the UI
				// thread, and skipped entirely once the fragment is detached.
				Activity act = getActivity();
				if (act != null) {
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("favorites", "called inside timer");
							refreshListAdapter();
							updateMessageForTrainPassage();
							// Information is refreshed
							updateMessage();
						}
					});
				}
			}
		};
		Timer timer = new Timer();
		timer.schedule(task, DATA_REFERESH_PERIOS_MS, DATA_REFERESH_PERIOS_MS);
		// Each start creates a new Timer; cancelRefreshTimer in onStop disposes of it.
		refreshTimer = timer;
	}

	private void cancelRefreshTimer() {
		// The field is cleared before cancelling so it never refers to a cancelled timer.
		Timer oldTimer = refreshTimer;
		refreshTimer = null;
		if (oldTimer != null) {
			oldTimer.cancel();
		}
	}

	private void updateMessageForTrainPassage() {
		Log.d("favorites", "called updateMessageForTrainPassage");
		DataController dc = DataController.getSharedInstance(getActivity());
		String tagRequestMessage = getClass() + ".getMessages";
		// Cleared at request time, so rows bound before the response arrives show no perturbation.
		perturbedPositions.clear();

		DataController.DataReponseListener perturbationListener = new DataController.DataReponseListener() {
			@Override
			public void onResponse(Object response) {
				if (response != null) {
					// The perturbation response is treated as the list of perturbed stops;
					// Stop.equals decides membership.
					List<Stop> stops = (List<Stop>) response;

					int i = 0;
					// The first perturbed stop found on any path marks the itinerary and jumps to
					// the next one; i advances exactly once per itinerary either way. With three
					// favorites where only the second hits a perturbed stop, perturbedPositions
					// becomes {1}.
					continueTest : for (FavoriteItinerary itn : mFavorites) {
						itn.isPerturbed = false;
						for (Path path : itn.getPaths()) {
							for (Stop stop : path.getStops()) {
								if (stops.contains(stop)) {
									perturbedPositions.add(i++);
									itn.isPerturbed = true;
									continue continueTest;
								}
							}
						}
						i++;
					}
					// Rebinds the rows so getView applies the new perturbation marks.
					mListAdapter.notifyDataSetChanged();

				}
			}

			@Override
			public void onErrorResponse(String s) {
				com.fenbenor.utils.log.Log.e(s);
			}
		};
		dc.getPerturbation(getActivity(), getClass() + ".updateMessageForTrainPassage",
				perturbationListener);

		DataController.DataReponseListener messageListener = new DataController.DataReponseListener() {
			@Override
			public void onResponse(Object response) {
				Log.d("favorites", "called onResponse updateMessageForTrainPassage");
				if (getActivity() == null) return;
				if (response != null && response instanceof Messages) {
					Messages message = (Messages) response;
					isConcerned = false;

					List<Message> messages = new ArrayList<>(message.getMessages());
					// Orders messages by concerned stop count descending, then priority ascending:
					// counts 3 and 1 put the 3 first; equal counts with priorities 1 and 2 put
					// priority 1 first.
					Collections.sort(messages, new Comparator<Message>() {
						@Override
						public int compare(Message message1, Message message2) {
							int compareBase = Integer.valueOf(message1.getConcernedStopsCount())
													.compareTo(Integer.valueOf(message2
																					   .getConcernedStopsCount()));
							if (compareBase == 0) {
								compareBase = Integer.valueOf(message1.getPriority())
													   .compareTo(Integer.valueOf(message2.getPriority()));
								return compareBase;
							} else {
								return -1 * compareBase;
							}
						}
					});
					for (Message m : messages) {

						if (m.getType() == Message.MessageType.MessageTypeInformation) {

						} else {
							if (m.getContent() != null) {
								boolean stopIsAtFav = !m.getContent().isEmpty();

							}
						}
					}
					// Redraws the list after each messages response.
					mListAdapter.notifyDataSetChanged();

				}
			}

			@Override
			public void onErrorResponse(String s) {

			}
		};
		dc.getMessages(getActivity(), tagRequestMessage, messageListener);
	}

	private void updateMessage() {
		DataController dc = DataController.getSharedInstance(getActivity());

		String tagRequestMessage = getClass() + ".getInformation";

		DataController.DataReponseListener listener = new DataController.DataReponseListener() {

			@Override
			public void onResponse(Object response) {
				if (getActivity() == null) return;
				if (response instanceof Information) {

					Information info = (Information) response;

					// A popup is raised only for "niveau1" information that differs from the last
					// one shown. A non-empty URL opens the web dialog; otherwise an alert shows
					// the title.
					if (info.getType().equals("niveau1")
							&& (sInfo == null || !sInfo
										 .sameInformation(info))) {
						// Stored before showing, so later refreshes returning the same information
						// stay silent.
						sInfo = info;

						if (info.getUrl() != null && !info.getUrl().isEmpty()) {
							Bundle bundle = new Bundle();
							bundle.putString("url", info.getUrl());
							RERPopupHelper.showPopUp(getActivity(),
									"showInfoWebDialog", bundle, null);
						} else {
							Bundle bundle = new Bundle();
							bundle.putString("message", info.getTitle());
							RERPopupHelper.showPopUp(getActivity(),
									"showAlertDialog", bundle, null);
						}
					}

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
						}
					}, 500);

				}
			}

			@Override
			public void onErrorResponse(String error) {
				// Information failures are only logged; no popup and no retry until the next
				// refresh.
				com.fenbenor.utils.log.Log.v(error);
			}

		};
		// The request tag is built from the class, so every request from this fragment carries the
		// same ".getInformation" suffix.
		dc.getInformation(getActivity(), tagRequestMessage, listener);
	}
}
