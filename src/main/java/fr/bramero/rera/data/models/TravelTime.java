/*
 * Holds an estimated and a theoretical travel time, both fixed at construction, and sorts the
 * estimate against the theoretical value into a speed trend.
 */
package fr.bramero.rera.data.models;

public class TravelTime extends Model {

    private static final long serialVersionUID = -6255751817048425991L;

    public enum TravelSpeedTrend {
        TravelSpeedTrendUndefined,
        TravelSpeedTrendSlow,
        TravelSpeedTrendNormal,
        TravelSpeedTrendFast
    }

    /**
     * No unit is assumed; only how the estimate compares with mTheorical matters for the trend.
     */
    private float mEstimate;
    private float mTheorical;

    public TravelTime(float estimate, float theorical) {
        mEstimate = estimate;
        mTheorical = theorical;
    }

    public float getEstimate() {
        return mEstimate;
    }

    public float getTheorical() {
        return mTheorical;
    }

    /**
     * A negative or NaN value gives Undefined. Otherwise a band of 20% around theorical decides.
     * For theorical 10, estimates from 8 to 12 are Normal, 7 is Fast and 13 is Slow.
     */
    public TravelSpeedTrend getSpeedTrend() {

        float estimate = mEstimate;
        float theorical = mTheorical;
        TravelSpeedTrend trend = TravelSpeedTrend.TravelSpeedTrendUndefined;

        // NaN fails both comparisons and so stays Undefined. A theorical of 0 gives deltaT 0, so
        // an estimate of 0 is Normal and any positive estimate is Slow.
        if (estimate >= 0 && theorical >= 0) {
            float deltaT = theorical * .2f;
            trend = TravelSpeedTrend.TravelSpeedTrendNormal;
            if (estimate < theorical - deltaT) {
                trend = TravelSpeedTrend.TravelSpeedTrendFast;
            } else if (estimate > theorical + deltaT) {
                trend = TravelSpeedTrend.TravelSpeedTrendSlow;
            }
        }
        return trend;
    }
}
