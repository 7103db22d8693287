/*
 * Builds the contact screen: it inflates the layout, makes its one button start an email, and
 * records a page view each time the fragment starts. The click handler logs a tracking event, then
 * passes a mailto intent to a chooser so the user picks the mail app.
 */
package fr.bramero.rera.fragment.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.bramero.rera.R;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.helper.TrackerHelper;

public class RERContactFragment extends RERBaseFragment
{
   private ViewGroup mViewGroup;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, container, savedInstanceState);
      mViewGroup = (ViewGroup) inflater.inflate(R.layout.contact_fragment, container, false);
      Button button = mViewGroup.findViewById(R.id.button_contact);
      button.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            TrackerHelper.trackEvent(getActivity(), "contact_clic_envoyer_message");
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email; the
            // address comes from R.string.contact_email.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.contact_email), null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Commentaires “monRER A”");
            startActivity(Intent.createChooser(intent, "Send email..."));
         }
      });
      return mViewGroup;
   }
   
   @Override
   public void onStart()
   {
      super.onStart();
      TrackerHelper.trackPage(getActivity(), "contact");
   }

}
