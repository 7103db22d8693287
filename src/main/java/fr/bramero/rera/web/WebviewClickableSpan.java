/*
 * Clickable text span that, when tapped, logs a tweet-link tracking event and opens its stored URL
 * in the app's web view activity.
 */
package fr.bramero.rera.web;

import android.app.Activity;
import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import fr.bramero.rera.helper.TrackerHelper;

public class WebviewClickableSpan extends ClickableSpan {

	private Context mContext;
	private String mUrl;

	public WebviewClickableSpan(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	@Override
	public void onClick(View v) {
		// The cast requires the span to be built with an Activity context.
		TrackerHelper.trackEvent((Activity)mContext, "twitter_clic_lien_tweet");
		mContext.startActivity(RERWebViewActivity.getInent(mContext, mUrl));
	}
}
