/*
 * A swipeable row for one favourite itinerary: a left swipe slides the top layer open to reveal a
 * delete label, and a right swipe closes it. Every touch goes to a GestureDetectorCompat driven by
 * TapListener. TapListener flips mIsOpen through toggle and turns taps into click or delete
 * notifications on the application's observable data. While a finger is down, the sliding menu's
 * touch mode is off so a swipe is not taken as a menu drag. onFinishInflate must run before any
 * touch, since it creates the detector.
 */
package fr.bramero.rera.fragment.favoris;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.data.models.FavoriteItinerary;
import fr.bramero.rera.helper.TrackerHelper;

public class RERFavorisItemView extends RelativeLayout
{
   private boolean mIsOpen;

   private Context mContext;

   private TextView mDeleteView;

   private GestureDetectorCompat mTapDetetor;

   private ViewGroup mTopView;

   /**
    * Stays -1 until setIndex is called.
    */
   private int mIndex = -1;
   
   private FavoriteItinerary mItinery;

   /**
    * Swaps in a detector that drops single taps while the row is closed, so the itinerary can't be
    * opened. Taps still reach the delete check while the row is open. setEnableTap restores the
    * plain listener.
    */
   public void setDisableTap()
   {
      mTapDetetor = new GestureDetectorCompat(getContext(), new TapListener()
      {
         @Override
         public boolean onSingleTapUp(MotionEvent e)
         {
            if (mIsOpen)
               super.onSingleTapUp(e);
            return true;
         }
      });
   }

   public void setEnableTap()
   {
      mTapDetetor = new GestureDetectorCompat(getContext(), new TapListener());
   }

   public int getIndex()
   {
      return mIndex;
   }

   public void setIndex(int index)
   {
      this.mIndex = index;
   }

   public RERFavorisItemView(Context context)
   {
      super(context);
      mContext = context;
   }

   public RERFavorisItemView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      mContext = context;
   }
   
   public FavoriteItinerary getItinery()
   {
      return mItinery;
   }

   
   public void setItinery(FavoriteItinerary mItinery)
   {
      this.mItinery = mItinery;
      // Binding an itinerary to an open row slides it shut, so a newly bound itinerary never
      // starts with its delete label showing.
      if(mIsOpen)
      {
         toggle();
      }
   }

   @Override
   public void onFinishInflate()
   {
      super.onFinishInflate();
      mTopView = findViewById(R.id.layout_top);
      // The listener is built here because its constructor looks up favorite_list_item, and that
      // view exists only once the children are inflated.
      mTapDetetor = new GestureDetectorCompat(getContext(), new TapListener());
      mDeleteView = findViewById(R.id.textView_delete);
   }

   private class TapListener extends GestureDetector.SimpleOnGestureListener
   {
      RelativeLayout favorite_list_item = (RelativeLayout) RERFavorisItemView.this
            .findViewById(R.id.favorite_list_item);

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
      {
         // Once a swipe starts, accessibility focus moves from the row to the delete label, and
         // the label gets a spoken description.
         if (favorite_list_item.isFocusable())
            favorite_list_item.setFocusable(false);
         mDeleteView.setFocusable(true);
         mDeleteView.setContentDescription(getResources()
               .getString(R.string.favorite_delete));
         // onScroll fires many times during one drag, but toggle runs only when the direction
         // disagrees with the current state. For example, moving from x 200 to x 150 gives -50, so
         // a closed row opens once and the rest of the drag changes nothing.
         if (e2.getX() - e1.getX() > 0)
         {
            if (mIsOpen)
            {
               toggle();
            }
         }
         else
         {
            if (!mIsOpen)
            {
               toggle();
            }
         }
         return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e)
      {
         return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e)
      {
         if (!mIsOpen)
         {
            if (mItinery != null)
            {
               mContext.getSharedPreferences("correspondance_alert_popup", Context.MODE_PRIVATE)
               .edit()
               .putBoolean("once", true)
               .commit();
               RERApplication.getObservalbleData().triggerFavoriteItemClick(mItinery);
            }
         }
         else
         {
            if (mItinery != null)
            {
               // Only a tap within the delete label's horizontal span deletes. With the label at
               // screen x 600 and width 200, a rawX of 650 deletes and a rawX of 550 does nothing.
               if(isPointInsideView(e.getRawX(), e.getRawY(), mDeleteView))
               {
                  RERApplication.getObservalbleData().triggerFavoriteItemDelete(mItinery);
               }
            }
         }
         return true;
      }

      // only the horizontal bounds of the view are checked, in screen coordinates
      private boolean isPointInsideView(float x, float y, View view){
         int location[] = new int[2];
         view.getLocationOnScreen(location);
         int viewX = location[0];
         return (x > viewX && x < (viewX + view.getWidth()));
      }

      @Override
      public void onLongPress(MotionEvent e)
      {
      }
   };

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      // Each event goes to the detector first, and the method returns true for every action, so
      // the row receives the whole gesture.
      mTapDetetor.onTouchEvent(event);

      switch (event.getAction())
      {
         // prevent scroll propagation
         case MotionEvent.ACTION_DOWN:
         {
            if (getContext() instanceof SlidingFragmentActivity)
            {
               ((SlidingFragmentActivity) getContext()).getSlidingMenu().setTouchModeAbove(
                     SlidingMenu.TOUCHMODE_NONE);
            }
            break;
         }
         case MotionEvent.ACTION_MOVE:
         {
            break;
         }
         case MotionEvent.ACTION_OUTSIDE:
         case MotionEvent.ACTION_CANCEL:
         case MotionEvent.ACTION_UP:
         {
            // The sliding menu is turned back on only if the row ends closed. An open row keeps
            // menu dragging off until a later release finds the row closed.
            if (getContext() instanceof SlidingFragmentActivity)
            {
               if (!mIsOpen)
               {
                  ((SlidingFragmentActivity) getContext()).getSlidingMenu().setTouchModeAbove(
                        SlidingMenu.TOUCHMODE_FULLSCREEN);
               }

            }
            break;
         }

      }
      return true;
   }

   private void toggle()
   {
      // The cast requires mContext to be an Activity, so the row must be inflated with an activity
      // context.
      TrackerHelper.trackEvent((Activity)mContext, "favoris_swip_favoris");
      mIsOpen = !mIsOpen;
      if (mIsOpen)// opened
      {
         Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.anim_fav_open);
         // Fill after keeps the top layer drawn at its end position after the animation ends; view
         // animations move only the drawing, not the layout bounds.
         anim.setFillAfter(true);
         anim.setFillBefore(true);
         mTopView.startAnimation(anim);
      }
      else
      {
         Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.anim_fav_close);
         anim.setFillAfter(true);
         anim.setFillBefore(true);
         mTopView.startAnimation(anim);
      }
   }

}
