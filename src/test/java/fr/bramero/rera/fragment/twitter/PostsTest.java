/*
 * Robolectric tests of the posts feature: the traffic page's post banner, the posts list it leads
 * to, the in-app web view that a link in a post opens, and the cutting of t.co links from a post's
 * text. The first two tests start the main activity through PageTest's start(). They then poll
 * with waitFor until the posts have loaded, because the loading runs asynchronously and the
 * assertions need the finished list.
 */
package fr.bramero.rera.fragment.twitter;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbenor.utils.twitter.TWNews;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import fr.bramero.rera.R;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.fragment.PageTest;
import fr.bramero.rera.twitter.TwitterHelper;
import fr.bramero.rera.web.RERWebViewActivity;
import fr.bramero.rera.web.WebviewClickableSpan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PostsTest extends PageTest {

    @Test
    public void postBannerOpensPostsPage() throws Exception {
        start();
        View banner = page("trafic").getView().findViewById(R.id.twitter_alerts);
        // Polls until TwitterCache holds a list, because get(0) below would fail on null while the
        // load is still running.
        waitFor(() -> TwitterCache.getTweets(main) != null);
        // The newest post shows while it belongs to today's service (the app's own Paris clock).
        TWNews newest = TwitterCache.getTweets(main).get(0);
        // The expected visibility is computed from the post itself rather than fixed, so the
        // assertion holds whether or not the newest post still falls in today's service when the
        // test runs.
        boolean shown = newest.isTodaysService(main) && newest.shouldShowBanner(main);
        assertEquals(shown, banner.isShown());
        if (shown)
            assertEquals(newest.message, text(banner, R.id.tweet_content));
        // The click must switch to the "twitter" page, and waitFor then passes only once that
        // page's list holds three rows.
        banner.performClick();
        ListView list = page("twitter").getView().findViewById(R.id.listView_news);
        // The ListView wraps its adapter in a HeaderViewListAdapter, so the count is read from the
        // wrapped adapter and leaves the header row out.
        waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 3);
    }

    @Test
    public void postLinkOpensInWebView() throws Exception {
        start();
        main.openPage(Constants.PAGE_ID.TwitterStream);
        ListView list = page("twitter").getView().findViewById(R.id.listView_news);
        waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 3);
        // Builds row 0 straight from the wrapped adapter, with no recycled view, to read the
        // message as the list would show it.
        View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
        Spanned message = (Spanned) ((TextView) row.findViewById(R.id.textView_message)).getText();
        // Clicks the first WebviewClickableSpan in the message, and the test expects this to start
        // RERWebViewActivity.
        message.getSpans(0, message.length(), WebviewClickableSpan.class)[0].onClick(row);
        Intent link = shadowOf(main).getNextStartedActivity();
        // Replays the started intent into a fresh RERWebViewActivity so that the URL it loads can
        // be read from the WebView's shadow.
        WebView web = Robolectric.buildActivity(RERWebViewActivity.class, link).setup().get().findViewById(R.id.webview);
        assertEquals("https://transit-blog.example/trafic", shadowOf(web).getLastLoadedUrl());
    }

    /** A post's t.co links are all cut from its text, as the posts list shows it. */
    @Test
    public void everyHiddenLinkIsCutFromPost() {
        SpannableString post = new SpannableString("Travaux https://t.co/a1 et https://t.co/b2 ce soir");
        // Linkify marks both t.co URLs as web links. The expected text shows that only the links
        // are removed and the spaces around them stay, hence the double spaces.
        Linkify.addLinks(post, Linkify.WEB_URLS);
        assertEquals("Travaux  et  ce soir", TwitterHelper.getTweetWithoutLink(RuntimeEnvironment.getApplication(), post).toString());
    }
}
