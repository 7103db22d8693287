/*
 * Shows the legal mentions page in a WebView inside the fragment's inflated layout. With a network
 * available, loadWebView points the WebView at a remote HTML page; otherwise it reads the bundled
 * moreinfo.html asset line by line, loads it as an HTML string, and uses the text of the
 * mention.txt asset as the view's content description. onStart reports a page view each time the
 * fragment starts.
 */
package fr.bramero.rera.fragment.mention;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenbenor.utils.NetworkHelper;

import fr.bramero.rera.R;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.helper.TrackerHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RERMentionFragment extends RERBaseFragment
{

    private ViewGroup mViewGroup;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with attachToRoot false so the fragment manager attaches the view itself;
        // loadWebView looks the WebView up in this group, so it must run after this line.
        mViewGroup = (ViewGroup) inflater.inflate(R.layout.mention_fragment, container, false);

        loadWebView();

        return mViewGroup;
    }

    private void loadWebView()
    {
        String data = "";
        WebView webView = mViewGroup.findViewById(R.id.webView);

        // Si on a de la connexion, on charge le HTML online
        if(NetworkHelper.isNetworkAvailable(getActivity()))
        {
            data = "http://services.transit.example/informer/infos_transit/mentions_legales_rera.html";
            // The online branch sets no content description and reads no asset.
            webView.loadUrl(data);
            webView.setVerticalScrollBarEnabled(true);
        }
        // 2eme cas, pas de connexion, on charge sur l'application (internalisation)
        else
        {
            InputStream is = null;
            try
            {
                is = getResources().getAssets().open("moreinfo.html");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // readLine strips line terminators, so the lines are appended with no separator; the
            // rendered HTML is not affected by the lost line breaks.
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(isr);
            String read = null;
            try
            {
                read = br.readLine();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            while(read != null)
            {
                sb.append(read);
                try
                {
                    read = br.readLine();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                br.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            data = sb.toString();
            // Makes the WebView decode the string as UTF-8, matching the encoding passed to
            // loadDataWithBaseURL below.
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            // The asset base URL lets relative links and images in the HTML resolve against the
            // app's assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
            // The content description comes from a separate plain-text asset, joined with no
            // spaces between lines, so lines "a" and "b" give "ab".
            webView.setContentDescription(getMentionData());
        }
    }

    @Override public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to the fragment counts as a new view of this page.
        TrackerHelper.trackPage(getActivity(), "mentions_legales");
    }

    /**
     * Reads the whole mention.txt asset with the same line-joining loop as the offline branch of
     * loadWebView and returns it as one string.
     */
    private String getMentionData()
    {
        InputStream is = null;
        try
        {
            is = getResources().getAssets().open("mention.txt");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        InputStreamReader isr = new InputStreamReader(is);
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(isr);
        String read = null;
        try
        {
            read = br.readLine();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        while(read != null)
        {
            sb.append(read);
            try
            {
                read = br.readLine();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            br.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return sb.toString();
    }
}
