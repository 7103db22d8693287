/*
 * Shows the latest tweets of one account in a pull-to-refresh list. onCreateView wires the
 * adapter, shows the activity loader and asks TwitterHelper.getLatestTweets for tweets. Its
 * TwitterProcessing callback appends results to loadNews and messages two handlers:
 * reloadListHandler copies loadNews into the adapter and switches between list and empty view, and
 * finishLoaderAnimation hides the loader. A pull gesture runs RefreshTwitterTask, which resets the
 * paging counters and clears loadNews on a worker thread before requesting again. On back press,
 * the fragment recorded by TwitterHelper is reopened after a tweet was clicked.
 */
package fr.bramero.rera.fragment.twitter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.android.volley.toolbox.NetworkImageView;
import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;
import com.fenbenor.utils.twitter.TWNews;

import fr.bramero.rera.R;
import fr.bramero.rera.base.RERBaseActivity;
import fr.bramero.rera.data.AlimRER;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.helper.RERFormatHelper;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.twitter.TwitterHelper;
import fr.bramero.rera.twitter.TwitterProcessing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

/**
 * The Class RERTwitterFragment.
 */
public class RERTwitterFragment extends RERBaseFragment
{
	/** view of Fragment */
	private ViewGroup mViewGroup;

	/** List of News */
	private PullAndLoadListView mListView;

	/** Adapter of List */
	private TwitterNewsAdapter mAdapter;

	/** list for the latest news; synchronized, since a refresh clears it on its worker thread */
	private List<TWNews> loadNews = Collections.synchronizedList(new ArrayList<TWNews>());

	/** The ground news management. */
	private AlimRER mAlimRer;

	/** Number of news per page. */
	private final int MaxPageNews = 20;

	/** The current page news. */
	private int currentNumNews = 1;

	/**
	 * Paging ceiling checked by LoadMoreTwitterTask; refresh resets it to one page. With
	 * currentNumNews starting at 1, one completed load makes it 21, which is at least 20, so a
	 * later load-more returns at once.
	 */
	private int totalStatuesCount = MaxPageNews;

	/**
	 * Shown instead of the list when no tweet is available.
	 */
	private TextView mEmptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflate the layout
		mViewGroup = (ViewGroup) inflater.inflate(R.layout.twitter_fragment, container, false);
		// mListView must be found before initListView, which sets its adapter and listeners.
		mListView = mViewGroup.findViewById(R.id.listView_news);
		mEmptyView = mViewGroup.findViewById(R.id.empty_view);
		initListView();

		// The loader is shown only when the host is RERMainAcitivity; finishLoaderAnimation hides
		// it under the same test.
		if (getActivity() instanceof RERMainAcitivity)
		{
			((RERMainAcitivity) getActivity()).showLoader(true);
		}
		mAlimRer = new AlimRER();
		// The account id comes from a string resource; a non-numeric value makes parseLong throw
		// NumberFormatException.
		long idRER = Long.parseLong(getString(R.string.twitter_rera_id));
		loadTwitterNews(idRER, currentNumNews, MaxPageNews);

		return mViewGroup;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Marks the list as not important for accessibility once its view is destroyed.
		ViewCompat.setImportantForAccessibility(mListView, View.IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, so each return to the fragment is tracked again.
		TrackerHelper.trackPage(getActivity(), "twitter");
	}

