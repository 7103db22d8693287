/*
 * Shows a sliding panel with the next train passages for the current itinerary and opens or closes
 * it by animating the content view's vertical position. setTrainPassage copies a new list and
 * posts to updateListHandler, which refills the adapter with at most three passages, hides the
 * loader and may show a no-trains popup. Messages from the application's shared observable data
 * only redraw rows or record that a correspondence popup opened. Each row asks DataController for
 * the train's passages to fill in its terminus and spoken description. toggle only works once
 * initListView has set mCanToggle, and it is locked by mIsAnimating until an animation listener
 * clears it.
 */
package fr.bramero.rera.fragment.trafic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbenor.utils.DeviceInfoHelper;
import com.fenbenor.utils.NetworkHelper;
import com.fenbenor.utils.onSwipeTouchListener;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.Model;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.PathTravelTime;
import fr.bramero.rera.data.models.RealTimeData;
import fr.bramero.rera.data.models.StopPassage;
import fr.bramero.rera.data.models.Train;
import fr.bramero.rera.data.models.TrainPassage;
import fr.bramero.rera.data.models.TrainPassages;
import fr.bramero.rera.helper.HelperUtils;
import fr.bramero.rera.helper.NoTrainsMessageHelper;
import fr.bramero.rera.helper.RERFormatHelper;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.observer.RERObserverMessage;
import fr.bramero.rera.popup.RERPopupHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The fragment observes the application's observable data between onStart and onStop, and it
 * listens for the local NEW_TWEETS broadcast between onResume and onPause.
 */
public class RERTraficListTrainFragment extends Fragment implements Observer {

    /**
     * Created in initListView, so it is null until onCreateView has run, which the offline handler
     * checks for.
     */
    private TrainListAdapter mTrainListAdapter;
    private ListView mTrainListView;
    /**
     * Full list from the last setTrainPassage call; only its first three entries are shown, and an
     * empty list makes toggle do nothing.
     */
    private List<StopPassage> mTrainPassage = new ArrayList<StopPassage>();
    private ViewGroup mViewGroup;
    private TextView mTitleText;
    private ImageView mLoaderView;
    private ViewGroup mLoaderLayout;
    /**
     * Set by toggle and cleared by the animation end and cancel listeners; while it is true,
     * toggle ignores requests.
     */
    private boolean mIsAnimating;
    /**
     * True while the panel is expanded; toggle flips it before it picks which animation to run.
     */
    private boolean mIsOpen;

    /**
     * Set when the observer receives TRIGGER_OPEN_CORRESPONDANT_POPUP, and read then reset on the
     * next global layout pass.
     */
    private boolean mIsCorrespondantOpen;

