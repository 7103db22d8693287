/*
 * Dialog fragment for lost connectivity that the back key cannot cancel; only its close button
 * dismisses it. Retry slides the main panel out to the left as the retry panel slides in. The
 * handler then steps a four-frame loader image every 600 ms and finally slides the panels back.
 * onDismiss stops the animations and any pending frames.
 */
package fr.bramero.rera.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import fr.bramero.rera.R;

public class RERPopupNoNetwork extends DialogFragment {

  private static final String ARG_LAYOUT_ID = "arg_layout_id";

  private static final int[] loadersImages = new int[] {R.drawable.net_loader_0,R.drawable.net_loader_1,R.drawable.net_loader_2,R.drawable.net_loader_3};

  private Handler mHandler;

  private static final long ANIMATION_DURATION = 25;
  private static final long LOADER_DELAY = 600;

  private ImageView mLoader;
  private View mMainLayout;
  private View mRetryLayout;
  private AnimatorSet setIn;
  private AnimatorSet setOut;

  /**
   * The layout id goes in the fragment arguments so that onCreateDialog can read it again when the
   * fragment is re-created.
   */
  public static RERPopupNoNetwork newInstance(int layoutId) {
    Bundle args = new Bundle();
    args.putInt(ARG_LAYOUT_ID, layoutId);
    RERPopupNoNetwork popup = new RERPopupNoNetwork();
    popup.setArguments(args);
    return popup;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog mDialog = new Dialog(getActivity(), R.style.RER_Styled_DialogTheme);

    mHandler = new Handler();
    mDialog.setContentView(getArguments().getInt(ARG_LAYOUT_ID));
    mDialog.setCancelable(false);

    mMainLayout = mDialog.findViewById(R.id.mainLayout);
    mRetryLayout = mDialog.findViewById(R.id.retryLayout);
    mLoader = mDialog.findViewById(R.id.loader);

    mDialog.findViewById(R.id.button_retry).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The sets are rebuilt on each retry because they use the main panel's current width,
        // which is zero before layout.
        initAnimations();
        mLoader.setVisibility(View.VISIBLE);
        setIn.start();
      }
    });

    mDialog.findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    return mDialog;
  }

  private void initAnimations() {

    // Example: with a 400 px width, the main panel moves from 0 to -400 while the retry panel
    // moves from 400 to 0, both over 700 ms.
    ObjectAnimator setInAnimator = ObjectAnimator.ofFloat(mMainLayout, "translationX", 0, -mMainLayout.getWidth());
    ObjectAnimator setInAnimator2 = ObjectAnimator.ofFloat(mRetryLayout, "translationX", mMainLayout.getWidth(), 0);

    setIn = new AnimatorSet();
    setIn.setDuration(700);

    setIn.playTogether(setInAnimator2, setInAnimator);


    setIn.addListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // The first loader frame comes 600 ms after the slide ends.
        mHandler.postDelayed(loaderRunnable, LOADER_DELAY);
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }
    });

    // The out set uses the main panel's width. The retry panel moves from 0 to -width while the
    // main panel returns from +width to 0.
    ObjectAnimator setAnimOut = ObjectAnimator.ofFloat(mRetryLayout, "translationX", 0, -mMainLayout.getWidth());
    ObjectAnimator setAnimOut2 = ObjectAnimator.ofFloat(mMainLayout, "translationX", mMainLayout.getWidth(), 0);

    setOut = new AnimatorSet();
    setOut.setDuration(700);
    setOut.playTogether(setAnimOut, setAnimOut2);

  }

  private Runnable loaderRunnable = new Runnable() {
    int step = 0;

    @Override
    public void run() {
      // Runs 1 to 24 each advance step and show frame step % 4, so frames cycle 1, 2, 3, 0 six
      // times over 24 × 600 ms = 14.4 s. The 25th run resets the counter, starts the slide back
      // and restores frame 0.
      if (step < (4 * 6)) {
        step++;
        mLoader.setImageResource(loadersImages[(step % loadersImages.length)]);
        mHandler.postDelayed(loaderRunnable, LOADER_DELAY);
      } else {
        step = 0;
        setOut.start();
        mLoader.setImageResource(loadersImages[0]);
      }
    }
  };

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Running animations and pending loader frames are stopped so that nothing touches the views
    // after dismissal; the frames go last, as ending setIn posts the first one.
    if (setIn != null && setIn.isRunning()) {
      setIn.end();
    }

    if (setOut != null && setOut.isRunning()) {
      setOut.end();
    }

    if (mHandler != null)
      mHandler.removeCallbacks(loaderRunnable);
    super.onDismiss(dialog);
  }
}
