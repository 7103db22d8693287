/*
 * Exposes tracking calls to JavaScript in a web view: event and page names, with a JSON string of
 * parameters, are forwarded to PrimoHelper along with the stored context.
 */
package fr.bramero.rera.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

import fr.bramero.rera.helper.PrimoHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web view to native javascript bridge interface
 * 
 */
public class WebAppInterface {
	
    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        mContext = c;
    }
    	
	@JavascriptInterface
	public void trackEvent (final String eventName, final String params) {
		JSONObject jsonParams = null;
		// If params fails to parse as JSON, jsonParams stays null and the event is still tracked.
		try {
			jsonParams = new JSONObject(params);
		} catch (JSONException e) {
		}
		PrimoHelper.trackEvent(mContext, eventName, jsonParams);
	}
	
	@JavascriptInterface
	public void trackPage (final String pageName, final String params) {
		JSONObject jsonParams = null;
		try {
			jsonParams = new JSONObject(params);
		} catch (JSONException e) {
		}
		PrimoHelper.trackPage(mContext, pageName, jsonParams);
	}
	
	@JavascriptInterface
	public boolean hasActiveTracker () {
		// Returns true unconditionally.
		return true;
	}
}
