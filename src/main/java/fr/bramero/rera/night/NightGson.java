/*
 * The Gson target whose night_mode array becomes Period objects, each holding start_date, end_date
 * and message.
 */
package fr.bramero.rera.night;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Night mode exceptions read by Gson: dated periods, in epoch seconds, during which the night
 * screen is not shown and a banner message may be.
 */
public class NightGson {

    /**
     * Initialised empty, so a missing key gives an empty list; an explicit JSON null replaces the
     * list with null, which getNightMode turns into a fresh empty list.
     */
    @SerializedName("night_mode")
    private List<Period> mNightMode = new ArrayList<>();

    public List<Period> getNightMode() {
        return mNightMode != null ? mNightMode : new ArrayList<Period>();
    }

    public static class Period {
        @SerializedName("start_date")
        private long mStartDate;
        @SerializedName("end_date")
        private long mEndDate;
        @SerializedName("message")
        private String mMessage;

        public long getStartDate() {
            return mStartDate;
        }

        public long getEndDate() {
            return mEndDate;
        }

        public String getMessage() {
            return mMessage;
        }
    }
}
