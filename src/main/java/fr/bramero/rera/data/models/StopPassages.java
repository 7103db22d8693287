/*
 * Holds the passages at one stop in one direction, downloaded together and valid for 60 seconds
 * after the download date. Passages are filtered as they are set, so the stored list never
 * contains not-served or undefined ones.
 */
package fr.bramero.rera.data.models;

import java.util.ArrayList;
import java.util.List;

public class StopPassages extends ModelFromNetWork
{
    private static final long serialVersionUID = -5149084439835973198L;

    private Stop mStop;

    private Direction mDirection;

    private List<StopPassage> mPassages;

    public Stop getStop()
    {
        return mStop;
    }

    public void setStop(Stop mStop)
    {
        this.mStop = mStop;
    }

    public Direction getDirection()
    {
        return mDirection;
    }

    public void setDirection(Direction mDirection)
    {
        this.mDirection = mDirection;
    }

    public List<StopPassage> getPassages()
    {
        return mPassages;
    }

    public void setPassages(List<StopPassage> mPassages)
    {
        // Stores a new filtered list rather than the caller's, so later changes to the argument
        // are not seen; a null argument throws NullPointerException.
        this.mPassages = this.removePassagesNotServingThisStop(mPassages);
    }

    // Keeps only passages whose service is neither 'Not Served' nor undefined
    private List<StopPassage> removePassagesNotServingThisStop(List<StopPassage> passages)
    {
        List<StopPassage> passagesToReturn = new ArrayList<StopPassage>();
        for (StopPassage passage : passages)
        {
            // A passage with a null service is kept, since null matches neither excluded value.
            if ((passage.getService() != Service.ServiceNotServed) && (passage.getService() != Service.ServiceUndefined))
            {
                passagesToReturn.add(passage);
            }
        }

        return passagesToReturn;
    }

    @Override
    protected float getTimeToLive()
    {
        return 60;
    }
}
