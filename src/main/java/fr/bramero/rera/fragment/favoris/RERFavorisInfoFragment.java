/*
 * Shows a favourites info panel whose whole root view is clickable. A tap records a tracking event
 * and, when the host is the main activity, asks it to open the Twitter stream page.
 */
package fr.bramero.rera.fragment.favoris;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fr.bramero.rera.R;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;

public class RERFavorisInfoFragment extends Fragment
{
   private ViewGroup mViewGroup;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, container, savedInstanceState);
      mViewGroup = (ViewGroup) inflater.inflate(R.layout.favoris_info_fragment, container, false);
      mViewGroup.setOnClickListener(new View.OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            TrackerHelper.trackEvent(getActivity(), "favoris_clic_twitter");
            // Because of the instanceof check, under any other host activity the tap is only
            // tracked and opens nothing.
            if (getActivity() instanceof RERMainAcitivity)
            {
               ((RERMainAcitivity) getActivity()).openPage(Constants.PAGE_ID.TwitterStream);
            }
         }
      });
      return mViewGroup;
   }

}
