/*
 * Shows the "My RER" menu of blog, contact and, when enabled, cleanliness entries, and opens the
 * matching fragment when one is tapped. onCreateView binds the views and sets cleanliness
 * visibility from the helper's current settings, then asks AlimRER for remote settings with this
 * fragment as both success and error listener. On success onResponse caches and applies the
 * returned JSON and re-evaluates the cleanliness entry; onErrorResponse does nothing, so the
 * visibility chosen at bind time stays.
 */
package fr.bramero.rera.fragment.myrer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.bramero.rera.R;
import fr.bramero.rera.base.RERBaseActivity;
import fr.bramero.rera.base.RERBaseCustomSlidingActivity;
import fr.bramero.rera.data.AlimRER;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.helper.MyRerHelper;

public class MyRERFragment extends RERBaseFragment implements Response.Listener<String>, Response.ErrorListener {

    private ViewGroup mViewGroup;
    private AlimRER mAlimRER = null;

    /**
     * Bound in bindAndSetupViews; clean and divider are reused by onResponse, so binding must
     * happen before the settings request is started.
     */
    View blog;
    View contact;
    View divider;
    View clean;


    /**
     * Maps the tapped container's id to a fragment class constant and a tag, and asks the hosting
     * activity, cast to RERBaseActivity, to open it; any other id is ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();

            if (id == R.id.blog_container) {
                ((RERBaseActivity) getActivity()).openFragment(
                        RERBaseCustomSlidingActivity.FRAGMENT_CLASS_BLOG,
                        null,
                        "blog");
            } else if (id == R.id.clean_container) {
                ((RERBaseActivity) getActivity()).openFragment(
                        RERBaseCustomSlidingActivity.FRAGMENT_CLASS_CLEANLINESS,
                        null,
                        "cleanliness");
            } else if (id == R.id.contact_container) {
                ((RERBaseActivity) getActivity()).openFragment(
                        RERBaseCustomSlidingActivity.FRAGMENT_CLASS_CONTACT,
                        null,
                        "contact");
            }
        }
    };


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        getArguments();

        mViewGroup = (ViewGroup) inflater.inflate(R.layout.my_rer_activity, container, false);
        bindAndSetupViews(mViewGroup);

        mAlimRER = new AlimRER();
        mAlimRER.getSettings(MyRERFragment.this, MyRERFragment.this);

        return mViewGroup;
    }

    private void bindAndSetupViews(View theContentView) {

        blog = theContentView.findViewById(R.id.blog_container);
        blog.setOnClickListener(clickListener);
        contact = theContentView.findViewById(R.id.contact_container);
        contact.setOnClickListener(clickListener);
        clean = theContentView.findViewById(R.id.clean_container);
        divider = theContentView.findViewById(R.id.second_divider);

        // The cleanliness entry and its divider are shown or hidden together, and the click
        // listener is attached only when the entry is shown.
        if (MyRerHelper.isCleanlinessActive()) {
            clean.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            clean.setOnClickListener(clickListener);
        } else {
            clean.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResponse(String response) {

        // The response can arrive after the fragment has left its activity; with no activity the
        // cache cannot be written, so the response is dropped.
        if (getActivity() == null) {
            return;
        }


        //On set le cache avec les valeurs du JSON retournées
        MyRerHelper.storeSettingsLocally(getActivity(), response);

        // On applique les réglages lus dans le JSON
        MyRerHelper.setSettingsFromJson(response);

        // setSettingsFromJson has run just above, so this check sees the freshly received value
        // rather than the one used at bind time.
        if (MyRerHelper.isCleanlinessActive()) {
            clean.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            clean.setOnClickListener(clickListener);
        } else {
            clean.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

    }

}
