/*
 * Base fragment that can wrap a subclass layout in a shared frame holding a tweet banner. A
 * subclass opts in by overriding shouldShowTweet. inflateBaseLayout then builds the frame and
 * keeps the banner in twitterUpdate, and both that call and onResume fetch tweets through
 * TwitterHelper. The callback picks the newest tweet valid for today's service and shows or hides
 * the banner. Tapping the banner records a tracking event and opens the tweet stream page.
 */
package fr.bramero.rera.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbenor.utils.twitter.TWNews;

import fr.bramero.rera.R;
import fr.bramero.rera.base.RERBaseCustomSlidingActivity;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.twitter.TwitterHelper;
import fr.bramero.rera.twitter.TwitterProcessing;

import java.util.List;

public class RERBaseFragment extends Fragment {

    /**
     * Set only on the tweet path of inflateBaseLayout. displayTweetContents dereferences it, so
     * tweets must not be fetched before that call.
     */
    ViewGroup twitterUpdate;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again on every resume, so tweets that arrived while the fragment was paused
        // reach the banner.
        if (shouldShowTweet()) {
            getTweets();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    View.OnClickListener tweetClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            TwitterHelper.informationTweetClicked(true);

            // The tracking id is checked first. Only when it matches none of the three values does
            // the last fragment class decide, and if that is not favourites, no event is sent.
            if (TwitterHelper.getTwitterTrackEventId().equals("trafic_general")) {
                TrackerHelper.trackEvent(getActivity(), "trafic_general_clic_tweet");
            } else if (TwitterHelper.getTwitterTrackEventId().equals("derniere_recherche")) {
                TrackerHelper.trackEvent(getActivity(), "derniere_recherche_clic_tweet");
            } else if (TwitterHelper.getTwitterTrackEventId().equals("trajet")) {
                TrackerHelper.trackEvent(getActivity(), "trajet_clic_tweet");
            } else if (TwitterHelper.getLastFragClass().equals(RERBaseCustomSlidingActivity.FRAGMENT_CLASS_FAVORIS)) {
                TrackerHelper.trackEvent(getActivity(), "favoris_clic_tweet");
            }
            if (getActivity() instanceof RERMainAcitivity)
                ((RERMainAcitivity) getActivity()).openPage(Constants.PAGE_ID.TwitterStream);

        }
    };

    public View inflateBaseLayout(LayoutInflater inflater, ViewGroup container, int layout) {

        if (shouldShowTweet()) {
            View baseView = inflater.inflate(R.layout.base_fragment, container, false);
            ViewGroup contentLayout = baseView.findViewById(R.id.main_content_layout);
            twitterUpdate = baseView.findViewById(R.id.twitter_alerts);
            twitterUpdate.setOnClickListener(tweetClick);
            // The subclass layout is attached to the inner content area. The outer frame is
            // returned unattached, for the framework to add to container.
            inflater.inflate(layout, contentLayout, true);
            displayLatestTweet();
            return baseView;
        } else {
            return inflater.inflate(layout, container, false);
        }
    }

    public void displayLatestTweet() {
        if (shouldShowTweet()) {
            getTweets();
        }
    }

    public void getTweets() {
        TwitterHelper.getLatestTweets(getActivity(), new TwitterProcessing() {
            @Override
            public void onProcessingComplete(List<TWNews> result) {
                displayTweetContents(result);
            }

            @Override
            public void onProcessingError(List<TWNews> result) {
                // On error, any tweets still in the result are shown. A null or empty result
                // leaves the banner as it was.
                if (result != null && !result.isEmpty()) {
                    displayTweetContents(result);
                }
            }
        });
    }

    private void displayTweetContents(List<TWNews> result) {

        final TextView twContent = twitterUpdate.findViewById(R.id.tweet_content);

        TWNews goodNews = null;

        // Keeps the latest tweet among those valid today. On equal times the first one seen wins,
        // because after is strict.
        for (TWNews tweet : result) {
            if (tweet.isTodaysService(getActivity())) {
                // The tweet is valid for today's timetable
                // Now we sort it out to only show the most recent
                if (goodNews == null || tweet.time.after(goodNews.time)) {
                    goodNews = tweet;
                }
            }
        }

        // Hidden when no tweet qualified, when the list was empty, or when the fragment has no
        // activity.
        if (getActivity() != null && goodNews != null && goodNews.shouldShowBanner(getActivity())) {
            twitterUpdate.setVisibility(View.VISIBLE);
            twContent.setText(goodNews.message);
            twContent.setOnClickListener(tweetClick);
        } else {
            twitterUpdate.setVisibility(View.GONE);
        }
        if (getActivity() != null) {
            // Sent whether or not the banner is shown, provided the fragment still has an
            // activity.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("NEW_TWEETS"));
        }
    }

    /**
     * Whether this fragment shows the tweet banner above its content
     *
     * @return false by default
     */
    public boolean shouldShowTweet() {
        return false;
    }

    /**
     * Override on backpressed so we have a specific behaviour on each fragment
     *
     * @return false by default
     */
    public boolean onBackPressed() {
        return false;
    }
}
