/*
 * A tutorial screen that pages through drawable images named in a string array, with a dot
 * indicator and a start button on the last page. When the host is a SlidingFragmentActivity, page
 * changes announce the page's description to screen readers. They also switch the sliding menu
 * between full-screen swiping on the first page and edge-only swiping elsewhere. The start button
 * and the back key both leave for the general traffic page and mark it selected in the global
 * menu.
 */
package fr.bramero.rera.fragment.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.viewpagerindicator.CirclePageIndicator;

import fr.bramero.rera.R;
import fr.bramero.rera.base.Globals;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;

public class RERTutoFragment extends RERBaseFragment {

	private ViewPager mViewPager;
	private ViewGroup mViewGroup;
	private RERTutoPagerAdapter mViewPagerAdapter;
	private CirclePageIndicator mPageIndicator;
	private Button mButtonStart;
	private String[] image_description;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewGroup = (ViewGroup) inflater.inflate(R.layout.tuto_fragment,
				container, false);
		mViewPager = mViewGroup.findViewById(R.id.viewpager);
		mPageIndicator = (CirclePageIndicator) mViewGroup
				.findViewById(R.id.indicator);
		mButtonStart = mViewGroup.findViewById(R.id.bt_start);

		// image_description is indexed by page position, so it must have at least as many entries
		// as images, or the accessibility calls throw ArrayIndexOutOfBoundsException.
		final String[] images = getResources().getStringArray(
				R.array.tuto_image_arrays);
		image_description = getResources().getStringArray(
				R.array.tuto_image_contentdescrp);
		mViewPagerAdapter = new RERTutoPagerAdapter(getActivity(), images);
		mViewPager.setAdapter(mViewPagerAdapter);
		mPageIndicator.setViewPager(mViewPager);
		mPageIndicator.setSnap(true);
		mPageIndicator.setFillColor(getResources().getColor(
				android.R.color.white));
		mPageIndicator.setPageColor(getResources().getColor(R.color.blue_dark));
		mPageIndicator.setStrokeWidth(0);
		// Announces page 0 once, since the page listener only fires on later changes.
		sendAccessibilityEvent(0);

		// Without a SlidingFragmentActivity host, no page listener is set. The start button then
		// keeps its layout visibility, and page changes are not announced.
		if (getActivity() instanceof SlidingFragmentActivity) {
			final SlidingFragmentActivity activity = (SlidingFragmentActivity) getActivity();
			mPageIndicator
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {
							// position is the leftmost page in view while dragging, so the
							// description follows that page.
							mViewPager.setContentDescription(image_description[position]);
						}

						@Override
						public void onPageSelected(int position) {
							sendAccessibilityEvent(position);
							// On the first page a swipe anywhere may open the menu. On other pages
							// only an edge swipe does, so swipes in the middle move the pager
							// back.
							if (position == 0) {
								activity.getSlidingMenu()
										.setTouchModeAbove(
												SlidingMenu.TOUCHMODE_FULLSCREEN);
							} else {
								activity.getSlidingMenu()
										.setTouchModeAbove(
												SlidingMenu.TOUCHMODE_MARGIN);
							}

							// The button shows only on the last page. For example, with 4 images
							// it is visible at position 3 and gone at positions 0–2.
							mButtonStart
									.setVisibility((images.length - 1 == position) ? View.VISIBLE
											: View.GONE);
						}

						@Override
						public void onPageScrollStateChanged(int state) {
						}
					});
			// Sets the mode for the initial page 0, which onPageSelected does not report.
			activity.getSlidingMenu().setTouchModeAbove(
					SlidingMenu.TOUCHMODE_FULLSCREEN);
		}

		mButtonStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() instanceof RERMainAcitivity) {
					((RERMainAcitivity) getActivity())
							.openPage(Constants.PAGE_ID.TraficGeneral);
					Globals.menu
							.setSelectedPageId(Constants.PAGE_ID.TraficGeneral);
				}
			}
		});

		return mViewGroup;
	}

	@Override
	public void onStart() {
		super.onStart();
		TrackerHelper.trackPage(getActivity(), "tutoriel");
	}

	/**
	 * Returning true consumes the back press after switching pages. The cast assumes the host is
	 * RERMainAcitivity.
	 */
	@Override
	public boolean onBackPressed() {
		((RERMainAcitivity) getActivity())
				.openPage(Constants.PAGE_ID.TraficGeneral);
		Globals.menu
				.setSelectedPageId(Constants.PAGE_ID.TraficGeneral);
		return true;
	}

	// make send an accessibility event for each item change to the screen
	// readers
	private void sendAccessibilityEvent(int index) {

		// Events are built and sent only when an accessibility service is enabled, so nothing is
		// sent otherwise.
		AccessibilityManager manager = (AccessibilityManager) getActivity()
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (manager.isEnabled()) {
			AccessibilityEvent event = AccessibilityEvent.obtain();
			event.setEventType(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
			event.setClassName(getClass().getName());
			event.setPackageName(getActivity().getPackageName());
			// The event text is the description of the given page, which is what a screen reader
			// speaks.
			event.getText().add(image_description[index]);
			manager.sendAccessibilityEvent(event);
		}
	}
}
