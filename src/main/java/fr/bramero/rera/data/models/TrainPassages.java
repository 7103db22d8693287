/*
 * Groups the passages of one train under that train's id, with the same fixed 3600 time to live as
 * a single passage.
 */
package fr.bramero.rera.data.models;

import java.util.ArrayList;
import java.util.List;

public class TrainPassages extends ModelFromNetWork {

    private static final long serialVersionUID = 7015471727538534099L;

    private String mTrainId;
    private List<TrainPassage> mPassages;

    public TrainPassages() {
        // Starts with an empty list, so getPassages returns null only after setPassages(null). The
        // list is shared by reference, not copied, in both directions.
        mPassages = new ArrayList<>();
    }

    public String getTrainId() {
        return mTrainId;
    }

    public void setTrainId(String trainId) {
        mTrainId = trainId;
    }

    public List<TrainPassage> getPassages() {
        return mPassages;
    }

    public void setPassages(List<TrainPassage> passages) {
        mPassages = passages;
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
