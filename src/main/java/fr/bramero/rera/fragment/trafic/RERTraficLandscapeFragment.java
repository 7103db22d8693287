/*
 * Hosts the landscape traffic layout and fades its legend in or out to follow the native renderer.
 * In onCreate a Timer is started that fires every 500 ms, after a first delay of 500 ms, and posts
 * updateLegendRunnable to a Handler. The runnable asks nativeShouldShowLegend and animates the
 * legend's alpha over 500 ms. onDestroy cancels the timer so that no further posts are made.
 */
package fr.bramero.rera.fragment.trafic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import fr.bramero.rera.R;
import fr.bramero.rera.opengl.NativeRenderer;

import java.util.Timer;
import java.util.TimerTask;

public class RERTraficLandscapeFragment extends Fragment {

	private ViewGroup mViewGroup;

	private RelativeLayout mLegend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The timer thread only posts. The native query and the animation run on the
				// thread that created the Handler.
				handler.post(updateLegendRunnable);
			}
		}, 500, 500);
	}

    private final Timer timer = new Timer();
    final Runnable updateLegendRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the work once the fragment is destroyed, for posts still queued after
            // timer.cancel().
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                boolean shouldShowLegend = NativeRenderer.getInstance(getActivity()).nativeShouldShowLegend();
                if (shouldShowLegend) {
                    // Animates only from a fully hidden or fully shown state, so a fade already in
                    // progress is not restarted on each tick.
                    if (ViewHelper.getAlpha(mLegend) == 0)
                        ViewPropertyAnimator.animate(mLegend)
                                .alpha(1.f)
                                .setDuration(500)
                                .start();
                } else {
                    if (ViewHelper.getAlpha(mLegend) == 1)
                        ViewPropertyAnimator.animate(mLegend)
                                .alpha(0.f)
                                .setDuration(500)
                                .start();
                }
            }
        }
    };
    private final Handler handler = new Handler();
    @Override
	public void onDestroy() {
		timer.cancel();

		super.onDestroy();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container,savedInstanceState);

		mViewGroup = (ViewGroup) inflater.inflate(R.layout.trafic_landscape_fragment, container, false);

		mLegend = mViewGroup.findViewById(R.id.legend);
		// The legend starts invisible, so the first tick that sees shouldShowLegend fades it in
		// from 0.
		ViewHelper.setAlpha(mLegend, 0.f);
		return mViewGroup;
	}
}