    private ViewGroup mMainContentView;
    /**
     * Becomes true after the first NEW_TWEETS broadcast repositions the panel, so later broadcasts
     * are ignored.
     */
    private boolean inStartPosition = false;
    /**
     * Set by the global layout listeners once mMainContentView has been measured, so its heights
     * can be used.
     */
    private boolean hasLayout = false;
    /**
     * Filled in initListView from the observable data's current itinerary.
     */
    public Itinerary itinerary;
    /**
     * Looks up the same R.id.text_title view as mTitleText.
     */
    private TextView blackBarTitle;
    /**
     * On the first NEW_TWEETS broadcast, the panel is snapped to the position that matches
     * mIsOpen, because animateOpen's target includes the height of the twitter_alerts view.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!inStartPosition) {
                if (getActivity() != null)
                {
                    if (hasLayout) {
                        inStartPosition = true;
                        animateToStartPosition();
                    }

                    else {
                        // Before the first layout, the heights would be zero, so the move waits
                        // for a layout pass; the listener removes itself, so the move runs once.
                        ViewTreeObserver vto = mMainContentView.getViewTreeObserver();
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                hasLayout = true;
                                vto.removeGlobalOnLayoutListener(this);
                                inStartPosition = true;
                                animateToStartPosition();
                            }
                        });
                    }
                }
            }
        }
    };
    /**
     * The handler is built on the thread that creates the fragment, so a redraw requested from
     * update() runs there rather than on the notifying thread.
     */
    private Handler updateOfflineListHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mTrainListAdapter == null) {
                // don't update list if it's not yet created
                return true;
            }

            // Only the rows are redrawn, from the data already in the adapter; mTrainPassage is
            // not read.
            mTrainListAdapter.notifyDataSetChanged();
            return true;
        }
    });
    /**
     * Rebuilds the adapter from mTrainPassage whenever setTrainPassage posts to it.
     */
    private Handler updateListHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            mTrainListAdapter.clear();
            if (getActivity() != null) {
                getActivity().findViewById(R.id.emptyitem).setVisibility(View.GONE);

                // At most three passages are shown: a list of 5 adds items 0, 1 and 2, and a list
                // of 2 adds both.
                if (mTrainPassage.size() <= 3) {
                    mTrainListAdapter.addAll(mTrainPassage);
                } else {
                    mTrainListAdapter.add(mTrainPassage.get(0));
                    mTrainListAdapter.add(mTrainPassage.get(1));
                    mTrainListAdapter.add(mTrainPassage.get(2));
                }

                // An empty result shows the empty item; the popup needs a network and the shared
                // showNoTrainsPopup flag, which is cleared so later empty refreshes skip it until
                // the flag is set again.
                if (mTrainPassage.isEmpty()) {
                    getActivity().findViewById(R.id.emptyitem).setVisibility(View.VISIBLE);
                    if (NetworkHelper.isNetworkAvailable(getActivity()) && RERApplication.getObservalbleData().showNoTrainsPopup) {
                            RERApplication.getObservalbleData().showNoTrainsPopup = false;
                            //noinspection deprecation
                            RERPopupHelper.showStandardBluePopup(getActivity(), Html.fromHtml(getActivity().getString(NoTrainsMessageHelper.getNoTrainsMessage())), null);
                    }
                }
                // The loader is hidden whether or not any trains were found.
                showLoader(false);
                mTrainListAdapter.notifyDataSetChanged();
                // An empty list is hidden from accessibility services so they do not announce it;
                // a list with trains is announced again.
                if (mTrainListAdapter.getCount() == 0) {
                    ViewCompat.setImportantForAccessibility(mViewGroup.findViewById(R.id.list_train), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                } else {
                    ViewCompat.setImportantForAccessibility(mViewGroup.findViewById(R.id.list_train), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                }
            }
            // Returning false lets the Handler's own handleMessage run as well; it is not
            // overridden here.
            return false;
        }
    });

    /**
     * Replays the current state without flipping mIsOpen and without taking the mIsAnimating lock.
     */
    private void animateToStartPosition() {
        if (mIsOpen) {
            animateOpen();
        } else {
            animateClose();
        }
    }

    /**
     * The target y is minus the header height plus the heights of the itinerary, twitter alerts
     * and message views. For example, a header of 50, an itinerary of 120, alerts of 40 and a
     * message of 30 give y = 140.
     */
    private void animateOpen() {

        final View itineraryView = getActivity().findViewById(R.id.layout_itinerary);
        final View twitterAlertView = getActivity().findViewById(R.id.twitter_alerts);
        final View messageView = getActivity().findViewById(R.id.layout_message);

        int[] location2 = new int[2];
        itineraryView.getLocationOnScreen(location2);
        final int yValue = -(int) getActivity().getResources().getDimension(R.dimen.trafic_header_height) + itineraryView.getHeight() + twitterAlertView.getHeight() + messageView.getHeight();
        // The hosting activity must be a RERMainAcitivity, otherwise this cast throws.
        RERMainAcitivity mainActivity = (RERMainAcitivity) getActivity();
        mainActivity.hideIcons(true);
        // NineOldAndroids animates the y property; on API levels below Honeycomb the end handler
        // also pins y and lays out mViewGroup, using mMainContentView's bounds shifted up by
        // yValue.
        ViewPropertyAnimator.animate(mMainContentView).y(yValue).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (DeviceInfoHelper.getAndroidAPILevel() < Build.VERSION_CODES.HONEYCOMB) {

                        ViewHelper.setY(mMainContentView, yValue);
                        int[] mainViewCoords = new int[]{mMainContentView.getLeft(), mMainContentView.getTop()
                                - yValue, mMainContentView.getRight(),
                                mMainContentView.getBottom() - yValue};
                        mViewGroup.layout(mainViewCoords[0], mainViewCoords[1], mainViewCoords[2], mainViewCoords[3]);

                }
                // Clearing the lock on both end and cancel lets the next toggle through.
                mIsAnimating = false;

            }

            @Override
            public void onAnimationCancel(Animator arg0) {
                mIsAnimating = false;
            }
        });

        // Other observers are notified as soon as the animation starts, not when it ends.
        RERApplication.getObservalbleData().triggerOpenTranList();
    }

    /**
     * The target leaves only the footer strip visible: a content height of 800 with a footer of 60
     * gives y = 740.
     */
    private void animateClose() {
        final int yValue = (int) (mMainContentView.getHeight() - getResources().getDimension(R.dimen.trafic_footer_default_height));
        RERMainAcitivity mainActivity = (RERMainAcitivity) getActivity();
        mainActivity.hideIcons(false);
        ViewPropertyAnimator.animate(mMainContentView).y(yValue).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (DeviceInfoHelper.getAndroidAPILevel() < Build.VERSION_CODES.HONEYCOMB) {

                        // Below Honeycomb, the animated offset is reset to 0 and the view is laid
                        // out lower by yValue instead.
                        ViewHelper.setY(mMainContentView, 0);
                        int[] mainViewCoords = new int[]{mMainContentView.getLeft(), mMainContentView.getTop()
                                + yValue, mMainContentView.getRight(),
                                mMainContentView.getBottom() + yValue};
                        mMainContentView.layout(mainViewCoords[0], mainViewCoords[1], mainViewCoords[2], mainViewCoords[3]);

                }

                mIsAnimating = false;
                // The up-arrow drawable is put back on the title after the panel closes.
                mTitleText
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.slideruparrow, 0);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
                mIsAnimating = false;
            }
        });

        RERApplication.getObservalbleData().triggerCloseTrainList();
    }

    @Override
    public void onResume() {
        // The receiver is registered only while the fragment is resumed and is removed in onPause,
        // so it never fires while paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("NEW_TWEETS"));
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        RERMainAcitivity main = (RERMainAcitivity) getActivity();
        // The activity's icons are hidden as soon as the view is created, whatever the starting
        // panel state.
        main.hideIcons(true);
        Context context = getActivity();
        mViewGroup = (ViewGroup) inflater.inflate(R.layout.trafic_trainlist_fragment, container, false);
        mMainContentView = mViewGroup.findViewById(R.id.main_content);
        mTrainListView = mViewGroup.findViewById(R.id.list_train);
        blackBarTitle = mViewGroup.findViewById(R.id.text_title);
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // With accessibility enabled, no swipe or click handlers are attached and the panel is
        // treated as open. toggle returns at once here because mCanToggle is only set later, in
        // initListView, so mIsOpen stays true.
        if (accessibilityManager.isEnabled()) {
            mIsOpen = true;
            toggle();
            blackBarTitle.setCompoundDrawables(null, null, null, null);
        } else {
            // A click tracks an event named after the current fragment tag and then toggles; a
            // swipe up opens only a closed panel, and a swipe down closes only an open one.
            final onSwipeTouchListener swipeTouchListener = new onSwipeTouchListener(getActivity()) {
                @Override
                public void onClick() {
                    if (((RERMainAcitivity) getActivity()).getCurrentFragmentTag().equals("last_searched_trafic"))
                        TrackerHelper.trackEvent(getActivity(), "derniere_recherche_clic_prochains_passages");
                    else
                        TrackerHelper.trackEvent(getActivity(), "trajet_clic_prochains_passages");
                    toggle();
                }

                @Override
                public void onSwipeTop() {
                    if (!mIsOpen) {
                        toggle();
                    }
                }

                @Override
                public void onSwipeBottom() {
                    if (mIsOpen) {
                        toggle();
                    }
                }
            };

            // The same listener is attached to the content and to the list, so swipes that start
            // on rows also move the panel.
            mMainContentView.setOnTouchListener(swipeTouchListener);
            mTrainListView.setOnTouchListener(swipeTouchListener);
            mIsOpen = false;
            // A click on the title goes through the swipe listener's onClick, so tracking and
            // toggling behave the same as a tap on the panel.
            blackBarTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    swipeTouchListener.onClick();
                }
            });
        }

        // These views must be found before initListView, which calls showLoader.
        mLoaderLayout = mViewGroup.findViewById(R.id.layout_loader);
        mLoaderView = mViewGroup.findViewById(R.id.img_loader);
        mTitleText = mViewGroup.findViewById(R.id.text_title);

        initListView();

        // Height of the footer strip that stays visible when the panel is closed.
        final int defaultHeight = (int) getResources().getDimension(R.dimen.trafic_footer_default_height);

        // This listener is never removed, so it runs on every layout pass. When the panel is
        // closed, it keeps mViewGroup pushed down to leave the footer visible. When the panel is
        // open, it closes it if a correspondence popup was announced, and then it clears that
        // flag.
        mMainContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                System.out.println("add on");
                hasLayout = true;
                final int height = mMainContentView.getHeight() - defaultHeight;
                if (!mIsOpen) {
                    ViewHelper.setY(mViewGroup, height);
                } else {
                    if (mIsCorrespondantOpen && mIsOpen) {
                        toggle();
                    }
                }

                mIsCorrespondantOpen = false;

            }
        });
        return mViewGroup;
    }

    /**
     * Linear search of the real-time trains for one whose identifier equals the passage's train
     * id; returns false when there is no real-time data.
     */
    private boolean isOnTrack(DataController dataController, StopPassage stopPassage) {
        RealTimeData realTimeData = dataController.getRealTimeData();
        if (realTimeData == null) {
            return false;
        }
        List<Train> trains = realTimeData.getTrains();
        for (Train train : trains) {
            if (stopPassage.getTrainId().equals(train.getIdentifier())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment observes only while started, so update() is not called after onStop.
        RERApplication.getObservalbleData().addObserver(this);
    }

    @Override
    public void onStop() {
        RERApplication.getObservalbleData().deleteObserver(this);
        super.onStop();
        // After a stop, the list is hidden from accessibility services until the next list refresh
        // sets it back to AUTO.
        ViewCompat.setImportantForAccessibility(mViewGroup.findViewById(R.id.list_train), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Only two message codes matter here; a train-list update redraws the existing rows through
     * the handler and does not replace their data.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof RERObserverMessage) {
            RERObserverMessage message = (RERObserverMessage) data;
            if (message.getMessageCode() == RERObserverMessage.TRIGGER_OPEN_CORRESPONDANT_POPUP) {
                mIsCorrespondantOpen = true;
            }
            if (message.getMessageCode() == RERObserverMessage.TRIGGER_UPDATE_TRAIN_LIST) {
                updateOfflineListHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Adapter that builds each train row and fills in its direction asynchronously.
     */
    private class TrainListAdapter extends ArrayAdapter<StopPassage> {
        private LayoutInflater mInflater;
        private Context mContext;

        /**
         * Replaces the contents; a null list leaves the adapter empty.
         */
        public void setData(List<StopPassage> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        public TrainListAdapter(Context context) {
            // The resource id is 0 because getView inflates its own row layout.
            super(context, 0);
            mInflater = LayoutInflater.from(context);
            this.mContext = context;
        }

        /**
         * ArrayAdapter.addAll only exists from Honeycomb on, so older devices add the passages one
         * at a time.
         */
        @Override
        public void addAll(Collection<? extends StopPassage> data) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                super.addAll(data);
            else {
                for (StopPassage passage : data) {
                    super.add(passage);
                }
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.trafic_trainlist_item_nofollow, parent, false);
                holder = new ViewHolder();
                holder.mission = convertView.findViewById(R.id.text_mission);
                holder.depart = convertView.findViewById(R.id.text_depart);
                holder.estimation = convertView.findViewById(R.id.text_estimation);
                holder.direction = convertView.findViewById(R.id.text_direction);
                holder.followBt = convertView.findViewById(R.id.bt_suivre);
                // The follow button is always hidden in this list.
                holder.followBt.setVisibility(View.INVISIBLE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DataController dataController = DataController.getSharedInstance(mContext);
            StopPassage stopPassage = getItem(position);

            // Takes the first four characters of the train id, so the id must be at least four
            // characters long.
            holder.mission.setText(stopPassage.getTrainId().substring(0, 4));
            // A remark of up to five characters, such as "12:34", is drawn at size 20, and
            // anything longer is drawn at size 12.
            if (stopPassage.getRemark().length() <= 5) {
                holder.depart.setTextSize(20);
            } else {
                holder.depart.setTextSize(12);
            }
            holder.depart.setText(stopPassage.getRemark());
            holder.followBt.setBackgroundResource(R.color.green_info);

            Path itineraryPath = RERApplication.getObservalbleData().getCurrentPath();
            RealTimeData realTimeData = dataController.getRealTimeData();

            // Both branches set the marker's visibility because rows are recycled; INVISIBLE keeps
            // the marker's space in the row.
            if (!isOnTrack(dataController, stopPassage)) {
                holder.mission.setText(holder.mission.getText() + "*");
                convertView.findViewById(R.id.txt_not_on_track).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.txt_not_on_track).setVisibility(View.INVISIBLE);

            }

            // The estimation is only updated when both the current path and the real-time data are
            // known.
            if (itineraryPath != null && realTimeData != null) {
                PathTravelTime travelTime = realTimeData.getTravelTimeForPath(itineraryPath);
                if (travelTime != null) {
                    // When containsSncf() is true, the swipe listeners are removed from the whole
                    // panel, not only from this row, the text turns grey, and an empty click
                    // listener takes the row's estimation clicks.
                    if (travelTime.containsSncf()) {
                        mMainContentView.setOnTouchListener(null);
                        mTrainListView.setOnTouchListener(null);
                        holder.estimation.setTextColor(getResources().getColor(R.color.gray_1));
                        holder.estimation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                    } else {
                        // The colour comes from HelperUtils for this travel time, and any earlier
                        // click listener is removed.
                        holder.estimation.setTextColor(getResources().getColor(HelperUtils.getColourResIdForTravelTime(travelTime)));

                        holder.estimation.setOnClickListener(null);
                    }

                    holder.estimation.setText(RERFormatHelper.getIntervalEstimationTime(travelTime.getEstimate()));
                } else {
                    holder.estimation.setText(R.string.info_indispo);
                    holder.estimation.setTextColor(getResources().getColor(R.color.black));
                }
            }

            // The strings are read now, while the fragment is attached, because the callback may
            // run later; the callback also returns when the activity is gone.
            final String direction = getString(R.string.trafic_trainlist_direction);
            final String indispo = getString(R.string.info_indispo);
            // The request key joins the adapter's class name, ".getPassagesAtStop." and the row
            // position.
            dataController.getPassagesOfTrain(mContext, this.getClass().toString() + ".getPassagesAtStop." + position, stopPassage.getTrainId(), new DataController.DataReponseListener() {
                @Override
                public void onResponse(Object data) {
                    if (getActivity() == null) return;
                    if (data != null && data instanceof TrainPassages) {
                        TrainPassages trainPassages = (TrainPassages) data;
                        // The direction starts as unavailable and is replaced by the first passage
                        // whose service is ServiceTerminus.
                        holder.direction.setText(direction + " " + indispo);
                        for (TrainPassage trainPassage : trainPassages.getPassages()) {
                            if (trainPassage.getService() == Model.Service.ServiceTerminus) {
                                holder.direction.setText(direction + " " + trainPassage.getStop().getLocalizedNamePretty());
                                break;
                            }
                        }
                        // The spoken estimation swaps "-" for "à" and "mins" for "minutes", so a
                        // text like "5-10 mins" becomes "5à10 minutes".
                        String estimationText = holder.estimation.getText().toString();
                        estimationText = estimationText.replaceAll("-", "à");
                        estimationText = estimationText.replaceAll("mins", "minutes");

                        // A departure text that is empty or has no ":" is not a time, so the
                        // description leaves out the "Départ à" phrase.
                        if (holder.depart.getText().toString().isEmpty() || !holder.depart.getText().toString().contains(":")) {
                            holder.direction.setContentDescription("Destination " + holder.direction.getText().toString().replace(direction, "") + "-" + holder.depart.getText().toString() + "— durée de trajet estimée" + estimationText);
                        } else
                            holder.direction.setContentDescription("Destination " + holder.direction.getText().toString().replace(direction, "") + "- Départ à " + holder.depart.getText().toString() + "— durée de trajet estimée" + estimationText);
                    }
                }

                @Override
                public void onErrorResponse(String errorMessage) {
                    // On an error, only the visible direction is set to unavailable; the content
                    // description is left unchanged.
                    holder.direction.setText(direction + " " + indispo);
                }
            });

            return convertView;
        }

        /**
         * Cached in the row's tag so that recycled rows skip the findViewById calls.
         */
        private class ViewHolder {
            public TextView mission;
            public TextView depart;
            public TextView estimation;
            public TextView direction;
            public Button followBt;
        }
    }

    public List<StopPassage> getTrainPassage() {
        return mTrainPassage;
    }

    /**
     * The list is copied, so later changes by the caller do not affect it; a null argument throws
     * in the ArrayList constructor.
     */
    public void setTrainPassage(List<StopPassage> trainPassage) {
        mTrainPassage = new ArrayList<StopPassage>(trainPassage);
        updateListHandler.sendEmptyMessage(0);
    }

    /**
     * Shows the loader and redraws the current rows; the loader stays visible until
     * updateListHandler next runs.
     */
    public void updateList() {
        showLoader(true);
        mTrainListAdapter.notifyDataSetChanged();
    }

    private void initListView() {
        // The empty view is looked up in the activity, not in this fragment's layout.
        mTrainListView.setEmptyView(getActivity().findViewById(R.id.emptyitem));
        showLoader(true);
        // The adapter is seeded with any passages set before the view was created.
        mTrainListAdapter = new TrainListAdapter(getActivity());

        mTrainListAdapter.addAll(mTrainPassage);

        mTrainListView.setAdapter(mTrainListAdapter);
        mTrainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                if (getActivity() == null) return;
            }
        });
        // Toggling is enabled only when there is a current itinerary; otherwise mCanToggle keeps
        // its value.
        if ((itinerary = RERApplication.getObservalbleData().getCurrentItinerary()) == null) {
            return;
        }
        mCanToggle = true;
    }

    private void toggle() {
        if (!mCanToggle) {
            return;
        }
        if (mIsAnimating) {
            return;
        }
        mIsAnimating = true;
        // With no passages there is nothing to animate, so the lock is released at once.
        if (mTrainPassage.isEmpty()) {
            // nothing is animated, so don't stay locked
            mIsAnimating = false;
            return;
        }

        // The assignment flips mIsOpen and then branches on the new value: a closed panel opens,
        // and an open one closes.
        if (mIsOpen = !mIsOpen) {
            animateOpen();
        } else {
            animateClose();
        }
    }

    /**
     * The rotation is reloaded on each show and cleared on hide, so a hidden loader does not keep
     * spinning.
     */
    private void showLoader(boolean showLoader) {
        mLoaderLayout.setVisibility(showLoader ? View.VISIBLE : View.GONE);
        if (showLoader) {
            Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_loader);
            mLoaderView.setAnimation(rotation);
        } else {
            mLoaderView.clearAnimation();
        }
    }

    /**
     * Stays false until initListView finds a current itinerary; nothing shown here sets it back to
     * false.
     */
    private boolean mCanToggle = false;

}
