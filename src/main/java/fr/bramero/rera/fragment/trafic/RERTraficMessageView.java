/*
 * A horizontally scrolling banner that loops either a night mode notice or the title of a traffic
 * information item across the screen. loadNightMode obtains a NightHelper (asynchronously the
 * first time, from its cache afterwards) and, when a night mode string applies, shows it and sets
 * showingNightModeString. While that flag is set, the setVisibility override blocks every attempt
 * to hide the banner. setInformation recolours, relabels and rewires the text only when the
 * information actually changes. The text view is looked up in onFinishInflate, so the setters only
 * touch the UI after inflation.
 */
package fr.bramero.rera.fragment.trafic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.fenbenor.utils.DeviceInfoHelper;

import fr.bramero.rera.R;
import fr.bramero.rera.data.models.Information;
import fr.bramero.rera.data.models.Message;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.night.NightHelper;
import fr.bramero.rera.popup.RERPopupHelper;

public class RERTraficMessageView extends HorizontalScrollView  {

	private Message mMessage;
	private Information mInformation;
	private TextView mMessageButton;
	private Context mContext;
	private boolean isStandardMessageDisplay;
	private boolean showingNightModeString;
	private boolean isItinerarySelected = false;
	private NightHelper nightHelper = null;

	public RERTraficMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public RERTraficMessageView(Context context) {
		super(context);
		mContext = context;
	}
	
	/**
	 * The first call resolves the helper through the listener and caches it. Later calls evaluate
	 * the same condition synchronously. The banner is shown when standard night mode is on with no
	 * override, or when the helper asks for it, and then only if the helper has a non-null string.
	 */
	public void loadNightMode() {
		if (nightHelper == null) {
			NightHelper.getInstance(getContext(), new NightHelper.Listener() {

				@Override
				public void onSuccess(NightHelper helper) {
					nightHelper = helper;
					if ((NightHelper.isStandardNightMode() && !helper.isNightModeIncludingOverrides()) || helper.shouldShowNightmodeBanner()) {
						if (helper.getNightModeString() != null) {
							showingNightModeString = true;
							Message m = new Message();
							m.setContent(helper.getNightModeString());
							setMessage(m);
							RERTraficMessageView.this.setVisibility(VISIBLE);
						} else {
							// The flag must be cleared before hiding, because setVisibility
							// ignores GONE while it is true.
							showingNightModeString = false;
							RERTraficMessageView.this.setVisibility(GONE);
						}
					} else {
						showingNightModeString = false;
						RERTraficMessageView.this.setVisibility(GONE);
					}
				}

				@Override
				public void onFailure(NightHelper helper) {
					RERTraficMessageView.this.setVisibility(GONE);
				}
			}, false);
		}else if ((NightHelper.isStandardNightMode() && !nightHelper.isNightModeIncludingOverrides()) || nightHelper.shouldShowNightmodeBanner()) {
			if (nightHelper.getNightModeString() != null) {
				showingNightModeString = true;
				Message m = new Message();
				m.setContent(nightHelper.getNightModeString());
				setMessage(m);
				RERTraficMessageView.this.setVisibility(VISIBLE);
			} else {
				showingNightModeString = false;
				RERTraficMessageView.this.setVisibility(GONE);
			}
		} else {
			showingNightModeString = false;
			RERTraficMessageView.this.setVisibility(GONE);
		}
	}

	public Message getMessage() {
		return mMessage;
	}

	/**
	 * The message is stored even before inflation. Only the UI update needs mMessageButton, and a
	 * null message is stored without touching the UI. The click listener is removed so a tap on a
	 * night mode or plain message does not open the previous information's popup.
	 */
	public void setMessage(Message message) {
		this.mMessage = message;
		if (message != null) {
			if (mMessageButton != null) {
				mMessageButton.setText(message.getContent());
				mMessageButton.setOnClickListener(null);
				showScrollAnimation(message.getContent());
			}
		}
	}

	public Information getInformation() {
		return mInformation;
	}
    
