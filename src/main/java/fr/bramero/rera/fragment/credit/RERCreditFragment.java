/*
 * Shows the credits screen: two buttons each open an external web page, and each start of the
 * fragment records a page view. Each click handler builds an ACTION_VIEW intent; when no app can
 * handle it, the handler prints the stack trace and shows a short toast.
 */
package fr.bramero.rera.fragment.credit;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import fr.bramero.rera.R;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.helper.TrackerHelper;

public class RERCreditFragment extends RERBaseFragment
{
   private ViewGroup mViewGroup;
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, container, savedInstanceState);
      mViewGroup = (ViewGroup) inflater.inflate(R.layout.credit_fragment, container, false);
      Button ratpButton = mViewGroup.findViewById(R.id.button_ratp);
      ratpButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.transit-operator.example"));
            // startActivity throws ActivityNotFoundException when no installed app handles the web
            // URI, for example on a device without a browser; the catch turns that into a toast.
            try
            {
               startActivity(intent);
            }
            catch (ActivityNotFoundException ex)
            {
               ex.printStackTrace();
               Toast.makeText(getActivity(), getResources().getString(R.string.doesnt_supp_web_browser), Toast.LENGTH_SHORT).show();
            }
         }
      });
      Button mtdlButton = mViewGroup.findViewById(R.id.button_mstv);
      mtdlButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-studio.example"));
            try
            {
               // Same launch and toast fallback as the first button, for the second URL.
               startActivity(intent);
            }
            catch (ActivityNotFoundException ex)
            {
               ex.printStackTrace();
               Toast.makeText(getActivity(), getResources().getString(R.string.doesnt_supp_web_browser), Toast.LENGTH_SHORT).show();
            }
         }
      });
      return mViewGroup;
   }
   
   @Override
   public void onStart()
   {
      super.onStart();
      // This runs on every start, including when the user comes back from the browser, so each
      // visit counts as one page view.
      TrackerHelper.trackPage(getActivity(), "credits");
   }
}
