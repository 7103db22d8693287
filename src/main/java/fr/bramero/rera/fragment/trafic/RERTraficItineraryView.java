/*
 * Shows the departure and arrival of the current itinerary, or of the path the user picked once
 * one has been chosen. It offers a button to save the itinerary as a favourite and, when the
 * itinerary has several paths, a button that calls triggerCorrespondantPopup on the shared data.
 * It reads the shared observable data on inflation and then registers as an observer. On
 * UPDATE_CURRENT_PATH it refreshes the stop labels, and on TRIGGER_ADD_TO_FAV it hides the
 * favourite button. The owner must call onDestroy to unregister, because the shared Observable
 * keeps a reference to every registered observer.
 */
package fr.bramero.rera.fragment.trafic;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.fenbenor.utils.Utils;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.Stop;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.observer.RERObserverMessage;

import java.util.Observable;
import java.util.Observer;

public class RERTraficItineraryView extends RelativeLayout implements Observer
{

    /**
     * Cast to Activity for event tracking when the favourite button is clicked, so the view must
     * be built with an Activity context.
     */
    private Context mContext;
    private TextView mTextViewFrom;
    private TextView mTextViewTo;
    private ImageButton mCenterButton;
    private ImageButton mFavoriteButton;
    /**
     * Current itinerary as read in onFinishInflate. The favourite checks in update use this value
     * and do not read it again.
     */
    private Itinerary itinerary;

    public RERTraficItineraryView(Context context)
    {
        super(context);
        mContext = context;

    }

    public RERTraficItineraryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = context;
    }

    @Override
    public void onFinishInflate()
    {

        super.onFinishInflate();

        mTextViewFrom = findViewById(R.id.text_depart);
        mTextViewTo = findViewById(R.id.text_arrivee);
        mCenterButton = findViewById(R.id.bt_center);
        mFavoriteButton = findViewById(R.id.bt_favoris);

        // Hides the centre button from accessibility services.
        ViewCompat.setImportantForAccessibility(mCenterButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        itinerary = RERApplication.getObservalbleData().getCurrentItinerary();
        // If the assertion fails with an AssertionError for a null itinerary, setup stops here,
        // leaving no labels, listeners or observer registration.
        try
        {
            Utils._assert(itinerary != null, "current itinerary is null !");
        }
        catch (AssertionError e)
        {
            return;
        }

        // Until the user has picked a path, the itinerary's own endpoints are shown. After that
        // the current path's stops are shown, and the current path must then be non-null.
        if ( !RERApplication.getObservalbleData().userSelectedPath() )
        {
            mTextViewFrom.setText(itinerary.getDepartureStop().getLocalizedNamePretty());
            mTextViewFrom.setContentDescription(getResources().getString(R.string.from_stop)+ " " + itinerary.getDepartureStop().getLocalizedNamePretty());
            mTextViewTo.setText(itinerary.getArrivalStop().getLocalizedNamePretty());
            mTextViewTo.setContentDescription("à " + itinerary.getArrivalStop().getLocalizedNamePretty());

        }
        else
        {

            Path path = RERApplication.getObservalbleData().getCurrentPath();
            Stop depart = path.getFromStop();
            Stop arrivee = path.getToStop();

            mTextViewFrom.setText(depart.getLocalizedNamePretty());
            mTextViewFrom.setContentDescription(getResources().getString(R.string.from_stop)+ " " + depart.getLocalizedNamePretty());
            mTextViewTo.setText(arrivee.getLocalizedNamePretty());
            mTextViewTo.setContentDescription("à " + arrivee.getLocalizedNamePretty());
        }

        // Only itineraries with more than one path get the pin_changes icon and a click action.
        // With a single path the button keeps its layout defaults.
        if ( itinerary.getPaths().size() > 1 )
        {
            mCenterButton.setImageResource(R.drawable.pin_changes);
            mCenterButton.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View arg0)
                {
                    RERApplication.getObservalbleData().triggerCorrespondantPopup();
                }
            });
        }


        // A non-null result from favoriteItinerary means the itinerary is already saved, so the
        // button is hidden.
        if ( DataController.getSharedInstance(getContext()).favoriteItinerary(itinerary) != null )
        {
            mFavoriteButton.setVisibility(View.GONE);
        }
        mFavoriteButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                TrackerHelper.trackEvent((Activity) mContext, "trajet_clic_enregistrer_favoris");
                addToFavoriteAction(v);
            }
        });

        // Registration comes last, so only a fully set-up view receives updates.
        RERApplication.getObservalbleData().addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg)
    {

        if ( arg instanceof RERObserverMessage )
        {
            RERObserverMessage message = (RERObserverMessage) arg;
            // Once a favourite has been added through the shared data, the button is hidden.
            if ( message.getMessageCode() == RERObserverMessage.TRIGGER_ADD_TO_FAV )
            {

                mFavoriteButton.setVisibility(View.GONE);
            }
            else if ( message.getMessageCode() == RERObserverMessage.UPDATE_CURRENT_PATH )
            {
                // A null path changes nothing.
                Path path = (Path) message.getData();

                if ( path != null )
                {

                    Stop depart = path.getFromStop();
                    Stop arrvee = path.getToStop();

                    mTextViewFrom.setText(depart.getLocalizedNamePretty());
                    mTextViewFrom.setContentDescription(getResources().getString(R.string.from_stop)+ " " + depart.getLocalizedNamePretty());
                    mTextViewTo.setText(arrvee.getLocalizedNamePretty());
                    mTextViewTo.setContentDescription("à " + arrvee.getLocalizedNamePretty());

                    // Visibility is recomputed against the stored itinerary, so a favourite
                    // removed in the meantime brings the button back.
                    if ( DataController.getSharedInstance(getContext()).favoriteItinerary(itinerary) == null )
                    {
                        mFavoriteButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {

                        mFavoriteButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * This is not a framework callback: the owning screen must call it, or this view stays
     * registered.
     */
    public void onDestroy()
    {
        RERApplication.getObservalbleData().deleteObserver(this);
    }

    public void addToFavoriteAction(View v)
    {
        // Only asks the shared data to show the add-to-favourite popup. The button is hidden
        // later, when TRIGGER_ADD_TO_FAV arrives.
        RERApplication.getObservalbleData().triggerShowAddToFavPopup();
    }
}
