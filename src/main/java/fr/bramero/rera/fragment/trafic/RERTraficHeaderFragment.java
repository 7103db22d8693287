/*
 * Builds the traffic header screen: it inflates the layout, wires a location button, and listens
 * to the shared observable data between onStart and onStop. Each resume starts separate requests
 * through DataController for information, line messages, weather and network state. Observer
 * messages open and close the itinerary overlays and switch between the two follow-train panels.
 * Following a train chains two requests, one for the stop passages of the current path and one for
 * the train's own passages. Together they decide whether to show the before-start panel, the
 * en-route panel or the end-of-trip popup. The static sInfo is shared by all instances so that an
 * information popup is not shown twice.
 */
package fr.bramero.rera.fragment.trafic;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenbenor.utils.NetworkHelper;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.base.RERBaseCustomSlidingActivity;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.TrainTimeStatus;
import fr.bramero.rera.data.models.Information;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.Message;
import fr.bramero.rera.data.models.Messages;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.PathTravelTime;
import fr.bramero.rera.data.models.Stop;
import fr.bramero.rera.data.models.StopPassage;
import fr.bramero.rera.data.models.StopPassages;
import fr.bramero.rera.data.models.Track;
import fr.bramero.rera.data.models.Train;
import fr.bramero.rera.data.models.TrainPassage;
import fr.bramero.rera.data.models.TrainPassages;
import fr.bramero.rera.data.models.Weather;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.helper.RERFormatHelper;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.observer.RERObserverMessage;
import fr.bramero.rera.popup.RERPopupHelper;
import fr.bramero.rera.twitter.TwitterHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Header de trafic
 */
public class RERTraficHeaderFragment extends RERBaseFragment implements Observer {

    /**
     * Request code for ActivityCompat.requestPermissions. The request goes through the activity,
     * so the result arrives at the activity's onRequestPermissionsResult with this code, not at
     * this fragment.
     */
    public static final int REQUEST_LOCATION_PERMISSIONS_CODE = 2;

    private ImageButton mButtonGeo;
    private ViewGroup mViewGroup;

    private RERTraficMessageView mMessageView;
    private RERTraficItineraryPathsView mItineraryPathsView;
    private ViewGroup mItineraryAlertView;
    private ViewGroup mWeatherView;
    private RERTraficFollowTrainView mFollowTrainView;
    private RERTraficFollowTrainBeforeStartView mFollowTrainBeforeStartView;
    private TextView mTextCorrespondant;

    /**
     * Static, so it lives beyond this fragment and is shared by every instance. It holds the last
     * "niveau1" information shown as a popup, and updateMessage compares against it to avoid
     * showing the same popup again when the fragment is recreated.
     */
    private static Information sInfo;

    //Weather related

    private TextView mTextViewWeather;

    /**
     * Network icon, swapped between the online and offline drawables by updateStateNet.
     */
    private ImageView mImageNet;

    /**
     * @see fragment's onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * @see fragment's onCreateView
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Get the main view of this fragment
        mViewGroup = (ViewGroup) this.inflateBaseLayout(inflater, container, R.layout.trafic_header_fragment);
		
		/*
         * Twitter part
		 */

        TwitterHelper.setLastFragTag("last_searched_trafic");
        // Records this screen's tag and fragment class in TwitterHelper each time the view is
        // created, before any view lookup.
        TwitterHelper.setLastFragClass(RERBaseCustomSlidingActivity.FRAGMENT_CLASS_TRAFIC);

        mMessageView = mViewGroup.findViewById(R.id.layout_message);
        mWeatherView = mViewGroup.findViewById(R.id.layout_weather);
        mItineraryAlertView = mViewGroup.findViewById(R.id.layout_itinerary_alert);
        mTextCorrespondant = mViewGroup.findViewById(R.id.text_correspondance);

        mTextViewWeather = mViewGroup.findViewById(R.id.textView_weather);