	 /**
	  * Unchanged information, as judged by sameInformation, skips the whole update block, but the
	  * empty-title check below always runs.
	  */
	 public void setInformation(Information information) {
		if ((mInformation == null || !mInformation.sameInformation(information))) {
			this.mInformation = information;
			if (this.mInformation != null) {
				if (mMessageButton != null) {
					// Alert types get the red background and the warning icon and are shown. Every
					// other type is green, has no icon and stays hidden while an itinerary is selected.
					if (mInformation.getType().equals("alerte")
							|| mInformation.getType().equals("niveau1")) {
						// The padding of 15 separates the warning icon from the title.
						// setLeftDrawable uses 5 instead.
						mMessageButton.setCompoundDrawablePadding(15);
						mMessageButton.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.icon_perturbation, 0, 0, 0);
						setBackgroundColor(getResources().getColor(
								R.color.red_trans));
						setVisibility(View.VISIBLE);
					} else {
						mMessageButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						if (isItinerarySelected) {
							setVisibility(View.GONE);
						} else {
							setVisibility(View.VISIBLE);
							setBackgroundColor(getResources().getColor(
									R.color.green_info));
						}
					}
					mMessageButton.setText(mInformation.getTitle());
					mMessageButton
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Bundle args = new Bundle();
									// mInformation is read when the tap happens, not when the
									// listener is set, so the latest stored item decides. Items
									// with a null or empty url do nothing on tap. The cast assumes
									// the view lives in RERMainAcitivity.
									if (mInformation.getUrl() != null
											&& !mInformation.getUrl().isEmpty()) {
										if (((RERMainAcitivity) mContext).isFavoriteFragmentVisible()) {
											TrackerHelper
													.trackEvent(
															(Activity) mContext,
															"favoris_pop-up_message_edito");
										} else {
											TrackerHelper
													.trackEvent(
															(Activity) mContext,
															"trafic_general_pop_up_message_edito");
										}
										args.putString("url",
												mInformation.getUrl());
										RERPopupHelper.showPopUp(getContext(),
												"showInfoWebDialog", args,
												null);
									}
								}
							});

					showScrollAnimation(mInformation.getTitle());
				}
			}
		}
		// This runs even when the information did not change, so an empty title keeps the banner
		// hidden. It is ignored while the night mode banner is showing.
		if (mInformation != null
				&& (mInformation.getTitle() == null || mInformation.getTitle().isEmpty())) {
			setVisibility(View.GONE);
		}
	}
	
	/**
	 * The banner is hidden in both cases. The flag only affects later non-alert information in
	 * setInformation, so the banner reappears only on a setInformation call with different
	 * information, or through loadNightMode.
	 */
	public void setIntinerarySelected(boolean selected){
		Log.d("test", "setIntinerarySelected " + selected);
		this.setVisibility(View.GONE);
		isItinerarySelected = selected;
		
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Returning true consumes every touch on the scroll view itself, so the user cannot scroll
		// it by hand and only the animation moves the text.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// disable touch on HSView
				return true;
			}
		});
		// setOnTextClickListener and setLeftDrawable dereference mMessageButton directly, so they
		// must only be called after inflation.
		mMessageButton = findViewById(R.id.button_title);
	}

	/**
	 * Clearing the animation stops the looping scroll. Nothing here restarts it until the next
	 * setMessage or setInformation call.
	 */
	public void onPause() {
		if (mMessageButton != null) {
			mMessageButton.clearAnimation();
		}
	}

	public void onResume() {
	}

	// While the night mode banner is shown, the view cannot be hidden
	@Override
	public void setVisibility(int visibility) {
		// VISIBLE always passes through.
		if ((visibility == INVISIBLE || visibility == GONE)
				&& showingNightModeString) {
		}
		else {			
            super.setVisibility(visibility);
		}
	}

	/**
	 * The text starts just past the right edge (x = wWidth) and ends when its right end leaves the
	 * left edge (x = -textWidth). The duration is 3000 ms per wWidth of travel, truncated to a
	 * long, then scaled by the screen width in dp over 360. For example, with wWidth 1080,
	 * textWidth 540 and a 360 dp screen: 3000 / 1080 × 1620 = 4500 ms, × 360 / 360 = 4500 ms per
	 * loop.
	 */
	private void showScrollAnimation(String text) {
		float textWidth = mMessageButton.getPaint().measureText(text);
		float wWidth = DeviceInfoHelper.getScreenWidth(getContext());
		TranslateAnimation anim = new TranslateAnimation(wWidth, -textWidth, 0,
				0);
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		float widthDp = dm.widthPixels / dm.density;
		long duration = (long) ((long) (3000 / wWidth * (wWidth + textWidth))
				* widthDp / 360);
		anim.setDuration(duration);
		// An infinite repeat with a linear interpolator gives a constant-speed ticker that
		// restarts from the right edge after each pass.
		anim.setRepeatCount(Animation.INFINITE);
		anim.setInterpolator(new LinearInterpolator());
		mMessageButton.setAnimation(anim);
	}

	public void setOnTextClickListener(OnClickListener listener) {
		mMessageButton.setOnClickListener(listener);
	}

	/**
	 * Replaces any icon set by setInformation. A later setInformation with different information
	 * overwrites it again.
	 */
	public void setLeftDrawable(int resId) {
		mMessageButton.setCompoundDrawablePadding(5);
		mMessageButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

}
