/*
 * Builds Volley JSON and string GET requests for paths under the base URL, tags them and adds them
 * to a static queue. The queue and the image loader are created by the first instance; later
 * instances only read the base URL again. A caller keeps its tag to cancel all of its pending
 * requests with cancelRequestByTag. getTwitterNews converts the array of posts into a sorted list
 * of TWNews before calling its listener.
 */
package fr.bramero.rera.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenbenor.utils.twitter.TWNews;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the line's data server, whose base URL is the resource alim_base_url. Each call queues
 * its request, tagged with the given id, on one shared queue and returns it; replies reach the
 * listeners on the main thread.
 */
public class AlimRER {

	/**
	 * Shared by all instances and created once under the class lock; getImageLoader and
	 * cancelRequestByTag rely on a constructor having run first.
	 */
	private static RequestQueue sQueue;
	private static ImageLoader sImageLoader;

	private final String mBaseUrl;

	public AlimRER() {
		Context context = RERApplication.getAppContext();
		// Locked on the class so that two instances built at the same moment cannot create two
		// queues.
		synchronized (AlimRER.class) {
			if (sQueue == null) {
				sQueue = Volley.newRequestQueue(context);
				sImageLoader = new ImageLoader(sQueue, new ImageLoader.ImageCache() {
					// sizeOf is not overridden, so the LruCache counts entries: it holds at most
					// 20 bitmaps and evicts the least recently used one first.
					private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

					@Override
					public Bitmap getBitmap(String url) {
						return mCache.get(url);
					}

					@Override
					public void putBitmap(String url, Bitmap bitmap) {
						mCache.put(url, bitmap);
					}
				});
			}
		}
		// The paths below are appended to this string directly, so getTrainsAndTravelTime requests
		// the base URL followed by "trains".
		mBaseUrl = context.getString(R.string.alim_base_url);
	}

	public ImageLoader getImageLoader() {
		return sImageLoader;
	}

	public void cancelRequestByTag(String tag) {
		sQueue.cancelAll(tag);
	}

	/**
	 * The tag is set before the request is added, so cancelAll(tag) can find it; the same request
	 * is returned so the caller can keep it.
	 */
	private <T extends Request<?>> T queue(String tag, T request) {
		request.setTag(tag);
		sQueue.add((Request<?>) request);
		return request;
	}

	private JsonObjectRequest getObject(String tag, String path, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		return queue(tag, new JsonObjectRequest(mBaseUrl + path, l, e));
	}

	private JsonArrayRequest getArray(String tag, String path, Response.Listener<JSONArray> l, Response.ErrorListener e) {
		return queue(tag, new JsonArrayRequest(mBaseUrl + path, l, e));
	}

	public JsonObjectRequest getTrainsAndTravelTime(String requestID, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		return getObject(requestID, "trains", l, e);
	}

	public Request<?> getTrainsAndTravelTimeAndArret(String requestID, String stopIdentifier, String dirIdentifier, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		// Uri.encode escapes the identifiers, so a stop "A B" is sent as A%20B and cannot break
		// the query.
		return getObject(requestID, "trains?stop=" + Uri.encode(stopIdentifier) + "&dir=" + Uri.encode(dirIdentifier), l, e);
	}

	public JsonObjectRequest getPassagesAtStop(String requestID, String stopIdentifier, String dirIdentifier, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		return getObject(requestID, "stops/" + Uri.encode(stopIdentifier) + "/" + Uri.encode(dirIdentifier) + "/passages", l, e);
	}

	public JsonArrayRequest getPassageOfTrains(String requestID, List<String> trainIds, Response.Listener<JSONArray> l, Response.ErrorListener e) {
		// The ids are joined with commas and the whole string is encoded, commas included: [X1,
		// X2] becomes ids=X1%2CX2.
		return getArray(requestID, "trains/passages?ids=" + Uri.encode(StringUtils.join(trainIds, ',')), l, e);
	}

	public JsonArrayRequest getPassageOfTrain(String requestID, String trainIdentifier, Response.Listener<JSONArray> l, Response.ErrorListener e) {
		return getArray(requestID, "trains/" + Uri.encode(trainIdentifier) + "/passages", l, e);
	}

	public Request<?> getMessages(String requestID, Response.Listener<JSONArray> l, Response.ErrorListener e) {
		return getArray(requestID, "messages", l, e);
	}

	public Request<JSONObject> getStopInLimitedMode(String requestID, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		return getObject(requestID, "perturbation", l, e);
	}

	public Request<?> getInformation(String requestID, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		return getObject(requestID, "information", l, e);
	}

	public Request<?> getWeather(String requestID, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		return getObject(requestID, "weather", l, e);
	}

	public Request<?> getSlowRules(String requestID, String url, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		// The URL is used as given, not placed under the base URL.
		return queue(requestID, new JsonObjectRequest(url, l, e));
	}

	public Request<?> getSettings(Response.Listener<String> l, Response.ErrorListener e) {
		// Queued without a tag, so these requests are outside cancelRequestByTag's reach.
		return queue(null, new StringRequest(mBaseUrl + "settings.json", l, e));
	}

	public Request<?> getRVBStations(Response.Listener<String> l, Response.ErrorListener e) {
		return queue(null, new StringRequest(mBaseUrl + "rvb.json", l, e));
	}

	/**
	 * The posts, each read by TWNews.getFromJsonObject, newest first.
	 */
	public Request<?> getTwitterNews(String tag, final Response.Listener<List<TWNews>> l, Response.ErrorListener e) {
		return getArray(tag, "posts", new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray array) {
				List<TWNews> news = new ArrayList<TWNews>();
				for (int i = 0; i < array.length(); i++) {
					// optJSONObject returns null for entries that are not objects, and those
					// entries are skipped.
					JSONObject post = array.optJSONObject(i);
					if (post != null) {
						news.add(TWNews.getFromJsonObject(post));
					}
				}
				Collections.sort(news, new Comparator<TWNews>() {
					@Override
					public int compare(TWNews lhs, TWNews rhs) {
						// Posts without a time go last: a null lhs against a set rhs gives 1, the
						// reverse gives -1, and two nulls give 0.
						if (lhs.time == null || rhs.time == null) {
							return lhs.time == null ? (rhs.time == null ? 0 : 1) : -1;
						}
						// The arguments are swapped to sort in descending order, so the latest
						// time comes first.
						return rhs.time.compareTo(lhs.time);
					}
				});
				l.onResponse(news);
			}
		}, e);
	}
}
