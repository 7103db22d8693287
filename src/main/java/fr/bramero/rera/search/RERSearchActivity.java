/*
 * Lets the user choose a departure and an arrival stop from a filterable list of all stops, then
 * computes the itinerary between them in the background and hands it to the main screen. Typing in
 * either field filters one shared adapter, and that field's text watcher sets its stop to the
 * single non-SNCF match, or to null. Tapping a list row fills whichever field has focus, sets its
 * stop and moves focus to the other field. The OK button starts SearchAsyncTask only when both
 * stops are set. The task's result is stored in application-wide data and saved before the main
 * activity is brought forward and this one finishes; mIsBusy, toggled by showLoader, keeps a
 * second search from starting while one runs.
 */
package fr.bramero.rera.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.Model;
import fr.bramero.rera.data.models.Stop;
import fr.bramero.rera.helper.ApplicationPreferences;
import fr.bramero.rera.helper.HelperUtils;
import fr.bramero.rera.helper.PrimoHelper;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.popup.RERPopupHelper;
import fr.bramero.rera.rvb.RVBHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RERSearchActivity extends FragmentActivity
{

    /**
     * Key under which the launching intent may pass a Serializable Stop to preselect as the
     * departure; read once in onCreate.
     */
    public static String INTENT_EXTRA_FROMSTOP = "fromStop";

    private EditText mFromEditText;
    /**
     * The field that list taps write into; set by the focus listener, or chosen in onItemClick
     * when no field has gained focus yet.
     */
    private EditText mCurrentEditText;
    private EditText mToEditText;
    private ListView mListView;

    /**
     * Null means no stop chosen. Set by list taps, by the text watchers (single unambiguous match)
     * and by the intent extra, and swapped with mToStop by onClickSwitch.
     */
    private Stop mFromStop;
    private Stop mToStop;
    private DataController mController;
    private StopListAdapter mAdapter;
    private StopsTextWatcher fromStopsTextWatcher;
    private StopsTextWatcher toStopsTextWatcher;
    private ViewGroup mLoaderLayout;
    private ImageView mWeatherView;
    private ImageView mLoaderView;
    private ImageView mClearToBtn;
    private ImageView mClearFromBtn;
    /**
     * True from SearchAsyncTask.onPreExecute until showLoader(false) runs in onPostExecute; the OK
     * button ignores taps while it is set.
     */
    private boolean mIsBusy = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_activity);
        initActionBar();
        bindViews();

        // getSerializableExtra returns null when the extra is absent, which leaves no departure
        // selected.
        mFromStop = (Stop) getIntent().getSerializableExtra(INTENT_EXTRA_FROMSTOP);

        mController = DataController.getSharedInstance(this);

        // The list adapter must exist before initEditTexts runs, because the focus listener and
        // the text watchers both call mAdapter.
        initListView();
        initEditTexts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateWeather();
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackerHelper.trackPage(this, "recherche_trajet");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void bindViews() {
        mLoaderLayout = findViewById(R.id.layout_loader);
        mLoaderView = findViewById(R.id.img_loader);
        mWeatherView = findViewById(R.id.img_background);
        mListView = findViewById(R.id.list_stop);
        mFromEditText = findViewById(R.id.et_depart);
        mToEditText = findViewById(R.id.et_arrivee);
        mClearToBtn = findViewById(R.id.arrivee_clear_btn);
        mClearFromBtn = findViewById(R.id.depart_clear_btn);
    }

    private void initActionBar() {

        // Replaces the standard title bar with a custom view holding the cancel and OK buttons.
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.search_menu);
        getActionBar().getCustomView().findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerHelper.trackEvent(RERSearchActivity.this, "recherche_trajet_clic_retour");
                finish();
            }
        });
        getActionBar().getCustomView().findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerHelper.trackEvent(RERSearchActivity.this, "recherche_trajet_clic_valider");
                // Both stops are only non-null once each field resolved to one stop, either by a
                // list tap or by typing until one non-SNCF stop remained.
                if (mFromStop != null && mToStop != null) {
                    // A tap while a search runs starts no second one.
                    if (!mIsBusy)
                        new SearchAsyncTask().execute();
                } else {
                    // Both fields hold text but a stop is still null, so the typed text did not
                    // narrow to a single stop; the other event covers an empty field.
                    if (!mFromEditText.getText().toString().isEmpty() && !mToEditText.getText().toString().isEmpty()) {
                        TrackerHelper.trackEvent(RERSearchActivity.this, "recherche_trajet_pop_up_saisieKO");
                    } else {
                        TrackerHelper.trackEvent(RERSearchActivity.this, "recherche_trajet_pop_up_saisie_manquante");
                    }
                    RERPopupHelper.showStandardBluePopup(RERSearchActivity.this, RERSearchActivity.this.getString(R.string.search_alert), null);
                }
            }
        });
    }

    private void initEditTexts() {
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Any view other than the departure field is treated as the arrival field.
                    if (v.getId() == mFromEditText.getId()) mCurrentEditText = mFromEditText;
                    else mCurrentEditText = mToEditText;
                
                    String s = mCurrentEditText.getText().toString();
                    if (s != null && !s.isEmpty()) {
                        // Puts the cursor at the end so further typing appends to the existing
                        // text.
                        mCurrentEditText.setSelection(mCurrentEditText.getText().length());
                    }
                    // Each focus gain shows the full list again, whatever text the field already
                    // holds.
                    mAdapter.setFilter("");
                }
            }
        };
        mFromEditText.setOnFocusChangeListener(focusListener);
        mToEditText.setOnFocusChangeListener(focusListener);
        mFromEditText.requestFocus();
        fromStopsTextWatcher = new StopsTextWatcher(mFromEditText);
        toStopsTextWatcher = new StopsTextWatcher(mToEditText);  
        // Each field has its own watcher so it knows which stop and which clear button to update.
        mFromEditText.addTextChangedListener(fromStopsTextWatcher);
        mToEditText.addTextChangedListener(toStopsTextWatcher);
    }

    private void initListView() {
        // The adapter constructor sorts this list in place by pretty name before copying it.
        mAdapter = new StopListAdapter(this, mController.getAllStops());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final Stop stop = mAdapter.getItem(position);
                try {
                    // Stops flagged by RVBHelper cannot be picked: a popup explains why and
                    // neither field changes. If RVBHelper is not initialised, the exception is
                    // logged and the stop is handled like any other.
                    if (RVBHelper.isStopRVB(stop)) {
                        RERPopupHelper.showStandardBluePopup(RERSearchActivity.this, RVBHelper.getRVBStationMessage(stop), null);
                        return;
                    }
                } catch (RVBHelper.NotInitialisedException e) {
                    Log.w(getClass().getName(), "RVB not initialised", e);
                }

                // Fallback when no field has had focus: fill the departure if it is empty,
                // otherwise the arrival.
                if (mCurrentEditText == null) {
                    if (mFromEditText.getText().length() == 0) {
                        mCurrentEditText = mFromEditText;
                    } else {
                        mCurrentEditText = mToEditText;
                    }
                }
                // setText fires this field's text watcher, which refilters the list and assigns
                // the field's stop from the unambiguous match. The assignment just below then
                // overwrites that with the tapped stop, so this order matters.
                mCurrentEditText.setText(stop.getLocalizedNamePretty());
                if (mCurrentEditText.getId() == mFromEditText.getId()) {
                    mFromStop = stop;
                    // Picking the stop already chosen for the other field clears that field, so a
                    // tap never leaves departure and arrival equal.
                    if (mToStop != null && mToStop.getIdentifier().equals(stop.getIdentifier())) {
                        mToStop = null;
                        mToEditText.setText("");
                    }
                    // Moving focus to the other field fires the focus listener, which resets the
                    // list to all stops.
                    mToEditText.requestFocus();
                } else {
                    mToStop = stop;
                    if (mFromStop != null && mFromStop.getIdentifier().equals(stop.getIdentifier())) {
                        mFromStop = null;
                        mFromEditText.setText("");
                    }
                    mFromEditText.requestFocus();
                }
            }
        });
    }

    private void updateWeather() {
        // Always the same sky texture at alpha 64 of 255, about a quarter opaque; nothing else is
        // read to choose it.
        Drawable d = getResources().getDrawable(R.drawable.texture_sky_2);
        d.setAlpha(64);
        mWeatherView.setImageDrawable(d);
    }

    public void onClearClicked(View v)
    {
        // Any view other than the arrival clear button clears the departure field. Clearing the
        // text fires that field's watcher, which hides its clear button and resets its stop.
        if (v.getId() == R.id.arrivee_clear_btn)
        {
            mToEditText.setText("");
            mToEditText.requestFocus();
        }
        else
        {
            mFromEditText.setText("");
            mFromEditText.requestFocus();
        }
    }
    
    public void onClickSwitch(View view) {
        Stop tmpStop = mFromStop;
        mFromStop = mToStop;
        mToStop = tmpStop;
        // The watchers are detached while the texts are swapped. Otherwise each setText would
        // refilter the list and replace the swapped stops with whatever unambiguous match the new
        // text gave.
        mFromEditText.removeTextChangedListener(fromStopsTextWatcher);
        mToEditText.removeTextChangedListener(toStopsTextWatcher);
        mToEditText.setText(mToStop == null ? "" : mToStop.getLocalizedNamePretty());
        mFromEditText.setText(mFromStop != null ? mFromStop.getLocalizedNamePretty() : "");
        mFromEditText.addTextChangedListener(fromStopsTextWatcher);
        mToEditText.addTextChangedListener(toStopsTextWatcher);
        // Redraws the rows so the departure and arrival hints follow the swapped stops.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Caches a row's two text views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView stopName;
        TextView stopCommentaire;
    }

    private class StopsTextWatcher implements TextWatcher {
        private EditText mEditText;
        public StopsTextWatcher(EditText et) {
            mEditText = et;
        }
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each edit refilters the list, then makes this field's stop the only non-SNCF stop
            // left, or null. For example, text matching two non-SNCF stops leaves the stop null,
            // and one more letter that drops one of them selects the other.
            mAdapter.setFilter(s.toString());
            Stop unambiguousStop = mAdapter.getUnambiguousStop();
            if (mEditText.getId() == mFromEditText.getId()) {
                mFromStop = unambiguousStop;
                if (s.length() > 0)
                    mClearFromBtn.setVisibility(View.VISIBLE);
                else
                    mClearFromBtn.setVisibility(View.GONE);
            }
            else {
                mToStop = unambiguousStop;
                if (s.length() > 0)
                    mClearToBtn.setVisibility(View.VISIBLE);
                else
                    mClearToBtn.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Keeps its own full and filtered lists and overrides getCount and getItem; the superclass is
     * built without items, so its own storage stays empty.
     */
    private class StopListAdapter extends ArrayAdapter<Stop> {

        private List<Stop> mAllStops;
        private List<Stop> mFilteredStops;
        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * Lowercased text of the last filter; setFilter compares new text with it to decide
         * whether it may only narrow the current results.
         */
        private String filter = "";

        public StopListAdapter(Context context, List<Stop> stops) {
            super(context, R.layout.search_list_item);
            mContext = context;
            mInflater = LayoutInflater.from(context);
            RERSearchActivity.this.orderListStops(stops);
            // mAllStops stays fixed in sorted order, while mFilteredStops holds the rows shown and
            // is changed in place by setFilter.
            mAllStops = new ArrayList<Stop>(stops);
            mFilteredStops = new ArrayList<Stop>(stops);
        }

        @Override
        public int getCount() {
            return mFilteredStops.size();
        }

        @Override
        public Stop getItem(int position) {
            return mFilteredStops.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            //ViewHolder Pattern
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.search_list_item, parent, false);
                holder = new ViewHolder();

                holder.stopName = convertView.findViewById(R.id.text_name);
                holder.stopCommentaire = convertView.findViewById(R.id.text_commentaire);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Stop stop = mFilteredStops.get(position);

            holder.stopName.setText(stop.getLocalizedNamePretty());
            boolean isRvb = false;
            try {
                isRvb = RVBHelper.isStopRVB(stop);
            } catch (RVBHelper.NotInitialisedException e) {
                Log.w(getClass().getName(), e);
            }
            if (isRvb) {
                // RVB stops stay in the list but are greyed with a fixed comment; onItemClick
                // blocks selecting them.
                holder.stopCommentaire.setText("Travaux d’été");
                holder.stopCommentaire.setTextColor(RERSearchActivity.this.getResources().getColor(R.color.gray_dark));
                holder.stopName.setTextColor(RERSearchActivity.this.getResources().getColor(R.color.gray_dark));
            } else {
                // Colours and comment are reset explicitly because a recycled row may have been
                // drawn greyed for an RVB stop.
                holder.stopCommentaire.setTextColor(RERSearchActivity.this.getResources().getColor(android.R.color.black));
                holder.stopName.setTextColor(RERSearchActivity.this.getResources().getColor(android.R.color.black));
                holder.stopCommentaire.setText("");
                // Marks the row that is the current departure or arrival; the departure hint wins
                // if a stop were both.
                if (mFromStop != null && stop.getIdentifier().equals(mFromStop.getIdentifier())) {
                    holder.stopCommentaire.setText(mContext.getString(R.string.search_depart_hint));
                } else if (mToStop != null && stop.getIdentifier().equals(mToStop.getIdentifier())) {
                    holder.stopCommentaire.setText(mContext.getString(R.string.search_arrivee_hint));
                }
            }
            return convertView;
        }

        public void setFilter(String searchText) {
            String prev = filter;
            // Lowercasing with Locale.US matches checkFilter, so matching does not depend on the
            // device locale.
            filter = (searchText == null) ? "" : searchText.toLowerCase(Locale.US);
            if (filter.isEmpty()) {
                mFilteredStops.clear();
                mFilteredStops.addAll(mAllStops);
            } else if (filter.startsWith(prev)) {
                List<Stop> tmp = new ArrayList<Stop>(mFilteredStops);
                for (Stop stop : tmp) {
                    if (!checkFilter(stop)) {
                        mFilteredStops.remove(stop);
                    }
                }
            } else {
                // Any other change, such as "gar" back to "ga", rebuilds the list from mAllStops
                // and keeps its sorted order.
                mFilteredStops.clear();
                for (Stop stop : mAllStops) {
                    if (checkFilter(stop)) {
                        mFilteredStops.add(stop);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns a stop only when exactly one filtered stop has a manager other than ManagerSNCF,
         * and ignores SNCF stops. One SNCF match plus one other match returns the other; zero or
         * two non-SNCF matches return null, the second one ending the loop early.
         */
        public Stop getUnambiguousStop() {
            Stop candidate = null;
            for (Stop stop : mFilteredStops)
            {
                if (stop.getManager() != Model.Manager.ManagerSNCF)
                {
                    if (candidate != null)
                    {
                        return null;
                    }
                    candidate = stop;
                }
            }
            return candidate;
        }

        /**
         * Case-insensitive substring match on the localized name, the pretty name or the
         * identifier; any one of them is enough.
         */
        private boolean checkFilter(Stop stop) {
            if (stop.getLocalizedName().toLowerCase(Locale.US).contains(filter)) {
                return true;
            }
            if (stop.getLocalizedNamePretty().toLowerCase(Locale.US).contains(filter)) {
                return true;
            }
            if (stop.getIdentifier().toLowerCase(Locale.US).contains(filter)) {
                return true;
            }
            return false;
        }
    }

    private void orderListStops(List<Stop> stops) {
        // Sorts the caller's list in place by pretty name, ignoring case.
        Collections.sort(stops, new Comparator<Stop>() {
            @Override
            public int compare(Stop lhs, Stop rhs) {
                return lhs.getLocalizedNamePretty().compareToIgnoreCase(rhs.getLocalizedNamePretty());
            }
        });
    }

    private void showSNCFDialog() {
        // Records a tracking event, then shows the service_only_avail message in the standard
        // popup.
        TrackerHelper.trackEvent(this, "recherche_trajet_pop-up_gareSNCF");
        RERPopupHelper.showStandardBluePopup(RERSearchActivity.this, getResources().getString(R.string.service_only_avail), null);
    }

    private class SearchAsyncTask extends AsyncTask<Void, Void, Itinerary>
    {
        @Override
        protected void onPostExecute(Itinerary itinerary) {
            super.onPostExecute(itinerary);
            try {
                // A route through an RVB stop is not opened: its message is shown, and the loader
                // is hidden so the user can search again. If RVBHelper is not initialised, the
                // result is used as usual.
                if (RVBHelper.doesIteneraryContainRVB(itinerary))
                {
                    RERPopupHelper.showStandardBluePopup(RERSearchActivity.this,
                            RVBHelper.getRVBRouteMessage(itinerary), null);
                    showLoader(false);
                    return;
                }
            } catch (RVBHelper.NotInitialisedException e) {
                Log.w(RERSearchActivity.class.getSimpleName(), e);
            }
            // Publishes the itinerary app-wide, asks for the no-trains popup and saves it as the
            // last search. CLEAR_TOP then brings the main activity forward, closing any activities
            // above an existing instance, and this screen finishes.
            RERApplication.getObservalbleData().setCurrentItinerary(itinerary);
            RERApplication.getObservalbleData().showNoTrainsPopup = true;
            ApplicationPreferences prefs = new ApplicationPreferences();
            HelperUtils.saveLastSearchedItinerary(itinerary, prefs);
            Intent intent = new Intent(RERSearchActivity.this, RERMainAcitivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            showLoader(false);
            finish();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // showLoader(true) sets mIsBusy on the UI thread during execute(), before any further
            // OK tap can be handled.
            showLoader(true);
        }

        @Override
        protected Itinerary doInBackground(Void... params) {
            // Runs off the UI thread and reads both stops as they are at that moment. It also sets
            // the application flags and the PrimoHelper reports before the result goes to
            // onPostExecute.
            Itinerary itinerary = mController.getItinerary(mFromStop, mToStop);
            RERApplication.getObservalbleData().setIsShowAddToFav(true);
            RERApplication.isOpenTrafic = true;
            PrimoHelper.reportCharlesDeGaulleIfNeeded(RERSearchActivity.this, itinerary);
            PrimoHelper.reportItineraryIfNecessary(RERSearchActivity.this, itinerary, PrimoHelper.SEARCH);
            return itinerary;
        }

    }

    public void showLoader(boolean show)
    {
        // Does nothing when already in the requested state, so repeated hide or show calls have no
        // effect.
        if (mIsBusy == show)
        {
            return;
        }
        mLoaderLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show)
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_loader);
            // The loader animation is attached only while visible and cleared when hidden,
            // together with the busy flag.
            mLoaderView.setAnimation(animation);
            mIsBusy = true;
        }
        else
        {
            mLoaderView.clearAnimation();
            mIsBusy = false;
        }
    }

    public boolean isBusy()
    {
        // Exposes the busy flag that showLoader keeps in step with the loader's visibility.
        return mIsBusy;
    }

}
