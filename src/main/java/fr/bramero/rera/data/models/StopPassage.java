/*
 * Describes one train passing a stop: the stop, its direction, destination, mission and train
 * identifiers, the kind of service given there, the dock and a remark. As a network model it
 * expires 60 seconds after its download date, so isStillValid turns false once that time passes;
 * without a download date it is never valid.
 */
package fr.bramero.rera.data.models;

public class StopPassage extends ModelFromNetWork
{
    private static final long serialVersionUID = 3262712008543156237L;

    private Stop mStop;
    
    private Direction mDirection;
    
    private Stop mDestinationStop;
    
    private String mMissionId;
    
    private String mTrainId;
    
    private Service mService;
    
    private String mDock;
    
    private String mRemark;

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

    public Stop getDestinationStop()
    {
        return mDestinationStop;
    }

    public void setDestinationStop(Stop mDestinationStop)
    {
        this.mDestinationStop = mDestinationStop;
    }

    public String getMissionId()
    {
        return mMissionId;
    }

    public void setMissionId(String mMissionId)
    {
        this.mMissionId = mMissionId;
    }

    public String getTrainId()
    {
        return mTrainId;
    }

    public void setTrainId(String mTrainId)
    {
        this.mTrainId = mTrainId;
    }

    public Service getService()
    {
        return mService;
    }

    public void setService(Service mService)
    {
        this.mService = mService;
    }

    public String getDock()
    {
        return mDock;
    }

    public void setDock(String mDock)
    {
        this.mDock = mDock;
    }

    public String getRemark()
    {
        return mRemark;
    }

    public void setRemark(String mRemark)
    {
        this.mRemark = mRemark;
    }

    @Override
    protected float getTimeToLive()
    {
        // Seconds, converted to milliseconds by isStillValid: downloaded at time T, it stays valid
        // until T plus 60000 ms.
        return 60;
    }
}
