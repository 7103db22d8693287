/*
 * Holds four values fixed by the constructor: a slow and a very-slow ratio, and a slow and a
 * very-slow integer threshold; the class only stores them.
 */
package fr.bramero.rera.data.models;

public class SlowRules extends Model
{
    private static final long serialVersionUID = 2379905786769187382L;
    private final float slowRatio;
    private final float verySlowRatio;
    private final int alwaysSlowThreshold;
    private final int alwaysVerySlowThreshold;

    public float getSlowRatio()
    {
        return slowRatio;
    }

    public float getVerySlowRatio()
    {
        return verySlowRatio;
    }

    /**
     * The int thresholds are returned widened to float, so 5 comes back as 5.0.
     */
    public float getAlwaysSlowThreshold()
    {
        return alwaysSlowThreshold;
    }

    public float getAlwaysVerySlowThreshold()
    {
        return alwaysVerySlowThreshold;
    }

    public SlowRules(float slowRatio, float verySlowRatio, int alwaysSlowThreshold, int alwaysVerySlowThreshold)
    {
        this.slowRatio = slowRatio;
        this.verySlowRatio = verySlowRatio;
        this.alwaysSlowThreshold = alwaysSlowThreshold;
        this.alwaysVerySlowThreshold = alwaysVerySlowThreshold;
    }
}
