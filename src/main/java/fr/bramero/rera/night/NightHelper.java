/*
 * Decides whether the app is inside its nightly 02:00–04:45 window and whether a downloaded list
 * of date ranges overrides it. getInstance builds one shared instance, then loads the range list
 * either from the cached file in the app's files folder or from the network, and reports the
 * outcome through a Listener. The query methods read the loaded NightGson and return a neutral
 * value (false or null) until a load has succeeded. A successful download also rewrites the cache,
 * so later calls without force can read it offline.
 */
package fr.bramero.rera.night;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

public class NightHelper {

    /**
     * Single shared instance, created on the first getInstance call and kept for the process
     * together with the files folder of the first Context passed.
     */
    private static NightHelper nightHelper;

    private final String fileName = "night_mode_exceptions.json";

    private final File folder;
    private final File file;

    public interface Listener {
        void onSuccess(NightHelper helper);
        void onFailure(NightHelper helper);
    }

    /**
     * Parsed range list; it stays null until a local or web load succeeds, and once set,
     * getInstance skips loading and reports success at once.
     */
    private NightGson nightGson;

    private NightHelper(Context context) {
        folder = context.getFilesDir();
        file = new File(folder, fileName);
    }

    /**
     * Only the decision is synchronized; the web load finishes later. The listener therefore runs
     * synchronously for already-loaded data or the local file, or later on the main thread after a
     * download. force skips the cache file and goes to the network first.
     */
    public synchronized static void getInstance(Context context, Listener listener, boolean force) {
        if(nightHelper == null) {
            nightHelper = new NightHelper(context);
        }

        if(nightHelper.nightGson == null) {
            if (!force && nightHelper.file.exists()) {
                nightHelper.initFromLocal(listener);
            } else {
                nightHelper.initFromWeb(listener);
            }
        } else {
            listener.onSuccess(nightHelper);
        }
    }

    private void initFromWeb(Listener listener) {

        // Network and file work run in doInBackground, and the listener is only called from
        // onPostExecute on the UI thread.
        new AsyncTask<Void, Void, Boolean> () {

            @Override
            protected Boolean doInBackground(Void... params) {

                URL url;
                HttpURLConnection urlConnection = null;
                String content = null;

                try {
                    url = new URL("http://night.example/night_mode.json");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // Connecting and reading are each capped at 1.5 s, which keeps a failed lookup
                    // short before falling back to the cache.
                    urlConnection.setConnectTimeout(1500);
                    urlConnection.setReadTimeout(1500);

                    StringBuilder sb = new StringBuilder();
                    String line;
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 8);
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    urlConnection.getInputStream().close();
                    content = sb.toString();

                    // A failed cache write is only logged, and parsing still goes ahead from the
                    // downloaded text held in memory.
                    BufferedWriter writer = null;
                    try {
                        writer = new BufferedWriter(new FileWriter(file));
                        writer.write(content);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (writer != null) writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    Gson gson = new Gson();
                    nightGson = gson.fromJson(content, NightGson.class);

                    // Succeeds only if reading and parsing threw nothing and the body held data.
                    return nightGson != null;

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                // Download failed: fall back to the cached copy, if any
                return (file.exists() && initFromLocal(null));
            }

            @Override
            protected void onPostExecute(Boolean hasSucceded) {
                super.onPostExecute(hasSucceded);

                // false covers a failed download with no usable cache, and also a download that
                // parsed to null, which does not try the cache.
                if (!hasSucceded) {
                    listener.onFailure(NightHelper.this);
                } else {
                    listener.onSuccess(NightHelper.this);
                }
            }

        }.execute();
    }

    /**
     * With a null listener it only returns the result, which lets the download fallback reuse it
     * without a second callback. Only read and JSON syntax errors are caught here; an empty file
     * fails too.
     */
    private boolean initFromLocal(Listener listener) {
        // Called from the background task with a null listener, this read also runs off the main
        // thread.
        try (FileReader reader = new FileReader(new File(folder, fileName))) {
            nightGson = new Gson().fromJson(reader, NightGson.class);
            if (nightGson != null) {
                if(listener != null) {
                    listener.onSuccess(this);
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (listener != null) {
            listener.onFailure(this);
        }
        return false;
    }

    /**
     * True when the current Unix time in seconds falls inside any range, with both bounds
     * inclusive, so startDate and endDate are expected in seconds. Example: a range 1000–2000
     * matches at times 1000 and 2000 alike.
     */
    public boolean shouldShowNightmodeBanner() {
        if (nightGson == null) {
            return false;
        }

        Long time = System.currentTimeMillis() / 1000;

        boolean betweenDate = false;
        for(int i = 0; i < nightGson.getNightMode().size(); i++) {
            if (time >= nightGson.getNightMode().get(i).getStartDate() && time <= nightGson.getNightMode().get(i).getEndDate()) {
                betweenDate = true;
                break;
            }
        }
        return betweenDate;
    }


    /**
     * Night mode holds only inside the standard window and when no range covers now. A matching
     * range turns it off, so the ranges act as exceptions.
     */
    public boolean isNightModeIncludingOverrides() {

        if (nightGson == null) {
            return false;
        }

        Long time = System.currentTimeMillis() / 1000;

        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.HOUR_OF_DAY, 2);
        startCal.set(Calendar.MINUTE, 0);
        Calendar endCal = Calendar.getInstance();
        endCal.set(Calendar.HOUR_OF_DAY, 4);
        endCal.set(Calendar.MINUTE, 45);

        if (isStandardNightMode()) {
            for (int i = 0; i < nightGson.getNightMode().size(); i++) {
                if ((time >= nightGson.getNightMode().get(i).getStartDate() && time <= nightGson.getNightMode().get(i).getEndDate())) {
                    return false;
                }
            }
            return true;

        } else {
            return false;
        }
    }

    /**
     * Static, so it works without loaded data. Each Calendar starts at the current instant and
     * only its hour and minute are replaced, which keeps today's date and the current seconds;
     * both ends are exclusive. Example: at 03:10 it returns true, at 01:59 or 05:00 false.
     */
    public static boolean isStandardNightMode() {
        Date currentDate = new Date();
        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.HOUR_OF_DAY, 2);
        startCal.set(Calendar.MINUTE, 0);
        Calendar endCal = Calendar.getInstance();
        endCal.set(Calendar.HOUR_OF_DAY, 4);
        endCal.set(Calendar.MINUTE, 45);

        return  currentDate.after(startCal.getTime()) && currentDate.before(endCal.getTime());
    }


    /**
     * Returns the message of the first range that covers now and has one, skipping matching ranges
     * whose message is null; returns null if none qualifies.
     */
    public String getNightModeString() {
        if (nightGson == null) {
            return null;
        }
        Long time = System.currentTimeMillis() / 1000;

        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.HOUR_OF_DAY, 2);
        startCal.set(Calendar.MINUTE, 0);
        Calendar endCal = Calendar.getInstance();
        endCal.set(Calendar.HOUR_OF_DAY, 4);
        endCal.set(Calendar.MINUTE, 45);

        for (int i = 0; i < nightGson.getNightMode().size(); i++) {
            if (time >= nightGson.getNightMode().get(i).getStartDate() && time <= nightGson.getNightMode().get(i).getEndDate()) {
                String message = nightGson.getNightMode().get(i).getMessage();
                if(message != null) {
                    return message;
                }
            }
        }
        return null;
    }

}
