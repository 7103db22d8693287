/*
 * One passage of a train at a stop: the train id, stop, service, hour as a Date and dock, held in
 * mutable fields with plain accessors. Its lifetime comes from its getTimeToLive override.
 */
package fr.bramero.rera.data.models;

import java.util.Date;

public class TrainPassage extends ModelFromNetWork {

    private static final long serialVersionUID = 8372200919544085043L;

    private String mTrainId;
    private Stop mStop;
    private Service mService;
    private Date mHour;
    private String mDock;

    public String getTrainId() {
        return mTrainId;
    }

    public void setTrainId(String trainId) {
        mTrainId = trainId;
    }

    public Stop getStop() {
        return mStop;
    }

    public void setStop(Stop stop) {
        mStop = stop;
    }

    public Service getService() {
        return mService;
    }

    public void setService(Service service) {
        mService = service;
    }

    public Date getHour() {
        return mHour;
    }

    public void setHour(Date hour) {
        // The Date is kept by reference, so changing the caller's Date object afterwards also
        // changes what getHour returns.
        mHour = hour;
    }

    public String getDock() {
        return mDock;
    }

    public void setDock(String dock) {
        mDock = dock;
    }

    /**
     * time after which we should update the model
     * (set to 3 600 seconds)
     */
    @Override
    protected float getTimeToLive() {
        return 3600;
    }
}
