/*
 * Custom row that shows a train's departure station, departure time and estimated travel time,
 * colouring the estimate by comparing it to a reference time. The text views are bound in
 * onFinishInflate, so the view must be inflated from XML before reloadData or setTimeColour is
 * called.
 */
package fr.bramero.rera.fragment.trafic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.bramero.rera.R;
import fr.bramero.rera.helper.HelperUtils;
import fr.bramero.rera.helper.RERFormatHelper;

import java.util.Locale;

public class RERTraficFollowTrainBeforeStartView extends LinearLayout
{
    private TextView mTextViewFrom;
    private TextView mTextViewDepartTime;
    private TextView mTextViewEstimationTime;

    /**
     * Set by reloadData to estimationTime divided by estimationReference, e.g. 12 and 10 give 1.2;
     * a zero reference gives Infinity or NaN, since float division does not throw.
     */
    float ratio = 1;

    public RERTraficFollowTrainBeforeStartView(final Context context)
    {
        super(context);
    }

    public RERTraficFollowTrainBeforeStartView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        mTextViewFrom = this.findViewById(R.id.text_depart_name);
        mTextViewDepartTime = findViewById(R.id.text_depart_time);
        mTextViewEstimationTime = findViewById(R.id.text_estimate_time);
    }

    public void reloadData(final String from, final String departTime, final float estimationTime, final float estimationReference)
    {
        this.ratio = estimationTime/estimationReference;

        // Locale.US keeps the upper-casing independent of the device language.
        mTextViewFrom.setText(from.toUpperCase(Locale.US));
        mTextViewDepartTime.setText(departTime);
        mTextViewEstimationTime.setText(RERFormatHelper.getIntervalEstimationTime(estimationTime));
        mTextViewEstimationTime.setTextColor(getResources().getColor(HelperUtils.getColourResIdForTravelTime(
                estimationTime, estimationReference)));
    }

    /**
     * Expects a colour resource id, resolved through getColor, not a packed ARGB value.
     */
    public void setTimeColour(int color)
    {
        mTextViewEstimationTime.setTextColor(getResources().getColor(color));
    }
}
