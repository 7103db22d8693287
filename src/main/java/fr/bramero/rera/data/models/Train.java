/*
 * A mutable bean for one train: its identifier and mission identifier, the stop it is at, its
 * terminus stop, its track and progress along it, its service, dock, remark and direction. Each
 * field has a getter and a setter that store and return the value as given, with no checks.
 */
package fr.bramero.rera.data.models;

public class Train extends Model {

    private static final long serialVersionUID = 6328261216020594995L;

    private String mIdentifier;
    private String mMissionIdentifier;
    /**
     * Every reference field starts as null and stays null until its setter runs, so readers must
     * handle a train that was only partly filled.
     */
    private Stop mAtStop;
    private Stop mTerminusStop;
    private Track mTrack;
    /**
     * Defaults to 0 until set; nothing here fixes its scale or range.
     */
    private float mTrackProgress;
    private Service mService;
    private String mDock;
    private String mRemark;
    private Direction mDirection;

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getMissionIdentifier() {
        return mMissionIdentifier;
    }

    public void setMissionIdentifier(String missionIdentifier) {
        mMissionIdentifier = missionIdentifier;
    }

    public Stop getAtStop() {
        return mAtStop;
    }

    public void setAtStop(Stop atStop) {
        this.mAtStop = atStop;
    }

    public Stop getTerminusStop() {
        return mTerminusStop;
    }

    public void setTerminusStop(Stop terminusStop) {
        mTerminusStop = terminusStop;
    }

    public Track getTrack() {
        return this.mTrack;
    }

    public void setTrack(Track track) {
        this.mTrack = track;
    }

    public float getTrackProgress() {
        return this.mTrackProgress;
    }

    public void setTrackProgress(float trackProgress) {
        // Stored as given, with no clamping, so values below zero or above any expected maximum
        // are kept.
        this.mTrackProgress = trackProgress;
    }

    public Service getService() {
        return mService;
    }

    public void setService(Service service) {
        this.mService = service;
    }

    public String getDock() {
        return mDock;
    }

    public void setDock(String dock) {
        this.mDock = dock;
    }

    public String getRemark() {
        return mRemark;
    }

    public void setRemark(String remark) {
        this.mRemark = remark;
    }

    public Direction getDirection() {
        return mDirection;
    }

    public void setDirection(Direction direction) {
        this.mDirection = direction;
    }
}
