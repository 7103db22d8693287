/*
 * Runs the traffic screen: an OpenGL map with child fragments swapped into two containers. Which
 * children are shown depends on whether an itinerary is selected, the app mode (normal or
 * perturbation), whether a train is followed, and the orientation. Between onStart and onStop the
 * fragment observes the shared RERObservableData and runs a polling loop in
 * UpdateTrainsDataHandler, which feeds each passages reply to the train list or the header child.
 * A perturbation check on resume, on rotation back to portrait and on path changes may switch the
 * app mode and rebuild the children. onResume and the portrait branch of onConfigurationChanged
 * both close every child first and then reopen only the ones the current state calls for.
 */
package fr.bramero.rera.fragment.trafic;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.fenbenor.utils.NetworkHelper;
import com.fenbenor.utils.Utils;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.base.Globals;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.Stop;
import fr.bramero.rera.data.models.StopPassages;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.fragment.favoris.FavorisLimitException;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.observer.RERObservableData;
import fr.bramero.rera.observer.RERObserverMessage;
import fr.bramero.rera.opengl.NativeRenderer;
import fr.bramero.rera.opengl.RERRendererListener;
import fr.bramero.rera.opengl.RERSurfaceView;
import fr.bramero.rera.popup.RERPopupHelper;
import fr.bramero.rera.twitter.TwitterHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observer receives the messages posted on the shared observable data, and RERRendererListener
 * receives the load callbacks of the GL surface this fragment creates.
 */
public class RERTraficFragment extends RERBaseFragment implements Observer, RERRendererListener {

    /**
     * Only the popup opened from configureUiForTraficTracking is kept here, so that a switch to
     * perturbation mode can dismiss it. The popup opened from update() is not stored.
     */
    private Dialog addToFavDialog = null;

    /**
     * This handler drives the 30-second passages polling. Each UPATE_TRAIN_PASSAGES_MESSAGE starts
     * one request in place of any poll still queued, and that request schedules exactly one
     * follow-up message, whether the reply succeeds, fails or there is no path, as long as this
     * handler is still the fragment's. The references are weak so a pending message does not
     * keep the fragment or controller alive.
     */
    private class UpdateTrainsDataHandler extends Handler {
        private final WeakReference<DataController> mController;
        private final WeakReference<RERTraficFragment> parent;

