/*
 * A fragment that shows the most recent tweet from an AlimRER request as a clickable card. The
 * card stays hidden until a non-empty response arrives. The response listener stores the first
 * item in mLastTWNews and signals reloadLastTwitterHandler, which fills the card's views from that
 * field. Tapping the card opens the Twitter stream page in the main activity.
 */
package fr.bramero.rera.fragment.trafic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.fenbenor.utils.twitter.TWNews;

import fr.bramero.rera.R;
import fr.bramero.rera.data.AlimRER;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.helper.RERFormatHelper;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

public class RERTraficPerturbationFragment extends Fragment {

    private AlimRER mAlimRer;
    private ViewGroup mViewGroup;
    public TextView mTWTitle;
    public TextView mTWMessage;
    public TextView mTWTime;
    public NetworkImageView mTWThumb;
    private ViewGroup mTWView;

    private TWNews mLastTWNews;
    /**
     * Created with the fragment, this handler runs its callback on the looper of the constructing
     * thread. It does nothing if no news has been stored yet.
     */
    private Handler reloadLastTwitterHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (mLastTWNews == null) {
                return false;
            }

            mTWView.setVisibility(View.VISIBLE);

            mTWThumb.setImageUrl(mLastTWNews.thumbURL, DataController.getSharedInstance(getActivity()).getImageLoader());
            mTWTitle.setText("@" + mLastTWNews.userName);
            mTWMessage.setText(mLastTWNews.message);

            String time;
            // DateUtils.isSameDay compares calendar days in the default time zone. A tweet from
            // earlier today shows only its hour, while one from yesterday shows its day.
            if (DateUtils.isSameDay(mLastTWNews.time, new Date())) {
                time = RERFormatHelper.getHour(mLastTWNews.time);
            } else {
                time = RERFormatHelper.getDay(mLastTWNews.time);
            }
            mTWTime.setText(time);

            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mViewGroup = (ViewGroup) inflater.inflate(R.layout.trafic_perturbation_fragment, container, false);

        mAlimRer = new AlimRER();

        // Init LastTwitter
        mTWView = mViewGroup.findViewById(R.id.item_main_content);
        mTWTitle = mViewGroup.findViewById(R.id.textView_title);
        mTWMessage = mViewGroup.findViewById(R.id.textView_message);
        mTWTime = mViewGroup.findViewById(R.id.textView_time);
        mTWThumb = mViewGroup.findViewById(R.id.imageView_thumb);
        // The card stays hidden until the handler has a tweet to show, so a failed or empty
        // request leaves no blank card.
        mTWView.setVisibility(View.GONE);
        mTWView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card only navigates when the host is the main activity. Elsewhere a tap does
                // nothing.
                if (getActivity() instanceof RERMainAcitivity)
                    ((RERMainAcitivity) getActivity()).openPage(Constants.PAGE_ID.TwitterStream);
            }
        });
        // The id comes from a string resource, and Long.parseLong throws NumberFormatException if
        // that resource is not a plain number.
        loadTwitterNews(Long.parseLong(getString(R.string.twitter_rera_id)));
        return mViewGroup;
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackerHelper.trackPage(getActivity(), "mode_position");
    }

    private void loadTwitterNews(long twitterID){
        mAlimRer.getTwitterNews("alimrer.getTwitter", new Response.Listener<List<TWNews>>() {
            @Override
            public void onResponse(final List<TWNews> response) {
                // Only the first tweet is shown. An empty list leaves the card hidden.
                if (response.isEmpty())
                    return;
                mLastTWNews = response.get(0);
                // The field is written before the message is sent, so the handler always reads the
                // tweet just received.
                reloadLastTwitterHandler.sendEmptyMessage(0);
            }
        }, new Response.ErrorListener() {
            // Errors are swallowed, so the card simply stays hidden.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

    }
}
