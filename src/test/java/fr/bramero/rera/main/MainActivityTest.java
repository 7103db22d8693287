/*
 * Robolectric tests of the main activity's navigation, which check what each page shows, loads or
 * starts. Pages are reached either from the sliding menu or by clicking a container view. The main
 * looper is then drained so that the fragment switch commits before the current tag is checked.
 * WebViews are examined through their shadows, which record loads without any network, and
 * activities started by a click are read from the activity's shadow. Network state is changed on
 * the ConnectivityManager shadow to drive the offline paths.
 */
package fr.bramero.rera.main;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import fr.bramero.rera.R;
import fr.bramero.rera.data.Constants.PAGE_ID;
import fr.bramero.rera.fragment.PageTest;
import fr.bramero.rera.fragment.trafic.RERTraficHelloFragment;
import fr.bramero.rera.helper.MyRerHelper;
import fr.bramero.rera.opengl.RERSurfaceView;
import fr.bramero.rera.popup.RERPopupModePlan;
import fr.bramero.rera.search.RERSearchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends PageTest {

    private static void idle() {
        // Runs every task queued on the main looper, so fragment transactions and posted work from
        // a click take effect before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A click on the page's row of the sliding menu's list. */
    private Fragment open(PAGE_ID page, String tag) {
        // Uses menu(page) from PageTest, then idle() lets the switch commit before page(tag) looks
        // the fragment up by its tag.
        menu(page);
        idle();
        return page(tag);
    }

    private static Fragment click(RERMainAcitivity a, int id, String tag) {
        // Checks the current tag before returning, so a click that leads to a different page fails
        // here rather than later with a null fragment.
        a.findViewById(id).performClick();
        idle();
        assertEquals(tag, a.getCurrentFragmentTag());
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static ShadowWebView web(Fragment f, int id) {
        // Returns the shadow of the fragment's WebView, which keeps the last URL or data loaded
        // and the WebViewClient that was set.
        return shadowOf((WebView) f.getView().findViewById(id));
    }

    @Test
    public void homeTogglesMenuAndMenuRowOpensPage() {
        RERMainAcitivity a = start();
        mapLoaded(a);
        // android.R.id.home is the action bar's home item, and selecting it must open the sliding
        // menu.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(a.getSlidingMenu().isMenuShowing());
        assertNotNull(open(PAGE_ID.Favourites, "favourites"));
        // Opening a page from a menu row must also close the menu.
        assertFalse(a.getSlidingMenu().isMenuShowing());
        assertEquals("favourites", a.getCurrentFragmentTag());
    }

    @Test
    public void generalTrafficShowsMapHelloAndServerMessage() throws Exception {
        RERMainAcitivity a = start();
        Fragment trafic = a.getSupportFragmentManager().findFragmentByTag("trafic");
        assertTrue(trafic.getView().findViewById(R.id.gl_layout) instanceof RERSurfaceView);
        assertTrue(trafic.getChildFragmentManager().getFragments().get(0) instanceof RERTraficHelloFragment);
        // The loader stays visible until mapLoaded reports the map as loaded.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_loader).getVisibility());
        mapLoaded(a);
        assertEquals(View.GONE, a.findViewById(R.id.layout_loader).getVisibility());
        TextView ticker = a.findViewById(R.id.layout_message_info).findViewById(R.id.button_title);
        // The server message arrives asynchronously, so the ticker title is polled, and only its
        // start is compared.
        waitFor(() -> ticker.getText().toString().startsWith("Trafic ralenti entre Val de Fontenay"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_message_info).getVisibility());
        a.findViewById(R.id.button_search).performClick();
        // Search opens as its own activity, and getNextStartedActivity returns the intent the
        // click started.
        assertEquals(RERSearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myRerShowsCleanlinessRowWhenServerSettingsEnableIt() throws Exception {
        // The settings are set before start() so the activity is built with them. The cleanliness
        // row is then polled until it turns visible.
        MyRerHelper.setSettingsFromJson("");
        RERMainAcitivity a = start();
        open(PAGE_ID.MyRER, "myrer");
        View clean = a.findViewById(R.id.clean_container);
        waitFor(() -> clean.getVisibility() == View.VISIBLE);
    }

    @Test
    public void blogOpensInWebViewAndBackReturnsToMyRer() {
        RERMainAcitivity a = start();
        open(PAGE_ID.MyRER, "myrer");
        Fragment blog = click(a, R.id.blog_container, "blog");
        // Only the prefix is compared because the blog URL carries a query string.
        assertTrue(web(blog, R.id.blog_view).getLastLoadedUrl().startsWith("https://transit-blog.example/?"));
        // Back from the blog must return to the MyRER page.
        a.onBackPressed();
        assertEquals("myrer", a.getCurrentFragmentTag());
    }

    @Test
    public void contactFormLoadsAndShowsErrorWhenUnreachable() {
        RERMainAcitivity a = start();
        open(PAGE_ID.MyRER, "myrer");
        Fragment contact = click(a, R.id.contact_container, "contact");
        ShadowWebView web = web(contact, R.id.web);
        assertEquals("https://contact-form.example/to/form", web.getLastLoadedUrl());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, sent for the loaded URL as if the host could not
        // be found. The view argument is null.
        web.getWebViewClient().onReceivedError(null, -2, "", web.getLastLoadedUrl());
        TextView error = contact.getView().findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(a.getString(R.string.network_issue_contact_us), error.getText().toString());
    }

    @Test
    public void creditsLinkOpensBrowser() {
        RERMainAcitivity a = start();
        Fragment credits = click(a, R.id.container_credits, "credits");
        // The button must start an ACTION_VIEW intent carrying the operator's address.
        credits.getView().findViewById(R.id.button_ratp).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.transit-operator.example", intent.getDataString());
    }

    @Test
    public void linksNoInstalledAppOpensLeaveTheAppRunning() {
        RERMainAcitivity a = start();
        // With checkActivities(true), Robolectric refuses to start any intent that no installed
        // activity resolves. This drives both links below into their no-app paths.
        shadowOf(a.getApplication()).checkActivities(true);
        Fragment credits = click(a, R.id.container_credits, "credits");
        credits.getView().findViewById(R.id.button_mstv).performClick();
        // The link finds no browser, so the app shows a toast instead of failing.
        assertEquals(a.getString(R.string.doesnt_supp_web_browser), ShadowToast.getTextOfLatestToast());
        open(PAGE_ID.MyRER, "myrer");
        WebView blog = click(a, R.id.blog_container, "blog").getView().findViewById(R.id.blog_view);
        // A true result means the blog's client takes the market: URL over from the WebView. The
        // test also passes only if this does not throw when no app resolves it.
        assertTrue(shadowOf(blog).getWebViewClient().shouldOverrideUrlLoading(blog, "market://details?id=x"));
    }

    @Test
    public void legalMentionsOfflineComeFromAssets() {
        RERMainAcitivity a = start();
        // Clearing the active network makes the disclaimer page take its offline path.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Fragment mentions = click(a, R.id.container_legals, "disclaimer");
        // The offline page is loaded as data with the assets base URL, so relative references
        // inside it resolve to files in assets.
        ShadowWebView.LoadDataWithBaseURL page = web(mentions, R.id.webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("<h1>Mentions légales</h1>"));
    }

    @Test
    public void tutorialStartButtonOnLastPageOpensTraffic() {
        RERMainAcitivity a = start();
        click(a, R.id.container_tutorial, "tutorial");
        ViewPager pager = a.findViewById(R.id.viewpager);
        View startButton = a.findViewById(R.id.bt_start);
        // The start button stays hidden until the tutorial's last page is shown.
        assertEquals(View.GONE, startButton.getVisibility());
        // count - 1 is the last page, and idle() lets the page-change handling show the button.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        assertEquals(View.VISIBLE, startButton.getVisibility());
        startButton.performClick();
        idle();
        assertEquals("trafic", a.getCurrentFragmentTag());
    }

    @Test
    public void planModeTutorialShownOnce() {
        ActivityController<RERMainAcitivity> main = Robolectric.buildActivity(RERMainAcitivity.class).setup();
        // The first setup shows the plan-mode popup as the latest dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof RERPopupModePlan);
        ShadowDialog.getLatestDialog().dismiss();
        // getShownDialogs lists every dialog shown during the test, so after a pause and resume
        // exactly one of them must still be a RERPopupModePlan.
        main.pause().resume();
        long shown = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof RERPopupModePlan).count();
        assertEquals(1, shown);
    }

    @Test
    public void networkLossShowsPopupUntilNetworkReturns() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Keeps the current network so it can be restored after the offline part.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no network before start(), the activity shows its empty view and adds the dialog
        // fragment tagged "fragment_dialogue".
        shadowOf(cm).setActiveNetworkInfo(null);
        RERMainAcitivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("fragment_dialogue") != null);
        shadowOf(cm).setActiveNetworkInfo(online);
        // Setting the network on the shadow sends no broadcast, so the change is announced by
        // hand. idle() then lets the receiver remove the dialog and hide the empty view.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("fragment_dialogue"));
        assertEquals(View.GONE, a.findViewById(R.id.empty_view).getVisibility());
    }
}
