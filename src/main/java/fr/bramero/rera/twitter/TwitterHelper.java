package fr.bramero.rera.twitter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenbenor.utils.twitter.TWNews;

import fr.bramero.rera.data.AlimRER;
import fr.bramero.rera.fragment.twitter.TwitterCache;
import fr.bramero.rera.web.WebviewClickableSpan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TwitterHelper {

    /**
     * Static state, shared across all screens for the life of the process.
     */
    private static boolean tweetClick;
    private static String lastFragTag = "NO_TAG";
    private static String lastFragClass = "NO_CLASS";
    private static String twitterEventTrackingId = "NO_EVENT";


    public static boolean informationTweetClicked() {
		return tweetClick;
	}

	/**
	 * Sets whether an information tweet was clicked
	 * @param click
	 */
	public static void informationTweetClicked(boolean click) {
		TwitterHelper.tweetClick = click;
	}

	public static String getLastFragTag() {
		return TwitterHelper.lastFragTag;
	}

	public static void setLastFragTag(String fragTag) {
		TwitterHelper.lastFragTag = fragTag;
	}

	public static String getLastFragClass() {
		return TwitterHelper.lastFragClass;
	}

	public static void setLastFragClass(String fragClass) {
		TwitterHelper.lastFragClass = fragClass;
	}

	public static void setTwitterTrackEventId(String eventId){
		TwitterHelper.twitterEventTrackingId = eventId;
	}

	public static String getTwitterTrackEventId(){ return TwitterHelper.twitterEventTrackingId;}

    public static void getLatestTweets(final Context context, final TwitterProcessing processing) {
		AlimRER rer = new AlimRER();

		final List<TWNews> loadNews = new ArrayList<TWNews>();

		// On success the tweets are cached and then delivered. On error the cached tweets go to
		// onProcessingError, but only when context and cache are both non-null. Otherwise neither
		// callback runs.
		rer.getTwitterNews("alimrer.getTwitter",new Response.Listener<List<TWNews>>() {
			@Override
			public void onResponse(List<TWNews> response) {
				loadNews.addAll(response);

				// cache the received tweets
				TwitterCache.saveTweets(context, response);

				processing.onProcessingComplete(loadNews);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// fall back to the cached tweets, if any
				if(context == null){
					return;
				}
				List<TWNews> twNewsList = TwitterCache.getTweets(context);
				if(twNewsList != null) {
					loadNews.addAll(twNewsList);

					processing.onProcessingError(loadNews);
				}
			}
		});
	}

	/**
	 * Helper to avoid url in tweet displayed by enabling fake link :
	 * Hide t.co and twitter.com useless links
	 * @param context
	 * @param tweet
	 * @return spannable with link clickable
	 */
	public static SpannableStringBuilder getTweetWithoutLink(final Context context, CharSequence tweet){
		// Returns null when tweet is not Spannable. The original URL spans are cleared and
		// replaced by clickable spans, except for t.co and twitter.com links.
		SpannableStringBuilder strBuilder;
		if (tweet instanceof Spannable) {

			// elements blacklist
			Set<String> known = new HashSet<>();
			known.add("t.co");
			known.add("twitter.com");

			Spannable spannable = (Spannable) tweet;
			URLSpan[] urls = spannable.getSpans(0, spannable.length(), URLSpan.class);
			strBuilder = new SpannableStringBuilder(tweet);
			strBuilder.clearSpans();
			List<int[]> removeSpanTweets = new ArrayList<>();

			for (URLSpan span : urls) {

				// Hide t.co and twitter.com links
				if(known.contains(getUrlDomainName(span.getURL()))){
					// Store position of span already create in the string builder
					removeSpanTweets.add(new int[]{spannable.getSpanStart(span), spannable.getSpanEnd(span)});
					continue;
				}

				WebviewClickableSpan wSpan = new WebviewClickableSpan(context, span.getURL());
				// extend the span over a trailing '/' or "-/"
				int spanStopTag = spannable.getSpanEnd(span);
				// Example: a link followed by "-/" has its span end moved forward by 2.
				if (spanStopTag < tweet.length()) {
					if (tweet.charAt(spanStopTag) == '/') {
						spanStopTag++;
					} else if (tweet.charAt(spanStopTag) == '-') {
						spanStopTag++;
						if (spanStopTag < tweet.length() && tweet.charAt(spanStopTag) == '/') {
							spanStopTag++;
						}
					}
				}
				strBuilder.setSpan(wSpan, spannable.getSpanStart(span),
						spanStopTag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}

			// Remove span already iterated, the last first so that earlier positions stay valid
			for(int r = removeSpanTweets.size() - 1; r >= 0; r--){
				int[] positionToRemove = removeSpanTweets.get(r);
				if(strBuilder.length() >= positionToRemove[1])
					strBuilder.delete(positionToRemove[0], positionToRemove[1]);
				else if(strBuilder.length() >= positionToRemove[0]) {
					// on fait l'hypothèse que le lien de fin t.co est supprimé
					strBuilder.delete(positionToRemove[0], strBuilder.length());
				}
			}

		} else {
			strBuilder = null;
		}
		return strBuilder;
	}

	private static String getUrlDomainName(String url) {
		String domain = new String(url);
		int index = domain.indexOf("://");
		if (index != -1) {
			// keep everything after the "://"
			domain = domain.substring(index + 3);
		}


		index = domain.indexOf('/');
		if (index != -1) {
			// keep everything before the '/'
			domain = domain.substring(0, index);
		}

		// check for and remove a preceding 'www'
		// followed by any sequence of characters (non-greedy)
		// followed by a '.'
		// from the beginning of the string
		domain = domain.replaceFirst("^www.*?\\.", "");


		//Désassemble les parties du nom de domaine suivant les "." (sous-domaine, domaine)
		String[] domainElements = domain.split("[.]");

		//Garde que les 2 derniers
		if (domainElements.length >= 2) {
			domain = domainElements[domainElements.length - 2] +
					"." +
					domainElements[domainElements.length - 1];
		}
		return domain;
	}
}
