/*
 * Drives the favourites page of the main screen. It checks rows loading with their next departure
 * and estimate, pull-to-refresh, swipe-to-delete, the perturbed label on rows crossing stops 24
 * and 25, and the add-to-favourites popup after a search. Favourites are added straight through
 * the shared DataController, the page is opened from the menu, and rows are read from the list's
 * RERFavorisItemView children, waiting until none shows its loading view.
 */
package fr.bramero.rera.fragment.favoris;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.bramero.rera.R;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.data.models.FavoriteItinerary;
import fr.bramero.rera.fragment.PageTest;
import fr.bramero.rera.helper.HelperUtils;
import fr.bramero.rera.popup.RERPopupAddToFav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FavorisTest extends PageTest {

    private void add(String from, String to) throws Exception {
        // Uses main as context, so start or search must run first.
        dc().addFavoriteItinery(itinerary(from, to), main);
    }

    private ViewGroup list() {
        return page("favourites").getView().findViewById(R.id.list_favorites);
    }

    /**
     * Only RERFavorisItemView children count; other child views of the list are skipped.
     */
    private List<View> rows() {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            if (list().getChildAt(i) instanceof RERFavorisItemView)
                rows.add(list().getChildAt(i));
        return rows;
    }

    /**
     * True only when there is at least one row and no row's est_loading view is visible; an empty
     * list never counts as loaded.
     */
    private boolean loaded() {
        for (View row : rows())
            if (row.findViewById(R.id.est_loading).getVisibility() == View.VISIBLE)
                return false;
        return !rows().isEmpty();
    }

    /**
     * Sends down, one move and up 50 ms apart between two points, so the view sees one long move
     * rather than a gradual drag.
     */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /**
     * Stored favourites as "departure-arrival" ids in the controller's order, for example "2-5".
     */
    private List<String> favourites() {
        List<String> ids = new ArrayList<>();
        for (FavoriteItinerary f : dc().getFavoriteItineraries())
            ids.add(f.getDepartureStop().getIdentifier() + "-" + f.getArrivalStop().getIdentifier());
        return ids;
    }

    @Test
    public void favouritesListRefreshAndDelete() throws Exception {
        start();
        add("3", "6");
        menu(Constants.PAGE_ID.Favourites);
        waitFor(this::loaded);
        View row = rows().get(0);
        assertEquals("Châtelet-Les Halles", text(row, R.id.text_depart));
        assertEquals("La Défense", text(row, R.id.text_arrivee));
        assertFalse(text(row, R.id.textView_time_next).isEmpty());
        assertFalse(text(row, R.id.textView_time_estimation).isEmpty());
        // A favourite added elsewhere appears after a pull down.
        add("2", "5");
        // A pull from y 20 down to y 400 on the list starts the refresh; the 1600 ms advance lets
        // its delayed steps run.
        drag(list(), 100, 20, 100, 400);
        advance(1600);
        waitFor(() -> rows().size() == 2);
        // Swipe left, then the delete action.
        row = rows().get(0);
        // The first drag runs from near the right edge to x 20; the second stays in place near the
        // right edge, where the revealed delete action sits.
        drag(row, row.getWidth() - 20, 20, 20, 20);
        drag(row, row.getWidth() - 10, 20, row.getWidth() - 10, 20);
        waitFor(() -> rows().size() == 1);
        // The first row, 3-6, is gone from the stored favourites, not only from the list.
        assertEquals(Arrays.asList("2-5"), favourites());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void perturbedFlagOnTheRightRows() throws Exception {
        start();
        add("3", "28");
        add("2", "5");
        add("28", "3");
        menu(Constants.PAGE_ID.Favourites);
        // Rows 0 and 2 run through the perturbed stops 24 and 25: their estimate says so once the
        // row has its next departure (none at night).
        String none = main.getString(R.string.info_indispo);
        // A row showing info_indispo is skipped; every other row must show "trafic perturbé"
        // exactly when it is not row 1. Row 1, 2-5, is the one that must not. Polling repeats
        // until this holds for all three.
        waitFor(() -> {
            if (rows().size() < 3 || !loaded())
                return false;
            for (int i = 0; i < 3; i++)
                if (!text(rows().get(i), R.id.textView_time_next).equals(none)
                        && (i != 1) != text(rows().get(i), R.id.textView_time_estimation).equals("trafic perturbé"))
                    return false;
            return true;
        });
    }

    /**
     * Clicks the given button on the last shown RERPopupAddToFav; it fails if none was shown.
     */
    private void answer(int button) {
        Dialog popup = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof RERPopupAddToFav)
                popup = dialog;
        assertTrue(popup.isShowing());
        popup.findViewById(button).performClick();
    }

    @Test
    public void addToFavouritesPopup() throws Exception {
        search("3", "6");
        answer(R.id.bt_go);
        search("2", "5");
        answer(R.id.bt_go_back);
        search("1", "7");
        answer(R.id.bt_not_show_again);
        // bt_go stored 3-6, bt_go_back stored both 2-5 and 5-2, and bt_not_show_again stored
        // nothing for 1-7 but set the flag checked below.
        assertEquals(Arrays.asList("3-6", "2-5", "5-2"), favourites());
        assertTrue(dc().getIsAddToFavNotShowMeAgain(main));
    }

    /** A row's remark with no departure time is shown lowercased with a capital first letter. */
    @Test
    public void remarkStartingWithBracketIsCapitalised() {
        // The first character is a bracket, and the expected result is the whole remark in
        // lowercase.
        assertEquals("(supprimé) retard", HelperUtils.formatRemarkForFavorites("(SUPPRIMÉ) RETARD"));
    }
}
