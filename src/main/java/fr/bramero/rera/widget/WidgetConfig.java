/*
 * Lets the user pick up to three itineraries to show on the widget, and keeps their ids as a JSON
 * list in the widget's shared preferences. On create it clears the stored swapped trains, loads
 * the saved ids into favourites, and asks FetchWidgetModel for the item models that fill the list.
 * Tapping a row or its checkbox adds or removes that row's id, and each adapter change runs the
 * data observer, which rewrites the subtitle from how many picks remain. The OK button saves the
 * ids, sends the widget's refresh PendingIntent and closes with RESULT_OK, while the static
 * helpers are also called by RemoteFetchWorker to read the stored ids.
 */
package fr.bramero.rera.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.bramero.rera.R;
import fr.bramero.rera.data.models.FavoriteItinerary;
import fr.bramero.rera.splash.RERSplashActivity;
import fr.bramero.rera.widget.helper.ItemTouchHelperAdapter;
import fr.bramero.rera.widget.helper.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The widget's configuration activity.
 */
public class WidgetConfig extends FragmentActivity {
	
	/**
	 * Preference key under which the chosen itinerary ids are kept as a JSON array of strings.
	 */
	private static final String FAVOURITE_IDS_KEY = "FAVOURITE_IDS_KEY";
	
	private ItemTouchHelper mItemTouchHelper;
	private RecyclerView recycler;
	
	/**
	 * Rows of the list. The whole list is replaced when FetchWidgetModel finishes, and the adapter
	 * always reads whichever list is current.
	 */
	private List<WidgetItemModel> widgetItemModels = new ArrayList<>();
	/**
	 * favourites holds the ids the user has ticked, in the order they were added. It is only
	 * assigned in onCreate, so nothing may read it before then.
	 */
	private List<String> favourites, otherIds = new ArrayList<>();
	
	private TextView subTitle;
	
