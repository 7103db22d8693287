/*
 * Supplies the rows of the widget's list from the items FetchWidgetModel stored as JSON in the
 * widget preferences. getAdapterList flattens each stored item into a header entry followed by its
 * detail entries. getViewAt chooses a layout by each entry's type: the favourite layout for a
 * WidgetItemModel, and the train layout for a TrainModel or a message string. The list is rebuilt
 * at construction and on each onDataSetChanged.
 */
package fr.bramero.rera.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.bramero.rera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListProvider implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Mixed entries: WidgetItemModel headers, TrainModel rows, and strings that are a marker
	 * constant, an error text or a favourite id.
	 */
	private List<Object> adapterList = new ArrayList<>();
	private Context context = null;
	/**
	 * Marker strings placed after a header to select a fixed message in getViewAt.
	 */
	private static final String IS_RVB = "IS_RVB";
	private static final String IS_PERTUABTION = "IS_PERTUABTION";
	private static final String EMPTY = "NO_TRAINS";
	/**
	 * Maps each train's favouriteId to its header model; only items with trains add entries.
	 */
	private Map<String, WidgetItemModel> favouriteIdToFavourite = new HashMap<>();

	public ListProvider(Context context, Intent intent) {
		this.context = context;
		populateListItem();
	}

	public static synchronized List<Object> getAdapterList(final Context context) {
		return getAdapterList(context, null);
	}


		/**
		 * Static and synchronized on the class, so rebuilds run one at a time. Each item is
		 * followed by exactly one of: the RVB marker, the perturbation marker, the error text, all
		 * its trains, or its id when it has no trains. For [A with 2 trains, B perturbed] this
		 * gives A, train, train, B, IS_PERTUABTION.
		 */
		public static synchronized List<Object> getAdapterList(final Context context,final Map<String, WidgetItemModel> favouriteIdToFavourite) {
		if (favouriteIdToFavourite != null) favouriteIdToFavourite.clear();
		final SharedPreferences widgetSharedPreferences = WidgetMain.getSharedPreferencesForWidget(context);
		final List<Object> adapterList = new ArrayList<>();
		final List<WidgetItemModel> list = new Gson().fromJson(widgetSharedPreferences.getString(WidgetMain.WIDGET_ITEMS_KEY, ""), new TypeToken<List<WidgetItemModel>>(){}.getType());

		// A null parse, such as from the empty default string, returns null, which getCount
		// reports as zero rows.
		if (list == null) return null;

		for (WidgetItemModel model : list) {
			adapterList.add(model);

			if (model.isRvb) {
				adapterList.add(IS_RVB);
			} else if (model.isPertuabtion) {
				adapterList.add(IS_PERTUABTION);
			} else if (model.error != null) {
				adapterList.add(model.error);
			} else if (model.trains != null && !model.trains.isEmpty()) {
				for (WidgetItemModel.TrainModel trainModel : model.trains) {
					adapterList.add(trainModel);
					if (favouriteIdToFavourite != null) favouriteIdToFavourite.put(trainModel.favouriteId, model);
				}
			} else {
				adapterList.add(model.getId());
			}
		}

		return adapterList;
	}

	private void populateListItem() {
		favouriteIdToFavourite.clear();
		adapterList = getAdapterList(context, favouriteIdToFavourite);
	}

	@Override
	public int getCount() {
		return adapterList == null ? 0 : adapterList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// Positions past the end of the list get the loading layout instead of an index error.
		if (position >= getCount()) return getLoadingView();

		RemoteViews view;
		final Object data = adapterList.get(position);

		if (data instanceof WidgetItemModel) {
			view = new RemoteViews(context.getPackageName(), R.layout.widget_fav);
			final WidgetItemModel model = (WidgetItemModel) data;

			// RVB favourites get no click on the main row; the main click uses
			// getIdWithoutSwapping, while the swap button carries getId.
			if (!model.isRvb) view.setOnClickFillInIntent(R.id.main, new Intent().putExtra(WidgetMain.MAIN_CLICK_FAVOURITE_ID, model.getIdWithoutSwapping()));
			view.setTextViewText(R.id.text_depart, model.from);
            view.setContentDescription(R.id.main,
                    String.format("Départ de %s à %s", model.from, model.to));
			view.setTextViewText(R.id.text_arrivee, model.to);
			view.setOnClickFillInIntent(R.id.swap_direction, new Intent().putExtra(WidgetMain.SWAP_FAVOURITE_ID, model.getId()));
		} else {
			view = new RemoteViews(context.getPackageName(), R.layout.widget_train);
			// no_trains is hidden by default and shown only for string entries.
			view.setViewVisibility(R.id.no_trains, View.INVISIBLE);

			if (data instanceof String) {
				view.setTextViewText(R.id.text_mission, "");
				view.setTextViewText(R.id.depart_time, "");
				view.setTextViewText(R.id.text_estimation, "");
				view.setViewVisibility(R.id.no_trains, View.VISIBLE);

				view.setTextColor(R.id.no_trains, Color.parseColor("#384273"));

				// Strings are checked in order: RVB marker, perturbation marker in red, then the
				// no-internet text shown as is; any other string is taken as a favourite id and
				// only gets a click intent, without setting text.
				if (data.toString().equals(IS_RVB)) {
					view.setTextViewText(R.id.no_trains, "Ce trajet favori est inutilisable durant les travaux d'été du RER A");
				} else if (data.toString().equals(IS_PERTUABTION)) {
					view.setTextViewText(R.id.no_trains, "Trafic perturbé");
					view.setTextColor(R.id.no_trains, context.getResources().getColor(R.color.red));
				} else if (data.toString().equals(context.getString(R.string.widget_no_internet))) {
					view.setTextViewText(R.id.no_trains, data.toString());
				} else {
					view.setOnClickFillInIntent(R.id.no_trains, new Intent().putExtra(WidgetMain.MAIN_CLICK_FAVOURITE_ID, data.toString()));
				}
			} else {
				final WidgetItemModel.TrainModel trainModel = (WidgetItemModel.TrainModel) data;
				view.setOnClickFillInIntent(R.id.main, new Intent().putExtra(WidgetMain.MAIN_CLICK_FAVOURITE_ID, trainModel.favouriteId));
				view.setTextViewText(R.id.text_estimation, trainModel.estimatedTime);
				final String mission = trainModel.mission;
				// Strips the '*' that FetchWidgetModel appends to missions missing from real-time
				// data.
				view.setTextViewText(R.id.text_mission, mission != null ? mission.replaceAll("[*]", "") : mission);
				view.setTextViewText(R.id.depart_time, trainModel.remark);
				view.setTextViewText(R.id.text_direction, trainModel.direction);

				// Spoken form of the estimate: '-' becomes 'à' and 'mins' becomes 'minutes', so
				// '20-25 mins' reads '20à25 minutes'.
				final String travelTime = trainModel.estimatedTime
						.replaceAll("-", "à")
						.replaceAll("mins", "minutes");

                // RemoteViews.setContentDescription exists from API 15. A remark containing ':' is
                // read as a departure time; any other remark is spoken as it stands.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    if (trainModel.remark != null && trainModel.remark.contains(":")) {
                        view.setContentDescription(R.id.main,
                                String.format("Départ à %s — durée de trajet estimée %s", trainModel.remark, travelTime));
                    } else {
                        view.setContentDescription(R.id.main,
                                String.format("%s — durée de trajet estimée %s", trainModel.remark, travelTime));
                    }
                }
			}
		}

		return view;
	}

	@Override
	public RemoteViews getLoadingView() {
		return new RemoteViews(context.getPackageName(), R.layout.widget_loading);
	}

	@Override
	public int getViewTypeCount() {
		// Rows use two layouts, widget_fav and widget_train; the loading layout is separate.
		return 2;
	}

	@Override
	public void onDataSetChanged() {
		populateListItem();
	}

	@Override
	public void onCreate() {}

	@Override
	public void onDestroy() {}
}
