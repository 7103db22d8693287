/*
 * Custom row that shows only an estimated travel time, formatted by RERFormatHelper and coloured
 * by comparing it to a reference time through HelperUtils. The text view is bound in
 * onFinishInflate, so reloadData and setTimeColour work only after XML inflation.
 */
package fr.bramero.rera.fragment.trafic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.bramero.rera.R;
import fr.bramero.rera.helper.HelperUtils;
import fr.bramero.rera.helper.RERFormatHelper;

public class RERTraficFollowTrainView extends LinearLayout
{
    private TextView mTextViewEstimationTime;
    
    public RERTraficFollowTrainView(final Context context)
    {
        super(context);
    }

    public RERTraficFollowTrainView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        mTextViewEstimationTime = findViewById(R.id.text_estimate_time);
    }

    public void reloadData(final float estimationTime, final float estimationReference)
    {
        mTextViewEstimationTime.setText(RERFormatHelper.getIntervalEstimationTime(estimationTime));
        mTextViewEstimationTime.setTextColor(getResources().getColor(HelperUtils.getColourResIdForTravelTime(
                estimationTime, estimationReference)));
    }
    
    /**
     * Takes a colour resource id, not an ARGB value, and replaces the colour chosen by reloadData
     * until the next reload.
     */
    public void setTimeColour(int color)
    {
        mTextViewEstimationTime.setTextColor(getResources().getColor(color));
    }

}
