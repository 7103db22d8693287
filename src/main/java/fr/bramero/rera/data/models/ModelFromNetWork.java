/*
 * Base for downloaded models that expire: subclasses override getTimeToLive with a lifetime in
 * seconds, and isStillValid compares download date plus lifetime with the current time.
 */
package fr.bramero.rera.data.models;

import java.util.Date;

public class ModelFromNetWork extends Model
{
    private static final long serialVersionUID = 1L;

    private Date mDownLoadDate;

    // override me
    protected float getTimeToLive()
    {
        // Max value means never expires
        return Float.MAX_VALUE;
    }

    public boolean isStillValid()
    {
        // Never expires
        float timeToLive = this.getTimeToLive();
        // Checked before the date, so such models stay valid even when no download date was set.
        if (timeToLive == Float.MAX_VALUE)
        {
            return true;
        }

        if (mDownLoadDate == null)
        {
            return false;
        }

        // Seconds become milliseconds: a 60 s lifetime from download time T ends at T + 60000 ms,
        // and that exact instant still counts as valid.
        Date expirationDate = new Date((long) (mDownLoadDate.getTime() + this.getTimeToLive() * 1000));
        if (new Date().compareTo(expirationDate) > 0)
        {
            return false;
        }

        return true;
    }

    public Date getDownLoadDate()
    {
        return mDownLoadDate;
    }

    public void setDownLoadDate(Date mDownLoadDate)
    {
        this.mDownLoadDate = mDownLoadDate;
    }
}
