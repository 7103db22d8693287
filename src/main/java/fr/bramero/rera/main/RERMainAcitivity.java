/*
 * Main screen activity that hosts the page fragments picked from a sliding side menu and watches
 * connectivity to show a blocking no-network popup. onCreate restores the saved path and the
 * "cleanliness" fragment, or opens the trafic or favourites page. onBehindMenuItemClicked swaps
 * the content fragment by page id and then sets up the action bar from the resulting tag. A
 * connectivity receiver, active between onStart and onStop, works with onResume and onPause to
 * start or cancel one pending Timer; its task shows the popup on the UI thread only if a trafic
 * page is still present. The shared mIsBusy flag drives a loader overlay and blocks new location
 * requests and searches until it clears.
 */
package fr.bramero.rera.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.fenbenor.utils.LocationHelper;
import com.fenbenor.utils.NetworkHelper;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.base.Globals;
import fr.bramero.rera.base.RERBaseActivity;
import fr.bramero.rera.base.RERBaseCustomSlidingActivity;
import fr.bramero.rera.base.RERBehindMenuFragment;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.Stop;
import fr.bramero.rera.fragment.trafic.RERTraficFragment;
import fr.bramero.rera.fragment.trafic.RERTraficHeaderFragment;
import fr.bramero.rera.helper.ApplicationPreferences;
import fr.bramero.rera.helper.HelperUtils;
import fr.bramero.rera.helper.PrimoHelper;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.night.NightHelper;
import fr.bramero.rera.night.RERNightActivity;
import fr.bramero.rera.popup.RERPopupHelper;
import fr.bramero.rera.popup.RERPopupNoNetwork;
import fr.bramero.rera.rvb.RVBHelper;
import fr.bramero.rera.search.RERSearchActivity;
import fr.bramero.rera.twitter.TwitterHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RERMainAcitivity extends RERBaseActivity implements RERBehindMenuFragment.IListener 
{
	/**
	 * Intent extra holding a favourite id; onCreate reads it and removes it from the intent, so a
	 * recreation with the same intent does not reopen that favourite.
	 */
	public static final String FAVOURITE_ID = "MAIN_CLICK_FAVOURITE_ID";
	/**
	 * Argument key passed as false to the trafic fragment when the search screen is to open right
	 * after it.
	 */
	public static final String SHOW_TRAFIC = "SHOW_TRAFIC";
    /**
     * Boolean intent extra; when set in trafic mode, onCreate opens the trafic page and then
     * starts the search activity.
     */
    public static final String SHOW_SEARCH = "SHOW_SEARCH";
    /**
     * Bundle key under which onSaveInstanceState stores the fragment tagged "cleanliness", so
     * onCreate can put it back.
     */
    private static final String STATE_FRAGMENT = "stateFragment";

	/**
	 * The menu fragment is looked up by this tag before one is created, so a recreated activity
	 * reuses the restored instance.
	 */
	private final static String TAG_MENU_FRAGMENT = "menu_fragment";
    /**
     * Tag of the blocking no-network DialogFragment; the code tells whether that popup is up only
     * by finding a fragment under this tag.
     */
    private static final String FRAGMENT_TAG_DIALOGUE = "fragment_dialogue";

    //Delay before the no-network popup is shown
    private static long NET_TIMER_DELAY = 15000;  // 15 sec
    /**
     * Used only on first load with no network, so the popup comes sooner than with the 15 second
     * default.
     */
    private static long NET_TIMER_DELAY_APP_START = 5000;  // 5 sec

	private ImageView mLoaderView;
	/**
	 * Tracks whether the overlay is on screen, so showLoader touches the views only when the
	 * wanted state differs.
	 */
	private boolean mLoaderIsShown = false;
	private ViewGroup mLoaderLayout;
    //mCancellableNetworkDialog - network dialog shown on favourites page
    private Dialog mCancellableNetworkDialog;
    /**
     * Kept so that turning to landscape on a trafic page can dismiss the plan mode tutorial popup.
     */
    private Dialog mPlanModePopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RERApplication application = (RERApplication) getApplication();

        // The path saved by onSaveInstanceState goes back into the shared observable data before
        // any page opens; a null saved path leaves the current value as it is.
        if (savedInstanceState != null){
            Path lastPath = (Path) savedInstanceState.getSerializable("currentPath");
            Log.d("test", "lastpath " + (lastPath == null ? "null" : "nooot null"));
            if (lastPath != null){
                RERApplication.getObservalbleData().setCurrentPath(lastPath);
            }
        }

        //Init behind menu fragment
        RERBehindMenuFragment behindMenuFragment = (RERBehindMenuFragment) getSupportFragmentManager().findFragmentByTag(TAG_MENU_FRAGMENT);
        // Created only when the fragment manager did not restore one under the tag.
        if (behindMenuFragment == null)
        {
            behindMenuFragment = new RERBehindMenuFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.behind_menu_content_container, behindMenuFragment, TAG_MENU_FRAGMENT)
                    .commit();
        }

        // Loader views are cached here for showLoader.
        mLoaderLayout = findViewById(R.id.layout_loader);
        mLoaderView = findViewById(R.id.img_loader);

        //Init static class Globals
        Globals.mainActivity = RERMainAcitivity.this;

        // Only a first load without network uses the 5 second timer; every other case removes any
        // network popup and cancels a pending timer.
        if (application.isFirstLoad() && ! NetworkHelper.isNetworkAvailable(this)) {
            //No network at first launch: show the no-network popup after a shorter delay
            startNetTimer(NET_TIMER_DELAY_APP_START);
        } else {
            //hide network dialog
            hideNetdialogIfVisible();
        }
        application.firstLoadComplete();

        // Restore last fragment
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_FRAGMENT))
		{
            FragmentManager manager = getSupportFragmentManager();
            Fragment fragment = manager.getFragment(savedInstanceState, STATE_FRAGMENT);

			restoreCleanlinessForm(fragment);
			loadCleanlinessActionBar();
		}
        else
        {
            //If nothing to restore, open the trafic or the favourites page
			if (RERApplication.isOpenTrafic)
			{
				PrimoHelper.trackPage(this, "trajet", new JSONObject());

				behindMenuFragment.setSelectedPageId(Constants.PAGE_ID.TraficGeneral);

                boolean isOpenSearch = getIntent().getBooleanExtra(SHOW_SEARCH, false);
                // Removed right after reading so that a later recreation with the same intent does
                // not open the search screen again.
                getIntent().removeExtra(SHOW_SEARCH);
                if (isOpenSearch)
				{
					Bundle args = new Bundle();
					args.putBoolean(SHOW_TRAFIC, false);
					openFragment(FRAGMENT_CLASS_TRAFIC, args, "trafic");

					// Posted to the main thread's handler, so the search activity starts after
					// onCreate returns and after the trafic fragment has been requested.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							Intent openSearch = new Intent(RERMainAcitivity.this, RERSearchActivity.class);
							startActivity (openSearch);
						}
					});
				}
                else
				{
					openFragment(FRAGMENT_CLASS_TRAFIC, null, "trafic");
				}
			}
			else
			{
				Bundle args = null;

                //Open favourite menu page
				if (getIntent().hasExtra(FAVOURITE_ID))
				{
					final String favId = getIntent().getStringExtra(FAVOURITE_ID);
					getIntent().removeExtra (FAVOURITE_ID);

					args = new Bundle();
					args.putString(FAVOURITE_ID, favId);
				}

				if (args == null)
					openFragment(FRAGMENT_CLASS_FAVORIS, args, "favourites");

				PrimoHelper.trackPage(this, "Favoris Screen", new JSONObject());
				behindMenuFragment.setSelectedPageId(Constants.PAGE_ID.Favourites);
				
				if (args != null)
				{
					openFragment(FRAGMENT_CLASS_FAVORIS, args, "favourites");
				}
			}
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("currentPath", RERApplication.getObservalbleData().getCurrentPath());
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("cleanliness");
        if (currentFragment != null) {
            getSupportFragmentManager().putFragment(outState, STATE_FRAGMENT, currentFragment);
        }
    }

    /**
     * The tag is set first, the fragment replaces the main content, and pending transactions run
     * at once so the fragment is attached before the cleanliness action bar loads.
     */
    private void restoreCleanlinessForm(Fragment fragment)
    {
        mCurrentFragmentTag = "cleanliness";
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_content, fragment, "cleanliness")
                .commit();
        getSupportFragmentManager().executePendingTransactions();
        loadCleanlinessActionBar();
    }

	/**
	 * Called by the connectivity receiver. Online cancels the timer and removes both popups;
	 * offline starts the 15 second timer. Both trafic pages are then told the new state, and only
	 * the "trafic" one also refreshes its network icon; fragments under both tags are cast to
	 * RERTraficFragment.
	 */
	void onNetStateChanged() 
	{
		boolean netState = NetworkHelper.isNetworkAvailable(this);

        if (netState) {
            cancelNetTimer();
            hideNetdialogIfVisible();
        } else {
            //network lost - start network timer
            startNetTimer();
        }

		//network state updated, we notify network state to fragment to start request if netstate is on 
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment trafficFragment = fragmentManager.findFragmentByTag("trafic");
        if (trafficFragment != null) {
            ((RERTraficFragment) trafficFragment).updateNetIcon();
            ((RERTraficFragment) trafficFragment).updateForNetworkState(netState);
        }

        Fragment lastSearchesFragment = fragmentManager.findFragmentByTag("last_searched_trafic");
        if (lastSearchesFragment != null) {
            ((RERTraficFragment) lastSearchesFragment).updateForNetworkState(netState);
        }
	}

    /**
     * Removes both kinds of network popup and cancels a pending timer so it cannot reopen one.
     * commitAllowingStateLoss lets the removal go through even after the state has been saved,
     * where commit would throw.
     */
    private void hideNetdialogIfVisible() {
        if (mCancellableNetworkDialog != null && mCancellableNetworkDialog.isShowing()) {
            mCancellableNetworkDialog.dismiss();
        }

        DialogFragment netPopup = (DialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DIALOGUE);
        cancelNetTimer();
        if (netPopup != null) {
            getSupportFragmentManager().beginTransaction().remove(netPopup).commitAllowingStateLoss();
        }
    }

    /**
     * Starts the countdown with the 15 second default.
     */
    public void startNetTimer() {
        startNetTimer(NET_TIMER_DELAY);
    }

    /**
     * Synchronized with cancelNetTimer. It returns at once while a timer is pending, so repeated
     * offline events do not restart the countdown: offline at 0 s and again at 10 s still gives
     * the popup at 15 s. The Timer runs on a daemon thread.
     */
    public synchronized void startNetTimer(long delay) {
        if (netPopupTimer != null) {
            return;
        }

        Timer t = new Timer( true );
        t.schedule(new TimerTask() {
            @Override
            public void run() {

                // Fragments may only be touched on the UI thread; the popup appears only if a
                // fragment under a trafic tag exists when the task fires.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isTraficViewVisible()) {
                            showNetworkAlert();
                        }
                    }
                });

                // Only while the field still holds this timer: a newer one scheduled meanwhile stays.
                synchronized (RERMainAcitivity.this) {
                    if (netPopupTimer == t) cancelNetTimer();
                }
            }
        }, delay );

        // Even with a zero delay, the task's check waits for this method's lock, so by then the
        // field already holds t.
        netPopupTimer = t;
    }

    /**
     * The field is cleared before cancel() so that startNetTimer can schedule again at once; this
     * also runs on the timer's own thread when the task fires, under the same lock.
     */
    private synchronized void cancelNetTimer() {
        Timer timer = netPopupTimer;
        netPopupTimer = null;
        if (timer != null) {
            timer.cancel();
        }
    }

    public void showNetworkAlert() {

        //verify if the activity is in a state to show a fragment, to avoid crashes
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }

        TrackerHelper.trackEvent( RERMainAcitivity.this, "perte_connexion");
        // One popup at most: a new one is created only when none exists under the tag.
        DialogFragment netPopup = (DialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DIALOGUE);
        if (netPopup == null) {
            RERPopupNoNetwork newPopup = RERPopupNoNetwork.newInstance(R.layout.popup_network);
            // Not cancelable, so back does not close it; hideNetdialogIfVisible removes it once
            // the network returns.
            newPopup.setCancelable(false);
            newPopup.show(getSupportFragmentManager(), FRAGMENT_TAG_DIALOGUE);

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment trafficFragment = fragmentManager.findFragmentByTag("trafic");
            if (trafficFragment != null) {
                (( RERTraficFragment) trafficFragment).updateForNetworkState(false);
            }
            Fragment lastSearchesFragment = fragmentManager.findFragmentByTag("last_searched_trafic");
            if (lastSearchesFragment != null) {
                (( RERTraficFragment) lastSearchesFragment).updateForNetworkState(false);
            }
            // showLoader recomputes from mIsBusy and the network; with the network down it hides
            // the overlay if shown.
            showLoader();

        }
    }

    public boolean isFavoriteFragmentVisible() {
        // Presence of a fragment under the tag counts as visible, whether or not it is on screen.
        return getSupportFragmentManager().findFragmentByTag("favourites") != null ;
    }

    public void showNetworkAlertCancellable() {

        // Skipped while either popup is up. The button handler cancels the dialog and clears the
        // field so a later call can show it again.
        if (!isNetworkAlertShowing()) {

            mCancellableNetworkDialog = RERPopupHelper.showStandardBluePopup(
                    this,
                    getString(R.string.popup_network_favorites),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public synchronized void onClick(DialogInterface dialog, int which) {
                            if (mCancellableNetworkDialog != null) {
                                mCancellableNetworkDialog.cancel();
                                mCancellableNetworkDialog = null;
                            }
                        }
                    }
            );
        }
    }

    /**
     * True when the cancellable dialog is showing or a fragment exists under the popup tag, even
     * one not yet displayed.
     */
    public boolean isNetworkAlertShowing() {
        if (mCancellableNetworkDialog != null && mCancellableNetworkDialog.isShowing()) {
            return true;
        } else {
            DialogFragment netPopup = (DialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DIALOGUE);
            return  (netPopup != null);
        }
    }

    public boolean isTraficViewVisible() {
        // "Visible" here means a fragment under either trafic tag is held by the fragment manager.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("trafic");
        if (fragment == null) {
            fragment = getSupportFragmentManager().findFragmentByTag("last_searched_trafic");
        }
        return fragment != null;
    }

    /**
     * Holds the pending no-network timer, or null when none; written only while holding the
     * activity's lock.
     */
    private Timer netPopupTimer = null;

    /**
     * Any connectivity broadcast re-reads the current state instead of using the intent's
     * contents.
     */
    BroadcastReceiver netChangeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive( Context context, Intent intent ) {
			onNetStateChanged();
		}
	};

	@Override
	public void onStart()
	{
		super.onStart();

		// Registered in onStart and unregistered in onStop, so network changes are handled only
		// while the activity is started.
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver (netChangeReceiver, filter);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		unregisterReceiver(netChangeReceiver);
	}

    @Override
    public void onPause() {
        super.onPause();
        // Cancelled so the popup never fires while paused; onResume starts a new countdown if the
        // network is still down.
        cancelNetTimer();
    }

	@Override
	protected void onResume()
	{
		super.onResume();

        // Resuming offline starts the 15 second countdown, online clears popups and timer.
        if (! NetworkHelper.isNetworkAvailable(this)) {
            //no network - start network timer
            startNetTimer();
        } else {
            hideNetdialogIfVisible();
        }


		//Display plan mode tutorial help
		DataController d = DataController.getSharedInstance(this);
		// Shown on each resume while the data controller reports the tutorial as not yet shown;
		// the dialog is kept for dismissal on rotation.
		if  (d.getIsShowTutoModePlan(this) == false)  {
			mPlanModePopup = RERPopupHelper.showPopUp(this, "showTuToModePlanDialog", null, null);
		}

        // A failed lookup falls back to the standard night mode rule; a success uses the result
        // including overrides. Either way night mode leaves this screen.
        NightHelper.getInstance(this, new NightHelper.Listener() {
            @Override
            public void onFailure(NightHelper helper) {
                changeToNightMode(NightHelper.isStandardNightMode());
            }

            @Override
            public void onSuccess(NightHelper helper) {
                final boolean isNightMode = helper.isNightModeIncludingOverrides();
                changeToNightMode(isNightMode);
            }
        }, false);
	}

	/**
	 * Opening the night screen also finishes this activity so it is not left behind it; false does
	 * nothing.
	 */
	private void changeToNightMode(boolean nightMode) {
        if (nightMode) {
            Intent main = new Intent(RERMainAcitivity.this, RERNightActivity.class);
            startActivity(main);
            finish();
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		// Only the two trafic pages react to rotation; other pages keep their layout as is.
		if (! mCurrentFragmentTag.equals("trafic") && ! mCurrentFragmentTag.equals("last_searched_trafic"))
			return;
		
		// Landscape closes the menu, hides the action bar, the tutorial popup and the map icons;
		// portrait brings the bar and icons back.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			//Track rotation to landscape mode
			TrackerHelper.trackPage (this, "mode_paysage");

			if (getSlidingMenu().isMenuShowing())
				toggle();
			
			if (getActionBar() != null)
				getActionBar().hide();

            if (mPlanModePopup != null && mPlanModePopup.isShowing())
			{
				mPlanModePopup.dismiss();
			}

			hideIcons(true);
		}
		else 
		{
			if (getActionBar() != null)
				getActionBar().show();

			hideIcons(false);
		}
	}
	
	@Override
	public void onBehindMenuItemClicked(RERBehindMenuFragment fragment, Constants.PAGE_ID pageId) 
	{	
		if (getSlidingMenu().isMenuShowing())
		{
			toggle();
		}
		
		switch (pageId) 
		{
			case MyRER :
				openFragment(FRAGMENT_CLASS_MYRER, null, "myrer");
				break;
		
			case TraficGeneral:
			{
				if (mCurrentFragmentTag.equals("tutorial"))
					TrackerHelper.trackEvent(this, "tutoriel_clic_trafic_general");
				
				//Remove the current trafic fragment before opening a fresh one
				FragmentManager manager = getSupportFragmentManager();
				Fragment currentTrafficFragment = manager.findFragmentByTag("trafic");
                if (currentTrafficFragment != null) {
                    manager.beginTransaction().remove(currentTrafficFragment).commit();
                    // Pending transactions run so the old fragment is gone before openFragment
                    // adds the new one under the same tag.
                    manager.executePendingTransactions();
                }
				
				// Clearing the itinerary gives the general trafic view; onOpenSearchMenuItem reads
				// a null itinerary the same way.
				RERApplication.getObservalbleData().setCurrentItinerary(null);
				Bundle args = new Bundle();
				args.putBoolean("arg_reset_zoom", true);
				openFragment(RERBaseCustomSlidingActivity.FRAGMENT_CLASS_TRAFIC, args, "trafic");

				PrimoHelper.trackPage(this, "trajet", new JSONObject());
				RERApplication.isOpenTrafic = true;
				break;
			}
			
			case TraficLastSearched:
			{
				RERApplication.getObservalbleData().getAppMode();

				//reset flag showing popup about transfers
				SharedPreferences sp = getSharedPreferences("correspondance_alert_popup", MODE_PRIVATE);
				// commit writes synchronously, so the flag is stored before the page opens.
				sp.edit().putBoolean("once", true).commit();

				Itinerary lastIti = HelperUtils.loadLastSearchedItinerary(new ApplicationPreferences(), DataController.getSharedInstance());
			
	            try {
					// An itinerary with an RVB route only shows a message and returns, leaving the
					// current page and action bar unchanged; an uninitialised RVBHelper falls
					// through to opening the page.
					if (RVBHelper.doesIteneraryContainRVB(lastIti) == true) {
						String message = RVBHelper.getRVBRouteMessage(lastIti);
						RERPopupHelper.showStandardBluePopup(this, message, null);	
						return;
					}
				} catch (RVBHelper.NotInitialisedException e) {
					e.printStackTrace();
				}

				// With no saved itinerary the page still opens, using whatever itinerary the
				// shared data already holds.
				if (lastIti != null ) {
					RERApplication.getObservalbleData().setCurrentItinerary(lastIti);
					PrimoHelper.reportCharlesDeGaulleIfNeeded(this, lastIti);

				}

	        	openFragment(FRAGMENT_CLASS_TRAFIC, null, "last_searched_trafic");
				PrimoHelper.trackPage(this, "trajet", new JSONObject());

				break;
			}
				
			case Favourites:
			{
				openFragment(FRAGMENT_CLASS_FAVORIS, null, "favourites");
				PrimoHelper.trackPage(this, "trajet", new JSONObject());

				// Makes the next fresh start open favourites instead of trafic.
				RERApplication.isOpenTrafic = false;
				break;
			}
			
			case Disclaimer:
			{
				openFragment(FRAGMENT_CLASS_MENTION, null, "disclaimer");
				break;
			}
			
			case Credits:
			{
				openFragment(FRAGMENT_CLASS_CREDIT, null, "credits");
				break;		
			}
			
			case Tutorial:
			{
				openFragment(FRAGMENT_CLASS_TUTO, null, "tutorial");
				break;
			}

			case TwitterStream:
			{
				// Back from the posts page returns to the page TwitterHelper recorded.
				TwitterHelper.informationTweetClicked(true);
				openFragment(FRAGMENT_CLASS_TWITTER, null, "twitter");
				break;
			}

            case MyToken:  {
                // The token arrives asynchronously and the switch breaks before it does; a failed
                // task shows nothing, a success shows the token as selectable text so it can be
                // copied.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                if (!task.isSuccessful()) {
                                    return;
                                }
                                // Get new Instance ID token
                                final TextView result = new TextView(RERMainAcitivity.this);
                                result.setText(task.getResult().getToken());
                                result.setTextIsSelectable(true);
                                new AlertDialog.Builder(RERMainAcitivity.this)
                                    .setTitle("Mon token")
                                    .setView(result)
                                    .show();
                            }
                        });

                break;
            }
		}
        // The options menu is rebuilt for the page just opened.
        supportInvalidateOptionsMenu();

        // The tutorial gets a custom bar whose close icon goes to general trafic through openPage,
        // and whose home button toggles the menu.
        if (mCurrentFragmentTag == "tutorial") {
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setDisplayShowCustomEnabled(true);
            getActionBar().setCustomView(R.layout.tuto_menu);

            View menu = getActionBar().getCustomView();
            menu.findViewById(R.id.icon_tuto_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					RERMainAcitivity.this.openPage(Constants.PAGE_ID.TraficGeneral);
                }
            });

            menu.findViewById(R.id.button_home).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RERMainAcitivity.this.toggle();
                }
            });
        } else if (mCurrentFragmentTag == "myrer") {
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setDisplayShowCustomEnabled(true);
            getActionBar().setCustomView(R.layout.myrer_toolbar);

            View menu = getActionBar().getCustomView();

            menu.findViewById(R.id.button_home).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RERMainAcitivity.this.toggle();
                }
            });
        } else {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }
	}

	@Override
	public void onOpenSearchMenuItem(Stop fromStop) 
	{
		//Track where the search was opened from
		if (isFavoriteFragmentVisible()) TrackerHelper.trackEvent( RERMainAcitivity.this, "favoris_clic_recherche_trajet");
		else if (mCurrentFragmentTag .equals("last_searched_trafic"))  TrackerHelper.trackEvent( RERMainAcitivity.this, "derniere_recherche_clic_recherche_trajet");
		else if (mCurrentFragmentTag .equals("trafic"))
		{
			Itinerary currentIti = RERApplication.getObservalbleData().getCurrentItinerary();

			if (currentIti == null)
				TrackerHelper.trackEvent(RERMainAcitivity.this, "trafic_general_clic_recherche_trajet");
			else TrackerHelper.trackEvent(RERMainAcitivity.this, "trajet_clic_recherche_trajet");
		}
        // While a location request or other busy state is on, no search is started.
        if (mIsBusy)
            return;

		Intent searchIntent = new Intent (this, RERSearchActivity.class);

		if (fromStop != null) 
 			searchIntent.putExtra(RERSearchActivity.INTENT_EXTRA_FROMSTOP, fromStop);

		//Reuse the search activity if it is already on top instead of opening a second one
		searchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		//reset flag showing popup about transfers
        SharedPreferences p = getSharedPreferences("correspondance_alert_popup", MODE_PRIVATE);
        // Written before starting the search, so the transfer popup flag is reset by the time that
        // screen reads it.
        p.edit().putBoolean("once", true).commit();

		startActivity (searchIntent);
	}

	public void openItinerary (Itinerary iti)
	{
        RERApplication.getObservalbleData().setCurrentItinerary(iti);
        openFragment(FRAGMENT_CLASS_TRAFIC, null, "trafic");
        PrimoHelper.trackPage(this, "trajet", new JSONObject());
        RERApplication.isOpenTrafic = true;
	}

    public void openPage(Constants.PAGE_ID pageId) {
        // Goes through the menu handler with a null fragment, so the menu is closed and the action
        // bar set up just as for a menu click.
        onBehindMenuItemClicked(null, pageId);
    }

	public void showLoader() 
	{
		// The overlay is wanted only when busy and online: busy while offline gives false, so it
		// is hidden.
		boolean toShow = mIsBusy && NetworkHelper.isNetworkAvailable(this);
		
		//Already done
		if (mLoaderIsShown == toShow)
			return;
		
		// Showing also blocks touches on the sliding menu; hiding restores full screen menu touch
		// only in portrait on non-trafic pages, other cases keep the previous touch mode.
		if (toShow && mLoaderIsShown == false) {
			mLoaderLayout.setVisibility(toShow ? View.VISIBLE : View.GONE);

            Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_loader);
            mLoaderView.setAnimation(anim);
			mLoaderIsShown = true;
			// no touch on the sliding menu while loading
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
		else if (!toShow && mLoaderIsShown) {
			mLoaderLayout.setVisibility(View.GONE);
			mLoaderView.clearAnimation();
			mLoaderIsShown = false;

			
			// full screen touch on the sliding menu
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && mCurrentFragmentTag != "trafic" && mCurrentFragmentTag != "last_searched_trafic")
				getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		}
	}
	
	public void showLoader(boolean show) 
	{
		// Returns when both the busy flag and the overlay already match; otherwise it stores the
		// flag and lets showLoader decide the overlay.
		if (mIsBusy == show && mLoaderIsShown == show)
			return;
		
		mIsBusy = show;
		showLoader();
	}
	
	public boolean isBusy()
	{
		return mIsBusy;
	}
	
	public void locate()
	{
		// The busy guard keeps a second location request from starting while one is pending;
		// showLoader(true) sets that flag.
		if (isBusy())
			return;
		
		showLoader(true);
	
		LocationHelper helper = new LocationHelper();
		helper.getLocation(this, new LocationHelper.LocationResult() {
			@Override
			public void gotLocation(final Location location) {
				// The request ends whatever the state, so locate and search work again; a result
				// that arrives when the activity is not resumed is dropped, popup included.
				showLoader(false);
				if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
					if (location == null) {
						RERPopupHelper.showStandardBluePopup(RERMainAcitivity.this, getString(R.string.geo_error), null);
					} else {
						RERApplication.getObservalbleData().triggerSetLocationForOPENGL(location);
					}
				}
			}
		});	
	}
	
	public void hideIcons (boolean hide)
	{
        // Each wrapper may be missing from the current layout, so each lookup is checked for null.
        View v = findViewById(R.id.button_geo_wrapper);
        if (v != null)
        	v.setVisibility(hide ? View.GONE : View.VISIBLE);
        
        v = findViewById(R.id.refresh_wrapper);
        if (v != null)
        	v.setVisibility(hide ? View.GONE : View.VISIBLE);

        v = findViewById(R.id.imageView_net_wrapper);
        if (v != null)
        	v.setVisibility(hide ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the location permission request is handled here; a grant starts locating.
		switch (requestCode) {
			// location permission request
			case RERTraficHeaderFragment.REQUEST_LOCATION_PERMISSIONS_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					locate();
				} else {
					// After a denial, a false result means the system will not prompt again, so
					// the dialog pointing to settings is shown instead.
					boolean shouldProvideRationale =
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
					if (!shouldProvideRationale) {
						showLocationPermissionsRationale();
					}
				}
			}
		}
	}

	private void showLocationPermissionsRationale() {
		// The positive button opens this app's details page in system settings as a new task kept
		// out of recents; the neutral button only closes the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(getString(R.string.location_permissions_rationale));
		alertDialogBuilder.setPositiveButton(getString(R.string.go_to_settings), (dialog, which) -> {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
		});
		alertDialogBuilder.setNeutralButton(R.string.search_cancel, (dialog, which) -> {
			dialog.dismiss();
		});
		alertDialogBuilder.show();
	}
}
