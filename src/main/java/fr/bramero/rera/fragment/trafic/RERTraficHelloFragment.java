/*
 * Builds the traffic home screen: it inflates the layout, reads an optional SHOW_TRAFIC argument,
 * and wires three tap targets that open the search, either empty or seeded with the stop nearest
 * the device location, or the tutorial page. Each resume asks the shared DataController for the
 * current Information and for the message list. The Information may raise a popup once per
 * distinct notice and fills mMessageView. The most frequent non-information message fills
 * mMessageInfoView and hides mMessageView. Both callbacks share these two views, so what ends up
 * visible depends on the order of the answers and on the 500 ms delay before the Information is
 * applied.
 */
package fr.bramero.rera.fragment.trafic;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.fenbenor.utils.LocationHelper;
import com.fenbenor.utils.log.Log;

import fr.bramero.rera.R;
import fr.bramero.rera.base.RERBaseCustomSlidingActivity;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.Information;
import fr.bramero.rera.data.models.Message;
import fr.bramero.rera.data.models.Messages;
import fr.bramero.rera.data.models.Stop;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.popup.RERPopupHelper;
import fr.bramero.rera.twitter.TwitterHelper;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class RERTraficHelloFragment extends RERBaseFragment
{
    /**
     * Last 'niveau1' Information that raised a popup. It is static, so it survives fragment
     * recreation, and comparing with sameInformation keeps a repeated answer from raising a second
     * popup.
     */
    private static Information sInfo;

    private ViewGroup mViewGroup;
    private ViewGroup mButtonSearch;
    private ViewGroup mButtonGeo;
    private ViewGroup mInfoView;
    private RERTraficMessageView mMessageView;
    private RERTraficMessageView mMessageInfoView;
    /**
     * Fragment arguments, kept so onDestroy can write SHOW_TRAFIC back into the same Bundle.
     */
    Bundle bundle = null;
    /**
     * Stays true when no argument sets it; it only gates the accessibility announcement in
     * onCreateView.
     */
    private boolean showTrafic = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container,savedInstanceState);
        // Arguments may be absent, in which case showTrafic keeps its default.
        bundle = getArguments();
        if ( bundle != null )
        {
            if(bundle.containsKey("SHOW_TRAFIC"))
            {
                showTrafic = bundle.getBoolean("SHOW_TRAFIC");
            }
        }

        mViewGroup = (ViewGroup) inflateBaseLayout(inflater, container, R.layout.trafic_hello_fragment);
        // Stores this screen's tag and class in static state of a shared helper.
        TwitterHelper.setLastFragTag("trafic");
        TwitterHelper.setLastFragClass(RERBaseCustomSlidingActivity.FRAGMENT_CLASS_TRAFIC);

        Context context = getActivity();
        AccessibilityManager am = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // When an accessibility service is enabled and SHOW_TRAFIC is not false, a window-state
        // event carrying the top_right_corner string is sent as the screen is created.
        if (am.isEnabled() && showTrafic)
        {
            AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setEventType(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setClassName(getClass().getName());
            event.setPackageName(context.getPackageName());
            event.getText().add(getResources().getString(R.string.top_right_corner));
            am.sendAccessibilityEvent(event);
        }
        mButtonGeo = mViewGroup.findViewById(R.id.button_geo);
        mButtonSearch = mViewGroup.findViewById(R.id.button_search);
        mInfoView = mViewGroup.findViewById(R.id.layout_info);

        // NUMBER_OF_RUNS is only read here. From the third run on (nbRuns >= 3) the tutorial block
        // is hidden.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int nbRuns = prefs.getInt("NUMBER_OF_RUNS", 0);

        // On API 10 and below the arrow hint is hidden and a separate search_gb view opens the
        // search. Newer versions keep the arrow and hide tap_here_to_search once nbRuns reaches 3.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
            mViewGroup.findViewById(R.id.arrow).setVisibility(View.INVISIBLE);
            mViewGroup.findViewById(R.id.search_gb).setVisibility(View.VISIBLE);
            if (nbRuns >= 3){
                mInfoView.setVisibility(View.GONE);
            }

            mViewGroup.findViewById(R.id.search_gb).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    // getActivity() returns null if the click arrives after the fragment has
                    // detached, hence the check.
                    RERMainAcitivity activity = (RERMainAcitivity) getActivity();
                    if (activity != null){
                        activity.onOpenSearchMenuItem(null);
                    }
                }
            });
        }else{
            if (nbRuns >= 3){
                mInfoView.setVisibility(View.GONE);
                mViewGroup.findViewById(R.id.tap_here_to_search).setVisibility(View.GONE);
            }
        }

        mMessageView = mViewGroup.findViewById(R.id.layout_message);
        mMessageInfoView = mViewGroup.findViewById(R.id.layout_message_info);

        mButtonGeo.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Only the main activity can open the search; under any other host the tap does
                // nothing.
                if ( !(getActivity() instanceof RERMainAcitivity)  )
                    return;

                final RERMainAcitivity activity = (RERMainAcitivity) getActivity();
                // No location lookup starts while the activity reports it is busy.
                if ( activity.isBusy() )
                    return;

                // The loader stays on until the location callback. A null location, or one that
                // comes after this fragment was detached, only hides the loader and opens no search.
                activity.showLoader(true);
                LocationHelper lh = new LocationHelper();

                lh.getLocation(getActivity(), new LocationHelper.LocationResult()
                {

                    @Override
                    public void gotLocation(Location location)
                    {

                        activity.showLoader(false);

                        if ( location != null && getActivity() != null )
                        {
                            // The stop closest to the returned location is passed to
                            // onOpenSearchMenuItem, whereas the plain search buttons pass null.
                            Stop stop = DataController.getSharedInstance(getActivity()).getNearStopForLocation(location);
                            ((RERMainAcitivity) getActivity()).onOpenSearchMenuItem(stop);
                        }
                    }
                });

            }
        });
        mButtonSearch.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if ( getActivity() instanceof RERMainAcitivity )
                {
                    // The event is tracked before the busy check, so a tap on a busy activity is
                    // still counted.
                    TrackerHelper.trackEvent(getActivity(), "trafic_general_clic_recherche_trajet");
                    RERMainAcitivity activity = (RERMainAcitivity) getActivity();

                    if ( activity.isBusy() )
                        return;

                    ((RERMainAcitivity) getActivity()).onOpenSearchMenuItem(null);
                }
            }
        });

        // Opens the Tutorial page. The block is hidden from the third run on, so this listener
        // only acts during the first runs.
        mInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( getActivity() instanceof RERMainAcitivity ) {
                    TrackerHelper.trackEvent(getActivity(), "trafic_general_clic_tutoriel");
                    ((RERMainAcitivity) getActivity()).openPage(Constants.PAGE_ID.Tutorial);
                }
            }
        });

        return mViewGroup;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both requests run on every resume, and their callbacks decide which of the two message
        // views stays visible.
        updateMessage();
        updateInfoMessage();
        // Only mMessageView reloads its night mode here.
        mMessageView.loadNightMode();

    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Writes SHOW_TRAFIC back as true, so a fragment rebuilt from the same arguments sends the
        // accessibility announcement again.
        if ( bundle != null )
        {
            bundle.putBoolean("SHOW_TRAFIC", true);
        }
    }
    private void updateMessage()
    {
        DataController dataController = DataController.getSharedInstance(this.getActivity());
        // String.valueOf on a Class gives "class " followed by the fully qualified name, so the
        // tag ends in ".getInformation".
        String tag = String.valueOf(this.getClass())+".getInformation";
        dataController.getInformation(this.getActivity(), tag, new DataController.DataReponseListener()
        {

            @Override
            public void onResponse(Object result)
            {
                // Answers that arrive after the fragment has detached are dropped, because the
                // popups and views need the activity.
                if ( getActivity() == null )
                    return;

                if ( result instanceof Information )
                {
                    final Information info = (Information) result;

                    // A popup appears only for 'niveau1' Information that differs from the one
                    // held in sInfo. getType() must be non-null for this test.
                    if (info.getType().equals("niveau1") && (sInfo==null || !sInfo.sameInformation(info)))
                    {
                        sInfo = info;

                        // A non-empty URL is opened in a web dialog. Otherwise only the title is
                        // shown in an alert.
                        if ( info.getUrl() != null && !info.getUrl().isEmpty() )
                        {
                            Bundle args = new Bundle();
                            args.putString("url", info.getUrl());
                            RERPopupHelper.showPopUp(getActivity(), "showInfoWebDialog", args, null);
                        }
                        else
                        {
                            Bundle args = new Bundle();
                            args.putString("message", info.getTitle());
                            RERPopupHelper.showPopUp(getActivity(), "showAlertDialog", args, null);
                        }
                    }

                    // Every Information, not only 'niveau1', is applied to mMessageView after 500
                    // ms. This is skipped when the messages callback has already placed a message
                    // in mMessageInfoView, which takes precedence.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {

                            if ( mMessageView == null || mMessageInfoView.getMessage() != null )
                                return;

                            mMessageView.setInformation(info);
                            mMessageView.setVisibility(View.VISIBLE);
                        };
                    }, 500);
                }
            }

            @Override
            public void onErrorResponse(String error)
            {
                // Errors are only logged, and the views keep their previous state.
                Log.v(error);
            }
        });
    }

    private void updateInfoMessage() {

        DataController dataController = DataController.getSharedInstance(this.getActivity());
        String tag = String.valueOf(this.getClass())+".getMessages";
        dataController.getMessages(this.getActivity(), tag, new DataController.DataReponseListener()
        {

            @Override
            public void onResponse(Object result)
            {
                if (getActivity() == null)
                    return;

                // Counts how often each message content appears, skipping information-type
                // messages. Keying a TreeMap by content merges duplicates, so contents A, B, A
                // give {A=2, B=1}.
                if (result != null && result instanceof Messages) {

                    final Messages messages = (Messages) result;

                    Map<String, Integer> map = new TreeMap<String, Integer>();
                    for (Message msg : messages.getMessages()) {

                        if (msg.getType() == Message.MessageType.MessageTypeInformation)
                            continue;

                        String content = msg.getContent();
                        Integer nbMessage = map.get(content);
                        if (nbMessage == null)
                        {
                            map.put(content, 1);
                        }else{
                            map.put(content, ++nbMessage);
                        }

                    }

                    // Orders contents by descending count, so firstEntry() holds the most repeated
                    // one.
                    class ValueComparator implements Comparator<String> {
                        Map<String, Integer> base;

                        public ValueComparator(Map<String, Integer> base) {
                            this.base = base;
                        }

                        // Note: this comparator imposes orderings that are inconsistent with equals.
                        public int compare(String a, String b) {
                            if (base.get(a) >= base.get(b)) {
                                return -1;
                            } else {
                                return 1;
                            } // returning 0 would merge keys
                        }
                    }

                    ValueComparator bvc = new ValueComparator(map);
                    TreeMap<String, Integer> sorted_map = new TreeMap<String, Integer>(bvc);
                    // With {A=2, B=1} the sorted map starts with A, and A becomes the banner text.
                    sorted_map.putAll(map);

                    // An empty map, from no messages or only information-type ones, leaves both
                    // views unchanged.
                    if(!sorted_map.isEmpty()) {
                        Message msg = new Message();
                        // Replace \n and \r before setting the message
                        msg.setContent(sorted_map.firstEntry().getKey().replace("\n", "  ").replace("\r", "  "));
                        // A non-empty content shows mMessageInfoView and hides mMessageView. The
                        // delayed Information runnable reads this state through getMessage().
                        if (msg.getContent() != null && !msg.getContent().isEmpty()) {
                            mMessageInfoView.setMessage(msg);
                            mMessageInfoView.setVisibility(View.VISIBLE);
                            mMessageView.setVisibility(View.GONE);
                        } else {
                            mMessageInfoView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Failures to load messages are ignored.
            @Override
            public void onErrorResponse(String error)
            {
            }
        });
    }
    @Override
    public boolean shouldShowTweet()
    {
        return true;
    }
}
