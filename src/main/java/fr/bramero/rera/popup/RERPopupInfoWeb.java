/*
 * Loads the bundle's "url" into a web view inside a transparent-themed popup. A spinning loader
 * shows until the page finishes or fails, and the inner WebViewClient turns it off. The OK button
 * closes the popup and then notifies dismissListener with BUTTON_NEGATIVE.
 */
package fr.bramero.rera.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.fenbenor.utils.MSTVString;
import com.fenbenor.utils.log.Log;

import fr.bramero.rera.R;

public class RERPopupInfoWeb extends RERBasePopup {

	private Button mButtonOk;
	private WebView mWebView;
	private ViewGroup mLoaderLayout;
	private ImageView mLoaderView;

	public RERPopupInfoWeb(Context context,Bundle bundle) {

		super(context,R.style.RER_Styled_DialogTheme_Transparent);

		this.setContentView(R.layout.popup_infoweb);

		mButtonOk = findViewById(R.id.button_ok);
		mWebView = this.findViewById(R.id.webView);
		mLoaderLayout = this.findViewById(R.id.layout_loader);
		mLoaderView = this.findViewById(R.id.img_loader);
		
		View.OnClickListener buttonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == mButtonOk) {
					dismiss();
					if(dismissListener != null){
						dismissListener.onClick(RERPopupInfoWeb.this, DialogInterface.BUTTON_NEGATIVE);
					}
				}
			}
		};

		mButtonOk.setOnClickListener(buttonListener);
		
		// A null bundle throws here. With a null or empty url nothing loads, the loader never
		// shows and the web view stays blank.
		String url = bundle.getString("url");
		
		if (!MSTVString.isEmptyOrNull(url)){
			WebSettings webSettings = mWebView.getSettings();
			
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setGeolocationEnabled(true);
			webSettings.setDomStorageEnabled(true);
			 
			// The client is set before loadUrl so that the first page's callbacks reach it and
			// hide the loader.
			mWebView.setWebViewClient(new LVWebViewClient());
		
			mWebView.loadUrl(url);
			
			// Showing the loader after loadUrl is enough, because the page callbacks arrive later
			// on the main thread.
			showLoader(true);
			
		}
	}
	
	/**
	 * true makes the loader layout visible and attaches the loader animation. false hides the
	 * layout and clears the animation.
	 */
	private void showLoader(boolean show){
		mLoaderLayout.setVisibility(show?View.VISIBLE:View.GONE);
		
		if(show) {
			Animation animIn = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loader);
			mLoaderView.setAnimation(animIn);
		}		else {
			mLoaderView.clearAnimation();
		}
	}

	
	private class LVWebViewClient extends WebViewClient {
		
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	Log.v("onPageStarted url:"+url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	Log.v("onPageFinished url:"+url);
        	showLoader(false);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// An error hides the loader as well, so a failed load does not leave it spinning.
        	Log.v("onReceivedError: " + description);
        	showLoader(false);
        }
    }
}