        public UpdateTrainsDataHandler(DataController controller, RERTraficFragment fragment) {
            super();
            mController = new WeakReference<DataController>(controller);
            parent = new WeakReference<RERTraficFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RERTraficFragment fragment = parent.get();

            if (fragment == null)
                return;
            FragmentActivity activity = fragment.getActivity();
            DataController controller = mController.get();

            // Returning here schedules nothing, so the loop ends once the fragment is detached or
            // the controller has been collected.
            if (controller == null || activity == null)
                return;
            // Polls asked for while one was queued (start, train list, path change, refresh) make
            // one loop, not one more each.
            removeMessages(UPATE_TRAIN_PASSAGES_MESSAGE);
            // The path is read again on every poll, so a path change takes effect on the next
            // request without restarting the loop.
            Path path = RERApplication.getObservalbleData().getCurrentPath();
            try {
                Utils._assert(path != null, "path = null !");
                // The requester key is built from the handler's own class, because getClass() here
                // runs on UpdateTrainsDataHandler and not on the fragment.
                controller.getPassagesOfTrainForPath(activity, getClass().toString()
                        + ".getPassagesOfTrainForPath", path,
                        new DataController.DataReponseListener() {

                            @Override
                            public void onResponse(Object response) {

                                // If the fragment or its activity is gone when the reply arrives,
                                // the method returns before rescheduling, which ends the polling
                                // loop.
                                RERTraficFragment fragment = parent.get();
                                if (fragment == null)
                                    return;
                                Activity activity = fragment.getActivity();
                                if (activity == null)
                                    return;

                                // A reply that is not a StopPassages updates no child, but it
                                // still reschedules the next poll below.
                                if (response != null && response instanceof StopPassages) {
                                    StopPassages data = (StopPassages) response;
                                    // With no followed train, the passages go to the train list.
                                    // Otherwise the header refreshes its followed-train view, and
                                    // the reply data is not passed to it.
                                    if (RERApplication.getObservalbleData()
                                            .getCurrentFollowTrain() == null) {
                                        Fragment f = fragment.getChildFragmentManager()
                                                .findFragmentByTag(
                                                        RERTraficFragment.TAG_TRAINLIST_FRAGMENT);
                                        if (f != null
                                                && f instanceof RERTraficListTrainFragment) {
                                            ((RERTraficListTrainFragment) f)
                                                    .setTrainPassage(data.getPassages());
                                        }
                                    } else {
                                        Fragment f = fragment.getChildFragmentManager()
                                                .findFragmentByTag(
                                                        RERTraficFragment.TAG_HEADER_FRAGMENT);
                                        if (f != null) {
                                            ((RERTraficHeaderFragment) f)
                                                    .updateFollowTrain();
                                        }
                                    }
                                }

                                // obtainMessage and sendMessageDelayed here belong to the
                                // enclosing UpdateTrainsDataHandler, so the next poll runs on that
                                // handler. Once stopRealTrainPassagesTimeTigger has let this
                                // instance go, its loop ends here.
                                if (mUpdateTrainsDataHandler == UpdateTrainsDataHandler.this) {
                                    Message msg = obtainMessage(UPATE_TRAIN_PASSAGES_MESSAGE);
                                    sendMessageDelayed(msg, UPATE_TRAIN_PASSAGES_INTERVAL);
                                }
                                // This runs after every successful reply, including timed polls.
                                // It stops the spin that a refresh click starts about one second
                                // after the data arrives.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        refresh.clearAnimation();
                                    }
                                }, 1000);
                            }

                            @Override
                            public void onErrorResponse(String error) {
                                // Errors reschedule exactly like successes, so a failing network
                                // is retried every interval for as long as this handler is
                                // current.
                                if (mUpdateTrainsDataHandler == UpdateTrainsDataHandler.this) {
                                    Message msg = obtainMessage(UPATE_TRAIN_PASSAGES_MESSAGE);
                                    sendMessageDelayed(msg, UPATE_TRAIN_PASSAGES_INTERVAL);
                                }
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        refresh.clearAnimation();
                                    }
                                }, 1000);
                            }

                        });
            } catch (AssertionError e) {
                e.printStackTrace();
                // With no current path no request is made, and the same poll is retried after the
                // interval, so polling picks up once a path is set.
                sendMessageDelayed(obtainMessage(UPATE_TRAIN_PASSAGES_MESSAGE),
                        UPATE_TRAIN_PASSAGES_INTERVAL);
            }
        }
    }

    /**
     * Message what 0 shows the main activity's loader and any other value hides it. Going through
     * a handler delivers the change on the looper this handler was created on, not on the thread
     * that calls the GL callbacks.
     */
    Handler showLoaderHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (getActivity() instanceof RERMainAcitivity) {
                ((RERMainAcitivity) getActivity()).showLoader(msg.what == 0);
            }
            // Returning false lets Handler.handleMessage run as well after this callback.
            return false;
        }
    });

    /**
     * These three names are passed both to page tracking and as the Twitter track event id.
     * DERNIERE_RECHERCHE is chosen when the main activity's current tag is "last_searched_trafic",
     * TRAJET for any other itinerary, and TEAFIC_GENERAL when no itinerary is set.
     */
    public static final String TEAFIC_GENERAL = "trafic_general";
    public static final String TRAJET = "trajet";
    public static final String DERNIERE_RECHERCHE = "derniere_recherche";

    private static final int UPATE_TRAIN_PASSAGES_MESSAGE = 1002;
    /**
     * The delay counts from when a reply arrives, not from when the request was sent. For example,
     * a reply that takes 2 s gives a request roughly every 32 s.
     */
    private static final int UPATE_TRAIN_PASSAGES_INTERVAL = 30000;

    /**
     * Each tag is also passed to Fragment.instantiate as a class name, so it must stay the fully
     * qualified name of its fragment class.
     */
    private static String TAG_HEADER_FRAGMENT = "fr.bramero.rera.fragment.trafic.RERTraficHeaderFragment";
    private static String TAG_TRAINLIST_FRAGMENT = "fr.bramero.rera.fragment.trafic.RERTraficListTrainFragment";
    private static String TAG_HELLO_FRAGMENT = "fr.bramero.rera.fragment.trafic.RERTraficHelloFragment";
    private static String TAG_PERTURBATION_FRAGMENT = "fr.bramero.rera.fragment.trafic.RERTraficPerturbationFragment";
    private static String TAG_LANDSCAPE_FRAGMENT = "fr.bramero.rera.fragment.trafic.RERTraficLandscapeFragment";

    public static final String ARG_ITINERARY = "arg_itinerary";
    /**
     * Read in onOPENGLFinishedLoad. When it is true and the device is in portrait, the renderer's
     * view type is set once the GL load ends.
     */
    public static final String ARG_RESET_ZOOM = "arg_reset_zoom";
    private RERSurfaceView glSurfaceView;

    /**
     * Non-null only between startRealTrainPassagesTimeTigger and stopRealTrainPassagesTimeTigger.
     * Reply callbacks compare against this field to tell whether their handler is still the
     * current one.
     */
    private UpdateTrainsDataHandler mUpdateTrainsDataHandler;

    private View refresh;
    private View refershProg;
    private ViewGroup mViewGroup;

    /**
     * Triggered once, 500 ms after the GL surface reports that loading has finished.
     */
    Handler openglWeatherUpdateHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (glSurfaceView != null) {
                glSurfaceView.updateWeather();
            }
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Kept so the hello fragment can receive this fragment's own arguments.
        bundle = getArguments();

        mViewGroup = (ViewGroup) inflater.inflate(R.layout.trafic_fragment, container, false);
        refresh = mViewGroup.findViewById(R.id.refresh);
        // Stays hidden until configureUiForTraficTracking finds a current itinerary.
        refresh.setVisibility(View.INVISIBLE);
        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While the infinite spin from an earlier tap is running, a tap starts no new
                // poll. Only a poll reply clears the spin, so quick repeated taps queue a single
                // request.
                if (v.getAnimation() == null || v.getAnimation().hasEnded()) {
                    Log.i(getClass().getName(), "FORCE REFRESH");
                    Animation refreshAnim = new RotateAnimation(0.0f, 360.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    refreshAnim.setDuration(1000);
                    refreshAnim.setRepeatCount(Animation.INFINITE);
                    v.startAnimation(refreshAnim);
                    // Null while the fragment is stopped, in which case the tap only spins the
                    // icon.
                    if (mUpdateTrainsDataHandler != null) {
                        mUpdateTrainsDataHandler.sendEmptyMessage(UPATE_TRAIN_PASSAGES_MESSAGE);
                    }
                }
                // The list refresh runs on every tap, including taps that were skipped above
                // because a spin was already running.
                Fragment f = getChildFragmentManager().findFragmentByTag(
                        TAG_TRAINLIST_FRAGMENT);
                if (f != null) {
                    ((RERTraficListTrainFragment) f).updateList();
                }
            }
        });

        glSurfaceView = mViewGroup.findViewById(R.id.gl_layout);
        glSurfaceView.setRendererListener(this);

        // The host must be a SlidingFragmentActivity, or this cast throws. TOUCHMODE_NONE stops
        // touches on this screen from opening the sliding menu.
        SlidingFragmentActivity activity = (SlidingFragmentActivity) getActivity();

        activity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        // Sets the empty view from the network state at creation. After that,
        // updateForNetworkState sets it whenever it is called.
        updateForNetworkState(NetworkHelper.isNetworkAvailable(activity));

        return mViewGroup;
    }

    /**
     * Does nothing before onCreateView has built the view. Afterwards it shows the empty view only
     * while the network is unavailable.
     */
    public void updateForNetworkState(boolean isAvailable) {
        if (mViewGroup != null) {
            View emptyView = mViewGroup.findViewById(R.id.empty_view);
            emptyView.setVisibility(isAvailable ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private Bundle bundle;

    /**
     * Forwards to the header child when it is attached, and does nothing otherwise.
     */
    public void updateNetIcon() {
        Fragment f = getChildFragmentManager().findFragmentByTag(TAG_HEADER_FRAGMENT);
        if (f != null) {
            ((RERTraficHeaderFragment) f).updateStateNet();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with deleteObserver in onStop, so update() runs only while the fragment is
        // started.
        RERApplication.getObservalbleData().addObserver(this);

        // The first poll is sent at once, before the controller's real-time trigger is forced.
        startRealTrainPassagesTimeTigger();

        DataController.getSharedInstance().forceRealTimeTrigger();
    }

    @Override
    public void onStop() {
        super.onStop();
        RERApplication.getObservalbleData().deleteObserver(this);

        // Stopping here also ends any in-flight request's loop, because the callback's handler
        // identity check then fails.
        stopRealTrainPassagesTimeTigger();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (glSurfaceView != null) {
            // The GL surface is paused and resumed together with the fragment.
            glSurfaceView.onResume();
        }
        // Every child is removed first, so only the children for the current mode are present
        // afterwards. closeFragmentByTag runs its removals synchronously, so the reopen below does
        // not find stale tags.
        closeAllFragment();
        if (RERApplication.getObservalbleData().getAppMode() == RERObservableData.APP_MODE.Normal) {
            configureUiForTraficTracking();
        } else {

            // A pending add-to-favourite popup is dismissed before the perturbation screen is
            // shown.
            if (addToFavDialog != null && addToFavDialog.isShowing()) {
                addToFavDialog.dismiss();
            }

            openFragmentByTag(TAG_PERTURBATION_FRAGMENT, null);

        }

        // The perturbation check is asynchronous. Its reply may switch the mode again and rebuild
        // the children.
        updateStatePerturbation();
    }

    /**
     * With a current itinerary, this shows the refresh button, the header and, unless a train is
     * followed, the train list. Without one, it shows the hello fragment. It may then offer the
     * add-to-favourite popup.
     */
    void configureUiForTraficTracking() {

        Itinerary currentItinerary = RERApplication.getObservalbleData().getCurrentItinerary();
        if (currentItinerary != null) {
            refresh.setVisibility(View.VISIBLE);

            // Assumes the host is RERMainAcitivity. The tracked page depends on the activity's
            // current fragment tag.
            if (((RERMainAcitivity) getActivity()).getCurrentFragmentTag().equals(
                    "last_searched_trafic")) {
                TrackerHelper.trackPage(getActivity(), RERTraficFragment.DERNIERE_RECHERCHE);
                TwitterHelper
                        .setTwitterTrackEventId(RERTraficFragment.DERNIERE_RECHERCHE);
            } else {

                TwitterHelper
                        .setTwitterTrackEventId(RERTraficFragment.TRAJET);
                TrackerHelper.trackPage(getActivity(), RERTraficFragment.TRAJET);
            }
            openFragmentByTag(TAG_HEADER_FRAGMENT, null);
            if (RERApplication.getObservalbleData().getCurrentFollowTrain() == null) {
                openFragmentByTag(TAG_TRAINLIST_FRAGMENT, null);
            }

            // With an itinerary and no network, the activity shows its network alert. Without an
            // itinerary, it starts its network timer instead.
            if (!NetworkHelper.isNetworkAvailable(getActivity())) {
                ((RERMainAcitivity) getActivity()).showNetworkAlert();
            }
        } else {
            refresh.setVisibility(View.INVISIBLE);
            TrackerHelper.trackPage(getActivity(), RERTraficFragment.TEAFIC_GENERAL);
            TwitterHelper.setTwitterTrackEventId(RERTraficFragment.TEAFIC_GENERAL);
            openFragmentByTag(TAG_HELLO_FRAGMENT, bundle);
            if (!NetworkHelper.isNetworkAvailable(getActivity())) {
                ((RERMainAcitivity) getActivity()).startNetTimer();
            }

        }

        DataController ctrl = null;
        if (RERApplication.getObservalbleData().isShowAddToFav() && currentItinerary != null) {
            // The flag is cleared before any check, so each request to offer the popup is used
            // once, even when a check below suppresses it.
            RERApplication.getObservalbleData().setIsShowAddToFav(false);
            ctrl = DataController.getSharedInstance(getActivity());
            if (ctrl.getIsAddToFavNotShowMeAgain(getActivity())) {
                return;
            }
            // With 6 favourites nothing is offered. With 5, the popup below hides the two-way
            // choice, because adding both directions would reach 7.
            if (ctrl.getFavoriteItineraries().size() == 6) {
                return;
            }

            // The popup is offered only when ctrl.favoriteItinerary returns null for the current
            // itinerary.
            if (ctrl.favoriteItinerary(currentItinerary) == null) {
                // show add favorite popup
                TrackerHelper.trackEvent(getActivity(),
                        "trajet_pop_up_definir_favoris");
                Bundle b = new Bundle();
                b.putBoolean("isShowThirdButton",
                        true);
                b.putBoolean(
                        "hideTwoWays",
                        ctrl.getFavoriteItineraries().size() == 5);
                // Stored so a later switch to perturbation mode can dismiss it.
                addToFavDialog = showFavDialog(b);
                return;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (glSurfaceView != null) {
            glSurfaceView.onPause();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Children are cleared at once. In landscape, the landscape fragment is opened after a
        // one-second delay instead of straight away.
        closeAllFragment();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mViewGroup.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The delayed run can land after the fragment has stopped, and then it does
                    // nothing.
                    if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) ||
                            getResources() == null) {
                        return;
                    }
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        closeAllFragment();
                        closeFragmentByTag(TAG_TRAINLIST_FRAGMENT);
                        openFragmentByTag(TAG_LANDSCAPE_FRAGMENT, null);
                    } else {
                        // If the device is back in portrait when the delay ends, the method runs
                        // again with the current configuration and takes the portrait branch.
                        onConfigurationChanged(getResources().getConfiguration());
                    }
                }
            }, 1000);
        } else {
            // The portrait branch rebuilds the children the same way onResume does.
            if (RERApplication.getObservalbleData().getAppMode() == RERObservableData.APP_MODE.Normal) {
                configureUiForTraficTracking();
            } else {

                openFragmentByTag(TAG_PERTURBATION_FRAGMENT, null);
            }
            updateStatePerturbation();
        }
    }

    @Override
    public void onDestroyView() {
        // Children are removed before the view goes away. openFragmentByTag skips any tag it still
        // finds, so leftovers would stop a recreated view from getting fresh children.
        closeAllFragment();
        super.onDestroyView();
    }

    @Override
    public void onOPENGLBeginLoad() {
        // 0 shows the loader.
        showLoaderHandler.sendEmptyMessage(0);
    }

    @Override
    public void onOPENGLFinishedLoad() {
        showLoaderHandler.sendEmptyMessage(1);
        // Hides the loader, then asks for a weather update 500 ms later.
        openglWeatherUpdateHandler.sendEmptyMessageDelayed(0, 500);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            NativeRenderer renderer = NativeRenderer.getInstance(activity);
            Bundle arguments = getArguments();
            if (arguments != null && arguments.getBoolean(ARG_RESET_ZOOM)) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    renderer.nativeSetViewType(2);
                }
                showLoaderHandler.sendEmptyMessage(1);
            }
            if (RERApplication.getObservalbleData().getCurrentItinerary() == null) {
                renderer.nativeSetItinerary("", "", -1);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof RERObserverMessage) {
            int messageCode = ((RERObserverMessage) data).getMessageCode();
            // perturbations updated
            if (messageCode == RERObserverMessage.UPDATE_CURRENT_PATH) {
                updateStatePerturbation();
                if (mUpdateTrainsDataHandler != null) {
                    mUpdateTrainsDataHandler.sendEmptyMessage(UPATE_TRAIN_PASSAGES_MESSAGE);
                }
            }

            // followed train detail shown or hidden
            else if (messageCode == RERObserverMessage.UPDATE_CURRENT_FOLLOWTRAIN) {
                // Null data means no train is followed, so the list returns. Otherwise the header
                // alone shows the followed train.
                if (((RERObserverMessage) data).getData() == null) {
                    openFragmentByTag(TAG_TRAINLIST_FRAGMENT, null);
                } else {
                    closeFragmentByTag(TAG_TRAINLIST_FRAGMENT);
                }

            // add to favourites requested
            } else if (messageCode == RERObserverMessage.TRIGGER_SHOW_ADD_TO_FAV) {
                DataController ctrl = DataController.getSharedInstance(getActivity());
                // Unlike configureUiForTraficTracking, this path does not consult the "don't show
                // again" setting or whether the itinerary is already a favourite. The dialog
                // returned here is not stored.
                if (ctrl.canAddFavourite()) {
                    Bundle b = new Bundle();
                    b.putBoolean(
                            "hideTwoWays",
                            ctrl.getFavoriteItineraries().size() == 5);
                    showFavDialog(b);
                } else {
                    showFavouriteLimitDialog();
                }
            }
        }
    }

    /**
     * Does nothing if a fragment with this tag is already attached. The train list goes to the
     * footer and every other tag to the main context area. Because replace is used, opening a tag
     * drops whatever else sits in that container.
     */
    private void openFragmentByTag(String fragTAG, Bundle args) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag(fragTAG);
        if (f != null) {
            return;
        }
        int id = R.id.main_context_layout;
        if (fragTAG.equals(TAG_TRAINLIST_FRAGMENT)) {
            id = R.id.footer_layout;
        }

        try {
            f = Fragment.instantiate(getActivity(), fragTAG);
            f.setArguments(args);
            fragmentManager.beginTransaction().replace(id, f, fragTAG).commit();

            // Opening the list triggers an immediate poll, so the list fills without waiting up to
            // 30 s.
            if (mUpdateTrainsDataHandler != null && TAG_TRAINLIST_FRAGMENT.equals(fragTAG)) {
                mUpdateTrainsDataHandler.sendEmptyMessage(UPATE_TRAIN_PASSAGES_MESSAGE);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void closeFragmentByTag(String fragTAG) {
        try {
            FragmentManager fragmentManager = getChildFragmentManager();
            Fragment f = fragmentManager.findFragmentByTag(fragTAG);
            if (f != null) {
                fragmentManager.beginTransaction().remove(f).commit();
                // The removal runs synchronously, so a following openFragmentByTag with the same
                // tag sees it gone.
                fragmentManager.executePendingTransactions();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            com.fenbenor.utils.log.Log.v(e.getMessage());
        }
    }

    private void closeAllFragment() {
        closeFragmentByTag(TAG_HEADER_FRAGMENT);
        closeFragmentByTag(TAG_TRAINLIST_FRAGMENT);
        closeFragmentByTag(TAG_HELLO_FRAGMENT);
        closeFragmentByTag(TAG_PERTURBATION_FRAGMENT);
        closeFragmentByTag(TAG_LANDSCAPE_FRAGMENT);

    }

    /**
     * Reads the current path and itinerary when a button is clicked, not when the dialog is shown,
     * and does nothing if no path is set then. Positive adds the itinerary, neutral stores "don't
     * show again", and negative adds both directions. Each successful add notifies observers with
     * the list of added itineraries.
     */
    public Dialog showFavDialog(Bundle b) {
        return RERPopupHelper.showPopUp(getActivity(), "showFavDialog", b,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final List<Itinerary> itineraries = new ArrayList<Itinerary>();
                        if (RERApplication.getObservalbleData().getCurrentPath() == null)
                            return;
                        DataController ctrl = DataController.getSharedInstance(getActivity());
                        final Itinerary it = RERApplication.getObservalbleData()
                                .getCurrentItinerary();

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    ctrl.addFavoriteItinery(it, getActivity());
                                    itineraries.add(it);
                                    RERApplication.getObservalbleData()
                                            .triggerAddToFavorite(itineraries);
                                } catch (FavorisLimitException e) {
                                    // When the favourites limit is hit, the choice dialog is
                                    // closed and the limit popup is shown instead.
                                    dialog.dismiss();
                                    showFavouriteLimitDialog();
                                }
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                                ctrl.setIsAddToFavNotShowMeAgain(getActivity(), true);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Add two way itinerary as favorite
                                try {
                                    // The return trip is looked up with the departure and arrival
                                    // stops swapped.
                                    Itinerary invertedIt = ctrl.getItinerary(it.getArrivalStop(), it.getDepartureStop());
                                    ctrl.addFavoriteItinery(it, getActivity());
                                    ctrl.addFavoriteItinery(invertedIt, getActivity());
                                    itineraries.add(it);
                                    itineraries.add(invertedIt);
                                    RERApplication.getObservalbleData()
                                            .triggerAddToFavorite(itineraries);
                                } catch (FavorisLimitException e) {
                                    dialog.dismiss();
                                    showFavouriteLimitDialog();
                                    // Hitting the limit on the two-way choice also stores "don't
                                    // show again", so configureUiForTraficTracking offers no
                                    // further popups.
                                    ctrl.setIsAddToFavNotShowMeAgain(getActivity(), true);
                                }
                                break;
                        }
                    }
                });
    }

    private void showFavouriteLimitDialog() {
        RERPopupHelper.showStandardBluePopup(getActivity(),
                getString(R.string.favorite_limit_popup_message), null);
    }

    /**
     * Calling this again while a loop runs changes nothing. A new handler is created only after a
     * stop, and its first poll is sent at once.
     */
    private void startRealTrainPassagesTimeTigger() {
        if (mUpdateTrainsDataHandler == null) {
            DataController controller = DataController.getSharedInstance(getActivity());

            mUpdateTrainsDataHandler = new UpdateTrainsDataHandler(controller, this);
            mUpdateTrainsDataHandler.sendEmptyMessage(UPATE_TRAIN_PASSAGES_MESSAGE);
            com.fenbenor.utils.log.Log.v("startRealTrainPassagesTimeTigger");
        }
    }

    private void stopRealTrainPassagesTimeTigger() {
        UpdateTrainsDataHandler uh = mUpdateTrainsDataHandler;
        if (uh != null) {
            // Only queued poll messages are removed. A request already in flight still answers to
            // the old handler instance, which then schedules no further poll.
            mUpdateTrainsDataHandler.removeMessages(UPATE_TRAIN_PASSAGES_MESSAGE);
            // Clearing the field makes the identity checks in pending reply callbacks fail, so the
            // old loop does not reschedule.
            mUpdateTrainsDataHandler = null;
            com.fenbenor.utils.log.Log.v("stopRealTrainPassagesTimeTigger");
        }
    }

    /**
     * Fetches the perturbed stops and marks the itinerary perturbed when any of them equals a stop
     * on the current path. For path stops A, B, C and a perturbed list [C], the mode becomes
     * Perturbation. An empty list gives Normal, and a null reply leaves the mode unchanged.
     */
    private void updateStatePerturbation() {
        DataController controller = DataController.getSharedInstance(getActivity());
        String requesterKey = getClass() + ".getPerturbation";
        DataController.DataReponseListener responseListener = new DataController.DataReponseListener() {

            @Override
            public void onResponse(Object response) {
                // A reply that arrives after the fragment has been detached is ignored.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                boolean isPerturbedItinerary = false;
                RERObservableData obsData = RERApplication.getObservalbleData();
                RERObservableData.APP_MODE previousAppMode = obsData.getAppMode();
                // The reply is assumed to be a list of stops. Another type fails this cast.
                List<Stop> values = (List<Stop>) response;

                if (values != null) {
                    if (values.size() > 0) {
                        // only perturbations on a stop of the current path count
                        if (obsData.getCurrentItinerary() != null
                                && obsData.getCurrentPath() != null
                                && obsData.getCurrentPath().getStops() != null) {
                            List<Stop> pathStops = obsData.getCurrentPath().getStops();
                            for (int i = 0; i < pathStops.size(); i++) {
                                Stop stopInPath = pathStops.get(i);
                                for (int j = 0; j < values.size(); j++) {
                                    Stop stop = values.get(j);
                                    if (stop != null && stop.equals(stopInPath)) {
                                        isPerturbedItinerary = true;
                                    }
                                }
                            }
                        }
                    }

                    RERObservableData.APP_MODE appMode = isPerturbedItinerary ? RERObservableData.APP_MODE.Perturbation
                            : RERObservableData.APP_MODE.Normal;
                    // Children are rebuilt only when the mode actually changes. In landscape the
                    // new mode is stored, but the landscape child stays in place.
                    if (previousAppMode != appMode) {
                        RERApplication.getObservalbleData().setAppMode(appMode);
                        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                            closeAllFragment();
                            if (appMode == RERObservableData.APP_MODE.Perturbation) {

                                if (addToFavDialog != null && addToFavDialog.isShowing()) {
                                    addToFavDialog.dismiss();
                                }
                                openFragmentByTag(TAG_PERTURBATION_FRAGMENT, null);
                                // Entering perturbation mode also makes the main activity select
                                // the general traffic page through its side menu.
                                Globals.mainActivity
                                        .onBehindMenuItemClicked(
                                                Globals.menu,
                                                Constants.PAGE_ID.TraficGeneral);
                            } else {
                                configureUiForTraficTracking();
                            }

                        }

                    }

                }
            }

            // Errors are ignored, so the current mode is kept until a later successful check.
            @Override
            public void onErrorResponse(String error) {
            }
        };
        // The requester key is built from this fragment's class, so it differs from the key used
        // by the passages poll.
        controller.getPerturbation(getActivity(), requesterKey, responseListener);
    }

    /**
     * Touches on the GL surface need no handling here. Both touch callbacks are left empty.
     */
    @Override
    public void onOPENGLTouchBegin() {
    }

    @Override
    public void onOPENGLTouchEnd() {
    }
}