	/**
	 * Runs after each full refresh, insert or removal on the adapter, so the subtitle follows the
	 * pick count. The click handlers call notifyDataSetChanged, which lands in onChanged.
	 */
	private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			updateSubtitleText();
		}
		
		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			super.onItemRangeRemoved(positionStart, itemCount);
			updateSubtitleText();
		}
		
		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			super.onItemRangeInserted(positionStart, itemCount);
			updateSubtitleText();
		}
		
		private void updateSubtitleText(){
			// Switches on the number of picks left. Three stored ids give case 0 with grey text,
			// and none gives case 3. With more than three stored ids no case matches, and the
			// subtitle is left as it was.
			switch (3 - favourites.size()) {
				case 3:
					subTitle.setTextColor(Color.parseColor("#183c78"));
					SpannableString ss3 = new SpannableString(getString(R.string.widget_config_subtitle_3));
					// The first "3" character in the text is enlarged 1.4 times and set in the
					// bold asset font, so the count stands out. The other cases do the same with
					// their own digit.
					int span3Pos = ss3.toString().indexOf("3");
					ss3.setSpan(new RelativeSizeSpan(1.4f), span3Pos, span3Pos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					ss3.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(getAssets(), getString(R.string.RER_Font_Bold))), span3Pos, span3Pos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					subTitle.setText(ss3);
					break;
				case 2:
					subTitle.setTextColor(Color.parseColor("#183c78"));
					SpannableString ss2 = new SpannableString(getString(R.string.widget_config_subtitle_2));
					int span2Pos = ss2.toString().indexOf("2");
					ss2.setSpan(new RelativeSizeSpan(1.4f), span2Pos, span2Pos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					ss2.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(getAssets(), getString(R.string.RER_Font_Bold))), span2Pos, span2Pos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					subTitle.setText(ss2);
					break;
				case 1:
					subTitle.setTextColor(Color.parseColor("#183c78"));
					SpannableString ss1 = new SpannableString(getString(R.string.widget_config_subtitle_1));
					int span1Pos = ss1.toString().indexOf("1");
					ss1.setSpan(new RelativeSizeSpan(1.4f), span1Pos, span1Pos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					ss1.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(getAssets(), getString(R.string.RER_Font_Bold))), span1Pos, span1Pos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					subTitle.setText(ss1);
					break;
				case 0:
					subTitle.setTextColor(Color.parseColor("#aaaaaa"));
					SpannableString ss0 = new SpannableString(getString(R.string.widget_config_subtitle_0));
					// Unlike the cases above, the digit searched for here is "3", not the count of
					// picks left.
					int span0Pos = ss0.toString().indexOf("3");
					ss0.setSpan(new RelativeSizeSpan(1.4f), span0Pos, span0Pos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					ss0.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(getAssets(), getString(R.string.RER_Font_Bold))), span0Pos, span0Pos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					subTitle.setText(ss0);
					break;
			}
		}
	};
	
	private void storeFavourites(){
		storeFavourites(this, favourites);
	}
	
	/**
	 * Saved with commit(), which writes synchronously, so the ids are stored before the OK handler
	 * sends the refresh.
	 */
	public static void storeFavourites(final Context context, final List<String> favourites){
		SharedPreferences sp = WidgetMain.getSharedPreferencesForWidget(context);
		sp.edit().putString(FAVOURITE_IDS_KEY, (new Gson()).toJson(favourites)).commit();
	}
	
	private List<String> getStoredFavourites(){
		return getStoredFavourites(this);
	}
	
	/**
	 * Returns an empty list when nothing has been stored yet, because the default value is an
	 * empty JSON array.
	 */
	public static List<String> getStoredFavourites(final Context context){
		SharedPreferences sp = WidgetMain.getSharedPreferencesForWidget(context);
		return (new Gson()).fromJson(sp.getString(FAVOURITE_IDS_KEY, "[]"), new TypeToken<List<String>>(){}.getType());
	}
	
	private boolean modelContainsFavourite(final String favouriteId){
		return getModelForId(favouriteId) != null;
	}
	
	/**
	 * This is a linear scan using equals. favourites must not hold null entries, because equals
	 * would be called on them.
	 */
	public static boolean favouritesContainsModel(final String modelId, final List<String> favourites){
		for (String favouriteId : favourites){
			if(favouriteId.equals(modelId))
				return true;
		}
		return false;
	}
	
	private boolean favouritesContainsModel(final String modelId){
		return favouritesContainsModel(modelId, favourites);
	}
	
	private WidgetItemModel getModelForId(final String id){
		return getModelForId(id, widgetItemModels);
	}
	
	/**
	 * Returns the first model whose getId() matches, or null when none does. getId depends on
	 * isSwapped, so a swapped model only matches its reversed id.
	 */
	public static WidgetItemModel getModelForId(final String id, final List<WidgetItemModel> models){
		for(WidgetItemModel model : models){
			if(model.getId().equals(id))
				return model;
		}
		
		return null;
	}
	
	/**
	 * Rebuilds each itinerary's id with the given swap flag and returns the first itinerary that
	 * matches, or null if none does.
	 */
	public static FavoriteItinerary getFavouriteItineraryForId(final String id, final List<FavoriteItinerary> favouriteItineraries, final boolean swapped){
		for(FavoriteItinerary model : favouriteItineraries){
			if(WidgetItemModel.getIdFromFavouriteItinerary(model, swapped).equals(id))
				return model;
		}
		
		return null;
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.widget_config);
		
		//Reset stored swapped trains.
		WidgetMain.getSharedPreferencesForWidget(this).edit().remove(WidgetMain.SWAP_KEY).commit();
		
		getActionBar().hide();
		
		// The ids are committed before the refresh PendingIntent is sent, so whatever handles it
		// sees the new selection. The stored swapped trains are cleared again before the screen
		// closes.
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK, new Intent().setAction(""));
				storeFavourites();
				
				try {
					WidgetMain.getRefreshIntentForBroadcast(WidgetConfig.this).send();
				}
				catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
				
				WidgetMain.getSharedPreferencesForWidget(WidgetConfig.this).edit().remove(WidgetMain.SWAP_KEY).commit();
				
				finish();
			}
		});
		
		// Finishes this screen, then opens the splash activity with SHOW_SEARCH set, clearing the
		// existing task.
		findViewById(R.id.no_favourites).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
				startActivity(new Intent(WidgetConfig.this, RERSplashActivity.class).putExtra("SHOW_SEARCH", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
		});
		
		// Must be loaded before the adapter is set, because binding and the data observer both
		// read favourites.
		favourites = getStoredFavourites();
		
		// Default result when the user closes the dialog.
		setResult(RESULT_CANCELED);
		
		subTitle = findViewById(R.id.subtitle);
		recycler = findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(this));
		recycler.setAdapter(new BaseAdapter() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
				return new WidgetItemViewHolder(getLayoutInflater().inflate(R.layout.widget_selected_favourite_item, viewGroup, false));
			}
			
			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
				// Rows whose id is already picked are shown checked and can always be unchecked. A
				// click removes the id and redraws every row, so the other checkboxes are
				// re-enabled.
				if(favouritesContainsModel(widgetItemModels.get(holder.getAdapterPosition()).getId())) {
					((WidgetItemViewHolder) holder).setBackgroundColor(Color.parseColor("#e8f1f8")).bind(widgetItemModels.get(holder.getAdapterPosition()), new WidgetItemViewHolder.Listener() {
						@Override
						public void onMainClicked(final RecyclerView.ViewHolder holder) {
							favourites.remove(widgetItemModels.get(holder.getAdapterPosition()).getId());
							notifyDataSetChanged();
						}
						
						@Override
						public void onDragTouched(final RecyclerView.ViewHolder holder) { }
					}).showChecked();
					
					//Since the user is editing the favourites he should be able to uncheck them anytime
					
					((WidgetItemViewHolder) holder).enableCheckbox(true);
				}
				else {
					((WidgetItemViewHolder) holder).setBackgroundColor(Color.parseColor("#e8f1f8")).bind(widgetItemModels.get(holder.getAdapterPosition()), new WidgetItemViewHolder.Listener() {
						@Override
						public void onMainClicked(final RecyclerView.ViewHolder holder) {
							// Adding is capped at three, so a click at the cap does nothing.
							if (favourites.size() < 3) {
								favourites.add(widgetItemModels.get(holder.getAdapterPosition()).getId());
								notifyDataSetChanged();
							}
						}
						
						@Override
						public void onDragTouched(final RecyclerView.ViewHolder holder) { }
					}).hideChecked();
					
					// Once three ids are picked, the unpicked rows get a disabled,
					// half-transparent checkbox.
					if (favourites.size() < 3)
						((WidgetItemViewHolder) holder).enableCheckbox(true);
					else
						((WidgetItemViewHolder) holder).enableCheckbox(false);
				}
			}
			
			@Override
			public int getItemCount() {
				return widgetItemModels.size();
			}
			
			@Override
			public boolean canSwipe(final int position) {
				return false;
			}
			
			@Override
			public void onItemDismiss(final int position) {
			
			}
			
			@Override
			public void onItemMove(final int fromPosition, final int toPosition) {
			
			}
		});
		
		// The callback takes the adapter as a BaseAdapter, which is why the anonymous adapter
		// extends it. Its canSwipe returns false, and its move and dismiss handlers do nothing.
		SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback((BaseAdapter) recycler.getAdapter());
		mItemTouchHelper = new ItemTouchHelper(callback);
		mItemTouchHelper.attachToRecyclerView(recycler);
		
		// The observer is registered after the adapter is set. The notifyDataSetChanged in the
		// fetch below brings the first subtitle update.
		recycler.getAdapter().registerAdapterDataObserver(dataObserver);
		
		// Called with a null swapped list and justStations(true). A null result shows the
		// empty-state container and hides the title, subtitle and list from accessibility
		// services.
		new FetchWidgetModel(this, null, new FetchWidgetModel.Listener() {
			@Override
			public void aboutToStart() {
			
			}
			
			@Override
			public void onFinished(final List<WidgetItemModel> models) {
				if (models != null) {
					widgetItemModels = models;
					recycler.getAdapter().notifyDataSetChanged();
				}
				else {
					findViewById(R.id.no_favourites_container).setVisibility(View.VISIBLE);
					
					ViewCompat.setImportantForAccessibility(findViewById(R.id.favtitle), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
					ViewCompat.setImportantForAccessibility(findViewById(R.id.subtitle), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
					ViewCompat.setImportantForAccessibility(recycler, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
				}
			}
		}).justStations(true).execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Gives adapters passed to SimpleItemTouchHelperCallback no-op move and dismiss handling, and
	 * disables swiping.
	 */
	public abstract static class BaseAdapter<S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> implements ItemTouchHelperAdapter {
		@Override
		public void onItemMove(final int fromPosition, final int toPosition) {
		
		}
		
		@Override
		public void onItemDismiss(final int position) {
		
		}
		
		@Override
		public boolean canSwipe(final int position) {
			return false;
		}
	}
}
