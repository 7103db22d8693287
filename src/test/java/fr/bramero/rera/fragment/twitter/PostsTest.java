package fr.bramero.rera.fragment.twitter;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.fenbenor.utils.twitter.TWNews;

import org.junit.Test;

import fr.bramero.rera.R;
import fr.bramero.rera.fragment.PageTest;

import static org.junit.Assert.assertEquals;

public class PostsTest extends PageTest {

    @Test
    public void postBannerOpensPostsPage() throws Exception {
        start();
        View banner = page("trafic").getView().findViewById(R.id.twitter_alerts);
        waitFor(() -> TwitterCache.getTweets(main) != null);
        // The newest post shows while it belongs to today's service (the app's own Paris clock).
        TWNews newest = TwitterCache.getTweets(main).get(0);
        boolean shown = newest.isTodaysService(main) && newest.shouldShowBanner(main);
        assertEquals(shown, banner.isShown());
        if (shown)
            assertEquals(newest.message, text(banner, R.id.tweet_content));
        banner.performClick();
        ListView list = page("twitter").getView().findViewById(R.id.listView_news);
        waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 3);
    }
}
