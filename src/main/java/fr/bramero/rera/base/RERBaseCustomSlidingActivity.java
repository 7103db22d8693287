/*
 * Base activity that puts a left-side sliding menu behind the main content and sets up its size,
 * shadow and fade. The action-bar home button and the hardware MENU key both open or close that
 * menu. Screen readers are told whenever the menu opens or closes. The options menu gets a search
 * action only when mCurrentFragmentTag matches one of three page tags. Choosing that action calls
 * onOpenSearchMenuItem with a null stop; that method is empty here.
 */
package fr.bramero.rera.base;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import fr.bramero.rera.R;
import fr.bramero.rera.data.models.Stop;

public class RERBaseCustomSlidingActivity extends SlidingFragmentActivity {
	
	
	
	/**
	 * Fully qualified fragment class names, kept as plain strings rather than class references;
	 * they are public and not final.
	 */
	public static String FRAGMENT_CLASS_MYRER = "fr.bramero.rera.fragment.myrer.MyRERFragment";
	public static String FRAGMENT_CLASS_MENTION = "fr.bramero.rera.fragment.mention.RERMentionFragment";
	public static String FRAGMENT_CLASS_TRAFIC = "fr.bramero.rera.fragment.trafic.RERTraficFragment";
	public static String FRAGMENT_CLASS_CREDIT = "fr.bramero.rera.fragment.credit.RERCreditFragment";
	public static String FRAGMENT_CLASS_FAVORIS = "fr.bramero.rera.fragment.favoris.RERFavorisFragment";
	public static String FRAGMENT_CLASS_BLOG = "fr.bramero.rera.fragment.blog.RERBlogFragment";
	public static String FRAGMENT_CLASS_CONTACT = "fr.bramero.rera.fragment.contact.RERContactFragmentWeb";
	public static String FRAGMENT_CLASS_CLEANLINESS = "fr.bramero.rera.cleanliness.RERCleanlinessFragment";
    public static String FRAGMENT_CLASS_TUTO = "fr.bramero.rera.fragment.tutorial.RERTutoFragment";
    public static String FRAGMENT_CLASS_TWITTER = "fr.bramero.rera.fragment.twitter.RERTwitterFragment";
	
	/**
	 * onCreateOptionsMenu reads this tag to decide whether to add the search action, so search
	 * shows from the start until the tag is changed.
	 */
	protected String mCurrentFragmentTag = "trafic";
    /**
     * While true, the action-bar home button is consumed without toggling the menu; the MENU key
     * in onKeyDown does not check this flag.
     */
    protected boolean mIsBusy = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Runs after super.onCreate so that the sliding menu and action bar it configures already
    	// exist.
    	init();
    }

    @Override
    protected void onResume() {
    	super.onResume();

    }
    
    public void sendAccessibilityEvents(String announcement){ 
    	AccessibilityManager accessibilityManager = (AccessibilityManager) getBaseContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    	// When accessibility is off, the method returns before an event is obtained, so nothing is
    	// built or sent.
    	if(!accessibilityManager.isEnabled())
    		return;
    	AccessibilityEvent event = AccessibilityEvent.obtain();
    	event.setEventType(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);             
    	event.setClassName(getClass().getName());
    	event.setPackageName(getBaseContext().getPackageName());
    	// Screen readers speak the text list of a window-state-changed event, so the announcement
    	// goes there.
    	event.getText().add(announcement);
    	accessibilityManager.sendAccessibilityEvent(event);
    }
    

    private void init() {
    	
    	setBehindContentView(R.layout.behind_menu_container);

        getSlidingMenu().setMode(SlidingMenu.LEFT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // The behind offset is how much of the content stays visible at the edge while the menu is
        // open.
        getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
        getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
        getSlidingMenu().setShadowDrawable(R.drawable.slidingmenu_shadow);
        // A fade degree of 0.35 dims the menu partly while it slides; 0 would mean no fade and 1 a
        // full fade.
        getSlidingMenu().setFadeDegree(0.35f);
        
        
        getActionBar().setDisplayShowTitleEnabled(false);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        
        // The open and close listeners announce each state change to accessibility services, since
        // the slide itself gives no spoken feedback.
        getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
			
			@Override
			public void onClosed() {
				sendAccessibilityEvents(getResources().getString(R.string.menu_close));
			}
		});
        
        getSlidingMenu().setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			
			@Override
			public void onOpened() {
				sendAccessibilityEvents(getResources().getString(R.string.menu_open));
			}
		});
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);

    	// The search action is only shown on the traffic, favourites and last searched traffic pages
    	if(mCurrentFragmentTag == "trafic"
    			|| mCurrentFragmentTag == "favourites"
    			|| mCurrentFragmentTag == "last_searched_trafic")
    	{
    		getMenuInflater().inflate(R.menu.appbar_option_search_menu, menu);
    	}
    	
        // Returning true shows the options menu even when no search item was inflated.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!mIsBusy) {
                toggle();
            }
            // The home click is reported as handled even while busy, so super never processes it.
            return true;
        }
        if (item.getItemId() == R.id.action_search) {
        	
            // The search action passes a null stop, so an override must accept null.
            onOpenSearchMenuItem(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	public void onOpenSearchMenuItem(Stop stop) {
		
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of MENU toggles; repeats from a held key fall through to super.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0)) {
            toggle();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
