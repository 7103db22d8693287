/*
 * Offers the choices go, go and back, and do not show again, plus a close button. Each choice
 * passes its button code to dismissListener before the popup closes. The two travel choices also
 * report the current itinerary with the favourites tag. Two bundle flags decide whether the
 * optional buttons show.
 */
package fr.bramero.rera.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.helper.PrimoHelper;

public class RERPopupAddToFav extends RERBasePopup {

  private Button mButtonGo;
  private Button mButtonGoBack;
  private Button mButtonNotShowAgain;
  private ImageButton mExitButton;

  public RERPopupAddToFav(Context context, Bundle bundle) {
    super(context);

    this.setContentView(R.layout.popup_add_to_fav);

    mButtonGo = findViewById(R.id.bt_go);
    mButtonGoBack = findViewById(R.id.bt_go_back);
    mButtonNotShowAgain = findViewById(R.id.bt_not_show_again);
    mExitButton = findViewById(R.id.close_favourite);
    RERApplication.getObservalbleData().getCurrentItinerary();

    View.OnClickListener buttonListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // With no listener set, every button does nothing, the close button included. Callers must
        // set dismissListener before the user can tap.
        if (dismissListener == null)
          return;

        // The itinerary is read at tap time, after the listener has run, so any change the
        // listener makes to it is what gets reported.
        if (v.equals(mButtonGo)) {
          dismissListener.onClick(RERPopupAddToFav.this, DialogInterface.BUTTON_POSITIVE);
          final Itinerary currentItinerary =
              RERApplication.getObservalbleData().getCurrentItinerary();
          PrimoHelper.reportItineraryIfNecessary(getContext(), currentItinerary, PrimoHelper.FAVOURITES);
          dismiss();
        } else if (v.equals(mButtonGoBack)) {
          // only reacts while the button is fully opaque
          if (mButtonGoBack.getAlpha() == 1) {
            dismissListener.onClick(RERPopupAddToFav.this, DialogInterface.BUTTON_NEGATIVE);
            final Itinerary currentItinerary =
                RERApplication.getObservalbleData().getCurrentItinerary();
            PrimoHelper.reportItineraryIfNecessary(getContext(), currentItinerary, PrimoHelper.FAVOURITES);
            dismiss();
          }
        } else if (v.equals(mButtonNotShowAgain)) {
          dismissListener.onClick(RERPopupAddToFav.this, DialogInterface.BUTTON_NEUTRAL);
          dismiss();
        } else if (v.equals(mExitButton)) {
          // The close button passes no code to the listener.
          dismiss();
        }
      }
    };

    mButtonGo.setOnClickListener(buttonListener);
    mButtonGoBack.setOnClickListener(buttonListener);
    mButtonNotShowAgain.setOnClickListener(buttonListener);
    mExitButton.setOnClickListener(buttonListener);

    // Unlike the other popups, this one accepts a null bundle. The third button, "do not show
    // again", shows only when the bundle asks for it.
    if (bundle != null) {
      mButtonNotShowAgain.setVisibility(bundle.getBoolean("isShowThirdButton", false) ? View.VISIBLE : View.GONE);
    }

    // gere la visibilité du bouton si on a specifié hideTwoWays dans le bundle

    boolean hideTwoWays = false;
    if (bundle != null) {
      // A null bundle leaves both flags unset. The go-back button shows, and the do-not-show-again
      // button keeps the visibility the layout gives it.
      hideTwoWays = bundle.getBoolean("hideTwoWays", false);
    }

    // Visibility is set in both branches, so the button's state comes only from the flag and not
    // from the layout.
    if (hideTwoWays == true) {
      mButtonGoBack.setVisibility(View.GONE);
    } else {
      mButtonGoBack.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

}
