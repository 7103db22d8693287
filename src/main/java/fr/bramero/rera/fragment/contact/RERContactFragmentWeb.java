/*
 * Shows a contact form page inside a WebView. onCreateView inflates the layout, keeps its views
 * and calls initWebView. initWebView starts the load, exposes a logging JavaScript bridge, and
 * sets a client that keeps navigation inside the WebView and shows an error message when a load
 * fails. A back press first steps back through the WebView history and only then falls through to
 * the base fragment.
 */
package fr.bramero.rera.fragment.contact;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.bramero.rera.R;
import fr.bramero.rera.base.RERBaseActivity;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.helper.TrackerHelper;

public class RERContactFragmentWeb extends RERBaseFragment
{

   private static final String FAQ_FILE_NAME = "faq.json";

   private ViewGroup mViewGroup;

   private WebView mWebView;

   private TextView errorTextView;

   private TextView noInternet;

   private LinearLayout contact_linear;

   /**
    * Page scripts see this object as ajaxHandler; its two methods only write a warning to the log
    * when a page request starts and ends.
    */
   public class AjaxHandler
   {
      private static final String TAG = "AjaxHandler";

      @JavascriptInterface
      public void ajaxBegin()
      {
         Log.w(TAG, "AJAX Begin");
      }

      @JavascriptInterface
      public void ajaxDone()
      {
         Log.w(TAG, "AJAX Done");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, container, savedInstanceState);
      mViewGroup = (ViewGroup) inflater.inflate(R.layout.contact_web_fragment, container, false);
      errorTextView = mViewGroup.findViewById(R.id.error);
      mWebView = mViewGroup.findViewById(R.id.web);
      noInternet = mViewGroup.findViewById(R.id.no_internet);
      mWebView.setVerticalScrollBarEnabled(true);
      contact_linear = mViewGroup.findViewById(R.id.linear);
      initWebView();
      return mViewGroup;
   }

   private void initWebView()
   {
      final String TEMP_URL = "https://contact-form.example/to/form";
      Log.i("Alex", TEMP_URL);
      mWebView.loadUrl(TEMP_URL);
      mWebView.addJavascriptInterface(new AjaxHandler(), "ajaxHandler");
      mWebView.setWebViewClient(new WebViewClient()
      {
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url)
         {
            // Returning false makes the WebView load every link itself instead of handing it to
            // another app.
            return false;
         }

         @Override
         public void onReceivedError(WebView view, int errorCode, String description,
               String failingUrl)
         {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // INVISIBLE rather than GONE keeps the WebView's space in the layout while the error
            // text takes its place.
            mWebView.setVisibility(View.INVISIBLE);
            errorTextView.setText(R.string.network_issue_contact_us);
            errorTextView.setVisibility(View.VISIBLE);
         }

      });
      // An initial scale of 1 percent, together with the overview mode and wide viewport set
      // below, lets the WebView zoom the page out to fit its width.
      mWebView.setInitialScale(1);
      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.getSettings().setSupportZoom(false);
      mWebView.getSettings().setDomStorageEnabled(true);
      mWebView.getSettings().setAppCacheEnabled(true);
      mWebView.getSettings().setLoadWithOverviewMode(true);
      mWebView.getSettings().setUseWideViewPort(true);
   }

   @Override
   public void onStart()
   {
      super.onStart();
      TrackerHelper.trackPage(getActivity(), "contact");
   }

   @Override
   public boolean onBackPressed()
   {
      // The linear layout is made visible on every back press. The method returns true, meaning
      // the press is consumed, only when the WebView had a page to go back to.
      contact_linear.setVisibility(View.VISIBLE);
      if (mWebView.canGoBack())
      {
         mWebView.goBack();
         return true;
      }
      return super.onBackPressed();
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      // The host must be a RERBaseActivity, or the casts that follow throw ClassCastException;
      // they turn on up navigation and turn off any custom action bar view.
      super.onActivityCreated(savedInstanceState);
      ((RERBaseActivity) getActivity()).getActionBar().setDisplayHomeAsUpEnabled(true);
      ((RERBaseActivity) getActivity()).getActionBar().setDisplayShowCustomEnabled(false);
   }
}