        mImageNet = mViewGroup.findViewById(R.id.imageView_net);

        mItineraryPathsView = mViewGroup.findViewById(R.id.layout_itinerary_paths);
        // Returning true consumes every touch, so taps on the paths overlay do not reach the views
        // underneath while it is shown.
        mItineraryPathsView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mFollowTrainBeforeStartView = mViewGroup.findViewById(R.id.layout_follow);
        mFollowTrainView = mViewGroup.findViewById(R.id.layout_follow_next);

        mButtonGeo = mViewGroup.findViewById(R.id.button_geo);
        // The click does something only when the host is RERMainAcitivity. Without fine location
        // permission it only asks for it, and locate is called only on a later click once
        // permission is granted.
        mButtonGeo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (getActivity() instanceof RERMainAcitivity) {
                    RERMainAcitivity mainActivity = (RERMainAcitivity) getActivity();

                    // Need some request first
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_LOCATION_PERMISSIONS_CODE);

                    } else {
                        mainActivity.locate();
                    }

                }


            }
        });
        return mViewGroup;

    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with deleteObserver in onStop, so update() is received only while the fragment is
        // started.
        RERApplication.getObservalbleData().addObserver(this);

        Itinerary currentItinerary = RERApplication.getObservalbleData().getCurrentItinerary();
        // The "once" flag defaults to true and is set to false below, so the connection alert
        // appears at most once while this preference stays stored. It needs an itinerary with more
        // than one path. The title is the arrival stop of the first path: for paths A→B and B→C it
        // shows B.
        SharedPreferences sp = getActivity().getSharedPreferences("correspondance_alert_popup", Context.MODE_PRIVATE);
        if (sp.getBoolean("once", true) && currentItinerary != null
            && currentItinerary.getPaths().size() > 1) {
            String titleCorrespondant = currentItinerary.getPaths().get(0).getToStop().getLocalizedNamePretty();
            // With accessibility enabled, the stop name is not set and the label gets a
            // non-breaking-space description. Otherwise the name is shown as text.
            final AccessibilityManager am = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am.isEnabled()) {
                mTextCorrespondant.setContentDescription("\u00A0");
            } else {
                mTextCorrespondant.setText(titleCorrespondant);
            }
            mItineraryAlertView.setVisibility(View.VISIBLE);
            // Consumes touches so the alert overlay blocks the views behind it.
            mItineraryAlertView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            fadeInView(mItineraryAlertView);
            sp = getActivity().getSharedPreferences("correspondance_alert_popup", Context.MODE_PRIVATE);
            // commit writes synchronously, so the flag is already false when the next onStart
            // reads it.
            sp.edit().putBoolean("once", false).commit();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        RERApplication.getObservalbleData().deleteObserver(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The follow panel is refreshed only when a train is being followed. The location button
        // is hidden in that mode, which matches the UPDATE_CURRENT_FOLLOWTRAIN handling in
        // update().
        if (RERApplication.getObservalbleData().getCurrentFollowTrain() != null
            && mFollowTrainView != null
            ) {
            mButtonGeo.setVisibility(View.GONE);
            updateFollowTrain();
        }

        // These four refreshes run on every resume. The message check colours the follow panels,
        // so it relies on views bound in onCreateView.
        updateMessage();
        updateMessageForTrainPassage();
        updateWeather();
        updateStateNet();

        mMessageView.loadNightMode();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * @see Observer 's update
     */
    public void update(Observable o, Object arg) {
        // Arguments that are not RERObserverMessage are ignored, and so are the open and close
        // train-list codes.
        if (arg instanceof RERObserverMessage) {
            RERObserverMessage message = (RERObserverMessage) arg;
            if (message.getMessageCode() != RERObserverMessage.TRIGGER_OPEN_TRAIN_LIST &&
                message.getMessageCode() != RERObserverMessage.TRIGGER_CLOSE_TRAIN_LIST) {
                // The connection trigger first hides the one-time alert if it is showing, then
                // toggles the paths overlay. A visible overlay fades out; a hidden one fades in
                // and logs the tracking event.
                if (message.getMessageCode() == RERObserverMessage.TRIGGER_OPEN_CORRESPONDANT_POPUP) {
                    if (mItineraryAlertView.getVisibility() == View.VISIBLE)
                        fadeOutView(mItineraryAlertView);

                    if (mItineraryPathsView.getVisibility() == View.VISIBLE) {
                        fadeOutView(mItineraryPathsView);
                    } else {
                        fadeInView(mItineraryPathsView);
                        TrackerHelper.trackEvent(getActivity(), "trajet_pop_up_correspondance");
                    }

                } else if (message.getMessageCode() == RERObserverMessage.UPDATE_CURRENT_PATH) {
                    if (mItineraryPathsView.getVisibility() == View.VISIBLE) {
                        fadeOutView(mItineraryPathsView);
                    }
                } else if (message.getMessageCode() == RERObserverMessage.UPDATE_CURRENT_FOLLOWTRAIN) {
                    // Non-null data means a train is now followed, so the panel is refreshed and
                    // the location button hidden. Null data hides both follow panels and brings
                    // the button back.
                    if (message.getData() != null) {
                        updateFollowTrain();
                        mButtonGeo.setVisibility(View.GONE);

                    } else {
                        mFollowTrainView.setVisibility(View.GONE);
                        mFollowTrainBeforeStartView.setVisibility(View.GONE);
                        mButtonGeo.setVisibility(View.VISIBLE);
                    }

                }
            }
        }
    }

    /**
     * Try to find pertubed
     */
    private void updateMessageForTrainPassage() {
        // Scans non-information messages in order and stops at the first one that concerns any
        // stop of the current path in its direction. That message becomes the current message and
        // the follow times turn red. Example: messages [information, alert on stop X] with X on
        // the path stores the alert and gives red; with no match the times turn green.
        DataController dc = DataController.getSharedInstance(getActivity());
        String taskId = getClass().toString() + ".getMessages";
        dc.getMessages(getActivity(), taskId, new DataController.DataReponseListener() {
            @Override
            public void onResponse(Object response) {
                if (getActivity() == null) {
                    return;
                }

                if (response != null && response instanceof Messages) {
                    Messages messages = (Messages) response;
                    Path path = RERApplication.getObservalbleData().getCurrentPath();
                    boolean perturbed = false;
                    for (Message message : messages.getMessages()) {
                        if (message.getType() == Message.MessageType.MessageTypeInformation) {
                            continue;
                        }
                        // Checked at the top of the next outer pass, after information messages
                        // are skipped, so only the first matching message is kept.
                        if (perturbed) {
                            break;
                        }
                        for (Stop stop : path.getStops()) {
                            if (message.isStopConcerned(stop, path.getDirection())) {
                                RERApplication.getObservalbleData().setCurrentMessage(message);
                                perturbed = true;
                                break;
                            }
                        }
                    }
                    // Also runs when nothing matched, which resets a previous red colour to green.
                    setSmallPerturbed(perturbed);
                }

            }

            @Override
            public void onErrorResponse(String errorMessage) {
            }
        });
    }

    public void updateStateNet() {
        // Checked on each resume only; the icon is not updated while the screen stays resumed.
        if (NetworkHelper.isNetworkAvailable(getActivity())) {
            mImageNet.setImageResource(R.drawable.ic_reseau);
        } else {
            mImageNet.setImageResource(R.drawable.ic_reseauoff);
        }
    }

    /**
     * Visibility is set before the animation starts so that the fade is visible. fillAfter keeps
     * the fully opaque end state.
     */
    private void fadeInView(final View view) {
        view.setVisibility(View.VISIBLE);

        Animation animationLoop = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        animationLoop.setFillAfter(true);
        animationLoop.setFillBefore(true);
        animationLoop.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        view.startAnimation(animationLoop);
    }

    /**
     * GONE is applied only when the animation ends so the fade can play. fillAfter holds the
     * transparent state until then.
     */
    private void fadeOutView(final View view) {
        Animation animationLoop = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        animationLoop.setFillAfter(true);
        animationLoop.setFillBefore(true);
        animationLoop.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });

        view.startAnimation(animationLoop);
    }

    /**
     * Update the field for the follow train
     */
    public void updateFollowTrain() {
        // Callers must make sure a followed train exists, as onResume and update() do. The train's
        // real-time position is read once here, so both replies compare against the position at
        // call time. A train on a track uses that track's from and to stops; a train with no track
        // uses its current stop for both.
        final DataController dc = DataController.getSharedInstance(getActivity());
        final Path finalPath = RERApplication.getObservalbleData().getCurrentPath();
        final Train finalTrain = RERApplication.getObservalbleData().getCurrentFollowTrain();
        Train realTimeTrain = dc.getRealTimeData().getTrainWithIdentifier(finalTrain.getIdentifier());
        Stop fromStop;
        Stop toStop;
        Track track = realTimeTrain.getTrack();
        if (track != null) {
            fromStop = track.getFromStop();
            toStop = track.getToStop();
        } else {
            fromStop = realTimeTrain.getAtStop();
            toStop = realTimeTrain.getAtStop();
        }
        final Stop finalFromStop = fromStop;
        final Stop finalToStop = toStop;
        // Estimated and theoretical travel time for the whole path, captured for the before-start
        // panel.
        PathTravelTime travelTime = dc.getRealTimeData().getTravelTimeForPath(finalPath);
        final float estimated = travelTime.getEstimate();
        final float theorical = travelTime.getTheorical();
        final String finalFromStopId = finalPath.getFromStop().getIdentifier();
        final String finalToStopId = finalPath.getToStop().getIdentifier();
        // The path's end stops are part of the task id, so requests for different paths get
        // different ids.
        String taskId = getClass().toString() + ".updateFollowTrain.getPassagesOfTrainForPath" + finalFromStopId + " " + finalToStopId;
        dc.getPassagesOfTrainForPath(getActivity(), taskId, finalPath, new DataController.DataReponseListener() {
            @Override
            public void onResponse(Object response) {
                if (response != null && response instanceof StopPassages) {
                    StopPassages sp = (StopPassages) response;
                    // Maps each train id to its remark at the path stops. With duplicate train
                    // ids, the last passage wins. Only the followed train's entry is read later.
                    HashMap<String, String> trainsRemark = new HashMap<>();
                    for (StopPassage p : sp.getPassages()) {
                        trainsRemark.put(p.getTrainId(), p.getRemark());
                    }
                    // The task id of the second request includes the train identifier.
                    String taskId2 = getClass().toString() + ".updateFollowTrain.getPassagesOfTrainForPath.getPassagesOfTrain" + finalTrain.getIdentifier();
                    dc.getPassagesOfTrain(getActivity(), taskId2, finalTrain.getIdentifier(), new DataController.DataReponseListener() {
                        @Override
                        public void onResponse(Object response) {
                            // The reply can arrive after the fragment is detached, when neither
                            // its views nor getString can be used.
                            if (getActivity() == null) {
                                return;
                            }
                            if (response != null && response instanceof TrainPassages) {
                                TrainPassages tp = (TrainPassages) response;
                                // Walks the train's passages in order. Example: path S1→S3,
                                // passages S0,S1,S2,S3, train on track S2→S3. At S1 the start flag
                                // is set and the S1 hour is kept. At S2 the train's from stop
                                // matches after the start, so hasPassedStartPath is set and the
                                // loop stops.
                                Date arrivalForBeforeStart = null;
                                boolean hasPassedStartPath = false;
                                boolean passedFirstStopPath = false;
                                boolean passedLastStopPath = false;
                                String fromStopBeforeStart = finalPath.getFromStop().getLocalizedName();
                                // We have to see if the train has passed its train's next stop
                                for (TrainPassage tPass : tp.getPassages()) {
                                    if (tPass.getStop().getIdentifier().equals(finalFromStopId)) {
                                        fromStopBeforeStart = tPass.getStop().getLocalizedName();
                                        arrivalForBeforeStart = tPass.getHour();
                                        passedFirstStopPath = true;
                                    }
                                    // The stop must match the train's from stop after the path
                                    // start has been seen. A train standing still at the path's
                                    // own start stop (from equals to equals start) still counts as
                                    // not started.
                                    if (tPass.getStop().getIdentifier().equals(finalFromStop.getIdentifier())
                                        && passedFirstStopPath
                                        && !(finalFromStop.getIdentifier().equals(finalToStop.getIdentifier()) && finalFromStop.getIdentifier().equals(finalFromStopId))
                                        ) {
                                        hasPassedStartPath = true;
                                        break;
                                    }

                                    if (tPass.getStop().getIdentifier().equals(finalToStopId)) {
                                        passedLastStopPath = true;
                                    }

                                    // Once both path ends have been seen without reaching the
                                    // train's from stop, the train is treated as before the start.
                                    // Example: a train on track S0→S1 matches S0 before S1, so
                                    // nothing is set there.
                                    if (passedFirstStopPath && passedLastStopPath) {
                                        break;
                                    }
                                }
                                if (!hasPassedStartPath) {
                                    // If the train has not passed its next stop
                                    // Display the next stop and its estimated time
                                    String statusRemark = trainsRemark.get(finalTrain.getIdentifier());
                                    // The remark from the path passages takes priority. Without
                                    // one, the train's hour at the path start is shown, and null
                                    // is passed when neither exists.
                                    if (statusRemark == null && arrivalForBeforeStart != null) {
                                        statusRemark = RERFormatHelper.getHour(arrivalForBeforeStart);
                                    }
                                    showFollowTrainBeforeStart(fromStopBeforeStart, statusRemark, estimated, theorical);

                                } else {
                                    // The train has reached its last stop
                                    if (finalFromStop.getIdentifier().equals(finalToStopId)) {
                                        if (RERApplication.getObservalbleData().getCurrentFollowTrain() != null) {
                                            showEndFollowTrain();
                                        }
                                    } else {
                                        // The train has reached is next stop
                                        // Display the next next stop and its estimated time
                                        TrainTimeStatus trainTimeStatus = DataController.getSharedInstance().getTimeStatusForTrain(finalTrain.getIdentifier(), finalPath);
                                        // Both status values are multiplied by 60 before display;
                                        // for example, 3 becomes 180.
                                        showFollowTrain(((float) trainTimeStatus.estimated) * 60f, ((float) trainTimeStatus.theoretical) * 60f);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(String errorMessage) {

                        }
                    });

                }
            }

            @Override
            public void onErrorResponse(String errorMessage) {

            }
        });

    }

    /**
     * Clears the followed train before showing the popup. Later replies in updateFollowTrain then
     * see null and skip this path.
     */
    public void showEndFollowTrain() {
        // Will reset follow train
        RERApplication.getObservalbleData().setCurrentFollowTrain(null);

        RERPopupHelper.showStandardBluePopup(getActivity(), getString(R.string.trafic_end_train), true, null);
    }

    /**
     * Colours both follow panels whether or not they are visible, so the panel shown later already
     * has the right colour.
     */
    private void setSmallPerturbed(boolean value) {
        if (value) {
            mFollowTrainView.setTimeColour(R.color.red);
            mFollowTrainBeforeStartView.setTimeColour(R.color.red);


        } else {
            mFollowTrainView.setTimeColour(R.color.green_dark);
            mFollowTrainBeforeStartView.setTimeColour(R.color.green_dark);
        }

    }

    /**
     * Show next next stop and its time (estimated and theorical)
     *
     * @param stopName    next next stop
     * @param statusRemark remark or passage hour to display
     * @param timeGiven   estimated time to next next stop
     * @param timeTheo    theorical time to next next stop
     */
    private void showFollowTrainBeforeStart(String stopName, String statusRemark, float timeGiven, float timeTheo) {
        // Only one follow panel is visible at a time, so the en-route panel is hidden before this
        // one is filled.
        mFollowTrainView.setVisibility(View.GONE);

        if (mFollowTrainBeforeStartView.getVisibility() != View.VISIBLE) {
            mFollowTrainBeforeStartView.setVisibility(View.VISIBLE);
        }
        mFollowTrainBeforeStartView.reloadData(stopName, statusRemark, timeGiven, timeTheo);
    }

    /**
     * Show next stop for follow train and its estimated time
     *
     * @param timeGiven estimated time
     * @param timeTheo  theorical time
     */
    private void showFollowTrain(float timeGiven, float timeTheo) {
        // Mirror of showFollowTrainBeforeStart: hides the before-start panel, then shows and fills
        // this one.
        mFollowTrainBeforeStartView.setVisibility(View.GONE);

        if (mFollowTrainView.getVisibility() != View.VISIBLE) {
            mFollowTrainView.setVisibility(View.VISIBLE);

        }
        mFollowTrainView.reloadData(timeGiven, timeTheo);
    }

    private void updateMessage() {

        // Only information of type "niveau1" can open a popup, and only when it differs from
        // sInfo. An empty or missing URL opens an alert with the title; otherwise a web dialog
        // loads the URL.
        DataController dc = DataController.getSharedInstance(getActivity());
        String taskId = getClass().toString() + ".getInformation";
        dc.getInformation(getActivity(), taskId, new DataController.DataReponseListener() {

            @Override
            public void onResponse(Object response) {
                if (getActivity() == null) {
                    return;
                }
                if (response instanceof Information) {
                    Information info = (Information) response;

                    Log.d("asd", "response info2 " + info.getType());
                    if (info.getType().equals("niveau1") && ((sInfo == null) || (!sInfo.sameInformation(info)))) {
                        sInfo = info;
                        if (info.getUrl() == null || info.getUrl().isEmpty()) {
                            Bundle args = new Bundle();
                            args.putString("message", info.getTitle());
                            RERPopupHelper.showPopUp(getActivity(), "showAlertDialog", args, null);
                        } else {
                            Bundle args = new Bundle();
                            args.putString("url", info.getUrl());
                            RERPopupHelper.showPopUp(getActivity(), "showInfoWebDialog", args, null);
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
            public void onErrorResponse(String errorMessage) {
                // Failures are only logged; no popup is shown and sInfo stays unchanged.
                com.fenbenor.utils.log.Log.v(errorMessage);
            }
        });

    }

    private void updateWeather() {
        // The weather block stays in its layout state until a reply arrives. A success fills the
        // text with the description and the rounded temperature (12.6 becomes 13) and shows the
        // block. An error only logs.
        DataController dc = DataController.getSharedInstance(getActivity());
        String taskId = getClass().toString() + ".getWeather";
        dc.getWeather(getActivity(), taskId, new DataController.DataReponseListener() {

            @Override
            public void onResponse(Object response) {
                if (getActivity() == null || !(response instanceof Weather)) {
                    return;
                }
                Weather weather = (Weather) response;
                mTextViewWeather.setText(getString(R.string.weather_fmt, weather.getWeatherDescription(), Math.round(weather.getTemperature())));
                mWeatherView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onErrorResponse(String errorMessage) {
                com.fenbenor.utils.log.Log.v(errorMessage);
            }
        });
    }

    /**
     * Returns true unconditionally, so this screen always allows the tweet display.
     */
    @Override
    public boolean shouldShowTweet() {

        return true;
    }

}