	private void initListView()
	{
		mAdapter = new TwitterNewsAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		// add listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				// The click handler only guards against a detached fragment.
				if (getActivity() == null)
				{
					return;
				}
			}
		});

		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{

				// The id is parsed again at each pull, and the reload runs off the UI thread in
				// RefreshTwitterTask.
				long idRER = Long.parseLong(getString(R.string.twitter_rera_id));
				new RefreshTwitterTask().execute(idRER);

			}
		});
	}

	/**
	 * Class TwitterNewsAdapter
	 */
	private class TwitterNewsAdapter extends ArrayAdapter<TWNews>
	{
		private Context mContext;

		public TwitterNewsAdapter(Context context)
		{
			// Resource id 0 is passed because getView inflates twitter_item itself.
			super(context, 0);
			this.mContext = context;
		}

		/**
		 * Replaces the whole contents; a null list leaves the adapter empty.
		 */
		public void setData(List<TWNews> data)
		{
			clear();
			if (data != null)
			{
				addAll(data);
			}
		}

		@Override
		public void addAll(Collection<? extends TWNews> collection)
		{
			// ArrayAdapter.addAll exists only from Honeycomb on; older versions get the items one
			// at a time through add.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				super.addAll(collection);
			}
			else
			{
				for (TWNews entry : collection)
				{
					super.add(entry);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;

			// Check if an existing view is being reused, otherwise inflate the
			// view
			if (convertView == null)
			{
				// A holder is created only for a new row and kept as the view tag, so recycled
				// rows skip the findViewById calls.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.twitter_item, parent, false);
				holder = new ViewHolder();
				holder.title = convertView.findViewById(R.id.textView_title);
				holder.message = convertView.findViewById(R.id.textView_message);
				holder.time = convertView.findViewById(R.id.textView_time);
				holder.thumb = convertView.findViewById(R.id.imageView_thumb);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			TWNews news = getItem(position);
			// The thumbnail is fetched through the shared ImageLoader from DataController, keyed
			// by thumbURL.
			holder.thumb.setImageUrl(news.thumbURL, DataController.getSharedInstance(mContext).getImageLoader());
			holder.title.setText("@" + news.userName);
			holder.message.setText(news.message);
			// The text is replaced only when getTweetWithoutLink returns non-null; otherwise the
			// raw message stays.
			if (TwitterHelper.getTweetWithoutLink(getActivity(), holder.message.getText()) != null)
			{
				holder.message.setText(TwitterHelper.getTweetWithoutLink(getActivity(), holder.message.getText()));
			}
			Date date = new Date();
			// A tweet from the current calendar day shows its hour, and an older one shows its
			// day.
			String time = DateUtils.isSameDay(news.time, date) ? RERFormatHelper.getHour(news.time) : RERFormatHelper.getDay(news.time);
			holder.time.setText(time);
			return convertView;
		}

		private class ViewHolder
		{
			public TextView title;
			public TextView message;
			public TextView time;
			public NetworkImageView thumb;
		}
	}

	/** Load Twitter News. */
	private void loadTwitterNews(long idUser, int page, int maxpage)
	{

		// Results come back only through the callback. In the error branch, a non-null list is
		// still shown like a success.
		TwitterHelper.getLatestTweets(getActivity(), new TwitterProcessing()
		{

			@Override
			public void onProcessingError(List<TWNews> news)
			{
				// With no list, only the empty view and loader change; loadNews and the adapter
				// are left as they were.
				if (news == null)
				{
					finishLoaderAnimation.sendEmptyMessage(0);
					mEmptyView.setVisibility(View.VISIBLE);
				}
				else
				{
					loadNews.addAll(news);
					reloadListHandler.sendEmptyMessage(0);
					finishLoaderAnimation.sendEmptyMessage(0);
					mEmptyView.setVisibility(View.GONE);
				}

			}

			@Override
			public void onProcessingComplete(List<TWNews> news)
			{

				// Advances the counter by one page, e.g. 1 becomes 21.
				currentNumNews = currentNumNews + MaxPageNews;
				reloadListHandler.sendEmptyMessage(0);
				finishLoaderAnimation.sendEmptyMessage(0);
				mEmptyView.setVisibility(View.GONE);
				loadNews.addAll(news);
			}
		});
	}

	/**
	 * Handle Load News
	 */
	private Handler reloadListHandler = new Handler(new Handler.Callback()
	{

		@Override
		public boolean handleMessage(Message msg)
		{
			// The adapter is rebuilt from all of loadNews on each message, so repeated messages do
			// not duplicate rows.
			mAdapter.clear();
			mAdapter.addAll(loadNews);
			mAdapter.notifyDataSetChanged();
			if( loadNews.size() > 0 )
			{
				mListView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
			}
			else
			{
				mListView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
			}
			
			// Also called after the first load; it resets the pull header whether or not a pull
			// started it.
			mListView.onRefreshComplete();
			return false;

		}
	});
	/**
	 * Both handlers use the looper of the thread that constructs the fragment, so their callbacks
	 * run there and not on the thread that sent the message.
	 */
	private Handler finishLoaderAnimation = new Handler(new Handler.Callback()
	{

		@Override
		public boolean handleMessage(Message msg)
		{
			if (getActivity() instanceof RERMainAcitivity)
			{
				((RERMainAcitivity) getActivity()).showLoader(false);
			}
			return false;
		}
	});

	/**
	 * The Class LoadMoreTwitterTask.
	 */
	private class LoadMoreTwitterTask extends AsyncTask<Long, Void, Void>
	{

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Long... params)
		{

			// No request once the counter reaches totalStatuesCount.
			if (currentNumNews >= totalStatuesCount)
			{
				return null;
			}

			try
			{
				// Waits one second before requesting; an interrupt is ignored and the request
				// still goes out.
				Thread.sleep(1000L);
			}
			catch (InterruptedException e)
			{
			}

			loadTwitterNews(params[0], currentNumNews, MaxPageNews);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			mAdapter.notifyDataSetChanged();
			mListView.onLoadMoreComplete();
			super.onPostExecute(result);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled()
		{
			mListView.onLoadMoreComplete();
		}

	}

	private class RefreshTwitterTask extends AsyncTask<Long, Void, Void>
	{
		@Override
		protected Void doInBackground(Long... params)
		{
			// reset
			currentNumNews = 1;
			// The reset runs on the worker thread; loadNews is a synchronized list, so clear does
			// not interleave with other calls on it.
			totalStatuesCount = MaxPageNews;
			loadNews.clear();

			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException e)
			{
				/* nothing */}
			// The next callback repopulates the emptied loadNews, and reloadListHandler then
			// redraws the list.
			loadTwitterNews(params[0], currentNumNews, MaxPageNews);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
			super.onPostExecute(result);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled()
		{
			mListView.onLoadMoreComplete();
		}
	}

	@Override
	public boolean onBackPressed()
	{
		// The flag is cleared before reopening, so the next back press falls through to
		// super.onBackPressed.
		if ( TwitterHelper.informationTweetClicked())
		{
			TwitterHelper.informationTweetClicked(false);
			((RERBaseActivity)getActivity()).openFragment(TwitterHelper.getLastFragClass(),null, TwitterHelper.getLastFragTag() );
			return true;
		}
		else
		{
			return super.onBackPressed();
		}
	}
}
