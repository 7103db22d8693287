/*
 * Shows a blog in a WebView. Links under BASE_URL stay in the view, and any other link goes to an
 * external app through an ACTION_VIEW intent. A load error swaps the web view for an empty view. A
 * back press returns to the MyRER page and updates the menu selection.
 */
package fr.bramero.rera.fragment.blog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.bramero.rera.R;
import fr.bramero.rera.base.Globals;
import fr.bramero.rera.base.RERBaseActivity;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;

public class RERBlogFragment extends RERBaseFragment {

    private static final String BASE_URL = "https://transit-blog.example/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        // This fragment builds its own layout instead of calling inflateBaseLayout, and keeps the
        // false shouldShowTweet default, so no tweet banner is used.
        super.onCreateView(inflater, container, savedInstanceState);

        View mainView = inflater.inflate(R.layout.blog_fragment, container, false);
        final WebView mainWebView = mainView.findViewById(R.id.blog_view);
        final View emptyView = mainView.findViewById(R.id.empty_view);

        mainWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Plain prefix test on the full URL: any link not starting with BASE_URL, even one
                // using http instead of https, counts as external.
                if (!url.startsWith(BASE_URL)) {
                    // Open external links outside the app
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this link's scheme: it is not followed.
                        e.printStackTrace();
                    }
                    // Returning true stops the WebView from loading the link, even when no app
                    // could open it. Returning false lets in-blog links load in place.
                    return true;
                }

                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        });

        // Both views are reset before loading so the web content shows first; onReceivedError
        // flips them if the load fails.
        mainWebView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        mainWebView.loadUrl(BASE_URL + "?utm_source=MonRERA&utm_medium=App&utm_campaign=BlogInApp");
        mainWebView.getSettings().setJavaScriptEnabled(true);
        return mainView;
    }

    private void close() {
        ((RERMainAcitivity) getActivity()).openPage(Constants.PAGE_ID.MyRER);
        // The cast above assumes the host is RERMainAcitivity, and Globals.menu must already be
        // set when close runs.
        Globals.menu.setSelectedPageId(Constants.PAGE_ID.MyRER);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((RERBaseActivity) getActivity()).getActionBar().setDisplayHomeAsUpEnabled(true);
        ((RERBaseActivity) getActivity()).getActionBar().setDisplayShowCustomEnabled(false);
    }

    @Override
    public boolean onBackPressed() {
        close();
        // Returning true reports the back press as handled after navigating to MyRER.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackerHelper.trackPage(getActivity(), "blogRER_A");
    }
}
