/*
 * Loads theoretical travel times between pairs of stops from a JSON array kept as one string in
 * private shared preferences, and turns them into track travel times keyed by destination and
 * origin. initialise fills that string, first from the bundled asset when nothing is stored and
 * then from the remote URL. getInstance builds a single instance once; its constructor parses the
 * stored string and, if that yields nothing, copies the asset over it and parses again, throwing
 * if that also fails. getTrackIdToTrackTravelTime then relies on the parsed list being non-null.
 */
package fr.bramero.rera.sncf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.Track;
import fr.bramero.rera.data.models.TrackTraveTime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class to hold and retrieve theoretical times for SNCF trains
 */
public class SNCFTimeHelper {
    /**
     * Created once in getInstance and then reused, so a later initialise changes the stored string
     * but not the list already parsed here.
     */
    private static SNCFTimeHelper sncfTimeHelper;

    /**
     * Public and not final, so it can be reassigned before initialise reads it.
     */
    public static String SNCF_REMOTE_LOCATION = "https://timetables.example/troncon_sncf.json";
    private static final String SHARED_PREF = "timehelper";
    /**
     * Holds the whole raw JSON text, not parsed values.
     */
    private static final String SHARED_PREF_KEY = "key";


    private SNCFTimeHelper(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        try {
            // A missing key gives an empty string, for which Gson returns null; malformed JSON
            // throws and is swallowed. Either way the list stays null and the fallback below runs.
            String json = sharedPreferences.getString(SHARED_PREF_KEY, "");
            sncfTimeModelList = new Gson().fromJson(json, new TypeToken<List<SNCFTimeModel>>(){}.getType());
        } catch (Exception e) {
        }
        if (sncfTimeModelList == null) {
            Log.i("Bekka", "Parsed sncf times as null, falling back to local file");
            // Fall back to the bundled json if the stored one can't be parsed
            try {
                AssetManager assetManager = context.getAssets();
                InputStream sncfResourceInputStream = assetManager.open("sncf_times.json");
                // This overwrites whatever was stored, including a remote copy that failed to
                // parse; any failure here is ignored so the parse below still runs.
                inputStreamToPreferences(context, sncfResourceInputStream);
            } catch(Exception e){
            }

            try {
                // apply() updates the in-memory preferences at once, so the string written just
                // above is already visible here.
                String json = sharedPreferences.getString(SHARED_PREF_KEY, "");
                sncfTimeModelList = new Gson().fromJson(json, new TypeToken<List<SNCFTimeModel>>(){}.getType());
            } catch (Exception e) {
                // A throw here means the stored text, now the asset copy, is not valid JSON for
                // the list.
                throw new RuntimeException("SNCF file does not exist");
            }
            if (sncfTimeModelList == null) {
                // Reached when the asset could not be copied and nothing was stored, leaving an
                // empty string that parses to null.
                throw new RuntimeException("SNCF file is empty");
            }
        }
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Returns an instance of the SNCFTimeHelper
     * @param context Context
     */
    public synchronized static SNCFTimeHelper getInstance(Context context) {
        // The synchronized method ensures that concurrent first calls build only one instance.
        if (sncfTimeHelper == null) {
            sncfTimeHelper = new SNCFTimeHelper(context);
        }

        return sncfTimeHelper;
    }



    /**
     * Initialise this class
     * @param context Context
     */
    public synchronized static void initialise(Context context) {
        // On first run this seeds preferences from the bundled asset, then overwrites them with
        // the remote copy. On an IOException the asset is copied only if nothing is stored yet, so
        // an earlier remote copy is kept. This does network I/O on the calling thread and shares
        // the class lock with getInstance.
        try {
            if (!getSharedPreferences(context).contains(SHARED_PREF_KEY)) {
                AssetManager assetManager = context.getAssets();
                InputStream inputStream = assetManager.open("sncf_times.json");
                inputStreamToPreferences(context, inputStream);
            }

            URL url = new URL(SNCF_REMOTE_LOCATION);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = urlConnection.getInputStream();

            inputStreamToPreferences(context, in);

        } catch (IOException e) {
            e.printStackTrace();
            if (!getSharedPreferences(context).contains(SHARED_PREF_KEY)) {
                try {
                    AssetManager assetManager = context.getAssets();
                    InputStream inputStream = assetManager.open("sncf_times.json");
                    inputStreamToPreferences(context, inputStream);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Non-null once the constructor returns normally.
     */
    private List<SNCFTimeModel> sncfTimeModelList;

    /**
     * Returns a map of ids to the track origins and associated times
     * @return A map of ids to the track origins, and their associated time objects
     */
    public Map<String, TrackTraveTime> getTrackIdToTrackTravelTime(DataController dataController) {
        // Each key is destination then origin, for example arrival "A" and departure "B" give
        // "A_B"; a repeated pair overwrites the earlier entry.
        Map<String, TrackTraveTime> idToTrackTravelTime = new HashMap<>();
        for (SNCFTimeModel sncfTimeModel : sncfTimeModelList) {
            String destination = DataController.correctStationId(sncfTimeModel.arriveId);
            String origin = DataController.correctStationId(sncfTimeModel.departId);

            // Arrival is passed before departure. A single pair without a matching track throws
            // and discards the whole map. The time string is parsed twice into both float
            // arguments, so "120" gives 120.0 for each, and a non-numeric value throws
            // NumberFormatException.
            Track track = dataController.getTrackFromStopId(DataController.correctStationId(sncfTimeModel.arriveId), DataController.correctStationId(sncfTimeModel.departId));
            if (track == null) {
               throw new RuntimeException("No track found");
            }
            idToTrackTravelTime.put(destination + "_" + origin,
                    new TrackTraveTime(
                            track,
                            Float.parseFloat(sncfTimeModel.theoreticalTime),
                            Float.parseFloat(sncfTimeModel.theoreticalTime))
                    );
        }

        return idToTrackTravelTime;
    }

    /**
     * Joins the lines without separators, which drops the line breaks but leaves JSON valid.
     * try-with-resources closes the reader and the stream under it. The result replaces the stored
     * string.
     */
    private static void inputStreamToPreferences(Context context, InputStream inputStream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

        String line;
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        }

        getSharedPreferences(context).edit().putString(SHARED_PREF_KEY, stringBuilder.toString()).apply();
    }

    /**
     * Gson fills these fields from the JSON keys; the time stays a string until it is parsed when
     * the map is built.
     */
    public static class SNCFTimeModel {
        @SerializedName("arretIdArrivee")
        String arriveId;

        @SerializedName("arretIdDepart")
        String departId;

        @SerializedName("tempsTheorique")
        String theoreticalTime;
    }
}
