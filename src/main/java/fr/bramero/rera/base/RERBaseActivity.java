/*
 * Base activity for the main screen. It loads the sliding-menu layout, pads its bottom by the soft
 * navigation bar height, and keeps the DataController real-time trigger running only between
 * onStart and onStop. openFragment swaps fragments into main_content by tag, records that tag in
 * mCurrentFragmentTag, and sets orientation and action bar to match. onBackPressed and the camera
 * permission result then find the current or cleanliness fragment by tag, which works because
 * transactions are executed at once.
 */
package fr.bramero.rera.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import fr.bramero.rera.R;
import fr.bramero.rera.cleanliness.RERCleanlinessFragment;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.fragment.blog.RERBlogFragment;
import fr.bramero.rera.fragment.contact.RERContactFragmentWeb;
import fr.bramero.rera.popup.RERPopupOkCancel;

public class RERBaseActivity extends RERBaseCustomSlidingActivity {

	/**
	 * Height of the system navigation bar, taken as the real display height minus the usable
	 * height from getMetrics, e.g. 1920 - 1794 = 126 pixels; 0 below API 17 or when the real
	 * height is not larger.
	 */
	public int getSoftButtonsBarSizePort(Activity activity) {
	// getRealMetrics is only available with API 17 and +
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int usableHeight = metrics.heightPixels;
	    activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
	    int realHeight = metrics.heightPixels;
	    if (realHeight > usableHeight)
	        return realHeight - usableHeight;
	    else
	        return 0;
	}
	return 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_activity);
		

		final ViewGroup mainLayout = findViewById(R.id.slidingmenumain);
		ViewTreeObserver vto = mainLayout.getViewTreeObserver();

			// The listener is never removed, so it runs after every layout pass and keeps the
			// bottom padding equal to the current bar height, for instance after rotation.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

		        @Override   
		        public void onGlobalLayout() 
		        {
		        	
		            mainLayout.setPadding(mainLayout.getPaddingLeft(), 
		            		mainLayout.getPaddingTop(), 
		            		mainLayout.getPaddingRight(), 
		            		getSoftButtonsBarSizePort(RERBaseActivity.this));
		            
		            
		        }
		    });
		
		

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop, so the real-time trigger runs only while the activity is visible.
		DataController.getSharedInstance(getApplicationContext()).startRealTimeTigger();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		DataController.getSharedInstance(getApplicationContext()).stopRealTimeTigger();
	}
	

 
	/**
	 * Only the positive button finishes the activity; any other button just closes the popup.
	 */
	private void showExitDialog()
	{
		RERPopupOkCancel popup = new RERPopupOkCancel(this,RERPopupOkCancel.PopupStyle.OKCANCEL);
		popup.setTitle(getString(R.string.app_name));
		popup.setMessage(getString(R.string.exit_app));
		popup.dismissListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (arg1 == DialogInterface.BUTTON_POSITIVE)
					{
						finish();
					}
			}
		};
		popup.show();
	}
	

    public void openFragment(String fragmentClassName, Bundle bundle, String tag) {

	
		// Set before the lookup, so even the early return below leaves this tag as current.
		mCurrentFragmentTag = tag;
		Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
		// An existing contact, cleanliness or blog fragment is removed and rebuilt with the new
		// arguments. Any other existing fragment is kept, and the method returns without touching
		// orientation or action bar.
		if (f != null) {

			if(f instanceof RERContactFragmentWeb || f instanceof RERCleanlinessFragment || f instanceof RERBlogFragment)
				getSupportFragmentManager().beginTransaction().remove(f).commit();
			else return;
		} 
		
		// Created by reflection from the class name; bundle may be null, as the toolbar handlers
		// pass it.
		f = Fragment.instantiate(this, fragmentClassName);
		
		f.setArguments(bundle);


		// commitAllowingStateLoss lets the swap run even after state has been saved.
		// executePendingTransactions applies it now, so findFragmentByTag in onBackPressed or the
		// permission result finds the new fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_content, f, tag).commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
		
		// Only the two traffic tags follow the user's rotation setting; every other screen is
		// locked to portrait.
		if(mCurrentFragmentTag.equals("trafic") || mCurrentFragmentTag.equals("last_searched_trafic"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Four action bar setups follow. The myrer home button toggles the sliding menu,
		// cleanliness uses its own loader, and the blog and contact buttons return to myrer; any
		// other tag shows the standard up arrow.
		if(tag.equals("myrer"))
		{
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setCustomView(R.layout.myrer_toolbar);
			getActionBar().getCustomView()
			.findViewById(R.id.button_home).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggle();
				}
			});
		}
		
		else if(tag.equals("cleanliness"))
		{
			
			loadCleanlinessActionBar();
		}
		else
		if(tag.equals("blog") || tag.equals("contact"))
		{
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setCustomView(R.layout.blog_contact_toolbar);
			getActionBar().getCustomView()
			.findViewById(R.id.button_home).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openFragment(RERBaseActivity.FRAGMENT_CLASS_MYRER, null, "myrer");
					// Keeps the side menu's selection in step with the myrer screen just opened;
					// Globals.menu must be set by then.
					Globals.menu.setSelectedPageId(Constants.PAGE_ID.MyRER);
				}
			});
		}
		
		else 
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowCustomEnabled(false);
		}
    }
	
	/**
	 * Reuses the myrer toolbar layout but replaces its title and swaps the home icon for a back
	 * arrow.
	 */
	public void loadCleanlinessActionBar() {
		

        
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setCustomView(R.layout.myrer_toolbar);
		
		

		((TextView)getActionBar().getCustomView().findViewById(R.id.tuto_title))
		.setText(R.string.clean_title);
		
		ImageButton iB = getActionBar().getCustomView().findViewById(R.id.button_home);
		
		iB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the keyboard of the focused view before leaving, so it does not stay open
				// over the myrer screen.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
               View view = getCurrentFocus();
               if (view != null) {
                   imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
               }
				
				openFragment(RERBaseActivity.FRAGMENT_CLASS_MYRER, null, "myrer");
				Globals.menu.setSelectedPageId(Constants.PAGE_ID.MyRER);
				
			}
		});

		iB.setImageResource(R.drawable.header_back);

	}
	
	public String getCurrentFragmentTag() {return mCurrentFragmentTag;}
    
	@Override
	public void onBackPressed() {
		
        // The current fragment gets the first chance and returns true to consume the press;
        // otherwise default handling runs, as it does for any fragment that is not a
        // RERBaseFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(mCurrentFragmentTag);
        if (fragment != null && fragment instanceof RERBaseFragment) {
            boolean consumed = ((RERBaseFragment) fragment).onBackPressed();
            if (!consumed) {
                super.onBackPressed();
                
            }
        } else {
            super.onBackPressed();
        }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// The camera request: on grant the cleanliness fragment opens its image picker.
			case RERCleanlinessFragment.REQUEST_CAMERA_PERMISSIONS_CODE: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Found by the tag openFragment gave it when the cleanliness screen was
					// opened.
					RERCleanlinessFragment cleanlinessFragment = (RERCleanlinessFragment) getSupportFragmentManager().findFragmentByTag("cleanliness");
					cleanlinessFragment.openImageIntent();
				}
				else
				{
					// shouldShowRequestPermissionRationale returns false once the user has chosen
					// not to be asked again, and only then does the dialog point to system
					// settings; a plain denial does nothing more.
					if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
					{
						showCameraPermissionsRationale();
					}
				}
				return;
			}
		}
	}

	private void showCameraPermissionsRationale()
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(getString(R.string.camera_permissions_rationale));
		alertBuilder.setPositiveButton(getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent appSettingsIntent = new Intent();
				appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Opens this app's details page in settings, in its own task and kept out of the
				// recent apps list.
				appSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
				appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(appSettingsIntent);
			}
		});
		alertBuilder.setNeutralButton(R.string.search_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		alertBuilder.show();
	}
}
