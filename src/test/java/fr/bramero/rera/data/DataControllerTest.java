/*
 * Checks DataController against the bundled data without the network. It covers route search
 * across branches, favourites that survive a restart and are capped at six, and the colour and
 * train-state bands that compare estimated with theoretical travel time. Itineraries come from
 * stop identifiers through the base class's itinerary helper. Assertions compare identifiers and
 * resource ids, not display text.
 */
package fr.bramero.rera.data;

import android.app.Application;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import fr.bramero.rera.R;
import fr.bramero.rera.RERTestBase;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.fragment.favoris.FavorisLimitException;
import fr.bramero.rera.helper.HelperUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class DataControllerTest extends RERTestBase {

    /**
     * Renders a path as "from to direction" identifiers so a whole path compares as one string;
     * "SNCF1 6 A" reads from SNCF1 to 6 in direction A.
     */
    private static String describe(Path path) {
        return path.getFromStop().getIdentifier() + " " + path.getToStop().getIdentifier() + " " + path.getDirection().getIdentifier();
    }

    @Test
    public void searchFindsItineraryAcrossBranchesWithItsPaths() {
        // Cergy-le-Haut to Saint-Germain-en-Laye: change at La Défense
        List<Path> paths = itinerary("SNCF1", "12").getPaths();
        assertEquals(2, paths.size());
        assertEquals("SNCF1 6 A", describe(paths.get(0)));
        assertEquals("6 12 R", describe(paths.get(1)));
    }

    @Test
    public void favouritesAreKeptAcrossStartsAndLimitedToSix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Itinerary first = itinerary("3", "5");
        DataController.getSharedInstance(app).addFavoriteItinery(first, app);
        // A fresh shared instance proves the favourite was written and read back, not just held in
        // memory by the old one.
        resetDataController(); // the next start opens both databases again
        DataController dc = DataController.getSharedInstance(app);
        assertNotNull(dc.favoriteItinerary(first));
        // Five more from stop 3 bring the total to six; the seventh must throw
        // FavorisLimitException.
        for (String to : new String[] {"4", "2", "1", "0", "6"}) {
            dc.addFavoriteItinery(itinerary("3", to), app);
        }
        try {
            dc.addFavoriteItinery(itinerary("3", "14"), app);
            fail("a seventh favourite");
        } catch (FavorisLimitException expected) {
        }
        dc.removeFavoriteItinery(first, app);
        assertNull(dc.favoriteItinerary(first));
        // Six minus the removed first leaves five, which also shows the rejected seventh was never
        // stored.
        assertEquals(5, dc.getFavoriteItineraries().size());
    }

    @Test
    public void travelTimeColoursFollowTheDefaultSlowRules() {
        // The first argument is the estimate and the second the theoretical time, both in seconds,
        // as the train-state line below reads 3400 s against 3000.
        assertEquals(R.color.green_dark, HelperUtils.getColourResIdForTravelTime(850, 600));
        assertEquals(R.color.orange, HelperUtils.getColourResIdForTravelTime(3400, 3000));
        assertEquals(R.color.red, HelperUtils.getColourResIdForTravelTime(1000, 600));
        // A train's state follows the same bands: 3400 s for 3000 is late, not very late.
        assertEquals(TrainTimeState.TRAIN_LATE, DataController.getSharedInstance(RuntimeEnvironment.getApplication()).timeStateFor(3400, 3000));
    }
}
