/*
 * Holds the PAGE_ID enum, which ties each page of the app to a title string resource and a menu
 * icon drawable, both read through its getters.
 */
package fr.bramero.rera.data;

import fr.bramero.rera.R;

public class Constants {

    /**
     * Pages of the app, with the title and menu icon of each. An icon of 0 is never shown.
     */
    public enum PAGE_ID {
        /**
         * The order of these constants is the order of values() and ordinal(), so adding or moving
         * one changes both.
         */
        TraficGeneral(R.string.menu_trafic_general, R.drawable.ic_menu_trafic),
        TraficLastSearched(R.string.menu_last_searched, R.drawable.ic_menu_last_searched),
        Favourites(R.string.menu_favourites, R.drawable.ic_menu_favourites),
        MyRER(R.string.menu_myrer, R.drawable.ic_menu_myrer),
        MyToken(R.string.menu_token, R.drawable.ic_menu_token),
        Credits(R.string.menu_credits, R.drawable.ic_menu_credits),
        Disclaimer(R.string.menu_legals, R.drawable.ic_menu_legals),
        Tutorial(R.string.menu_tutorial, R.drawable.ic_menu_tutorial),
        TwitterStream(R.string.menu_twitter, 0);

        private final int mTitleResId;
        private final int mImageResId;

        PAGE_ID(int titleResId, int imageResId) {
            mTitleResId = titleResId;
            mImageResId = imageResId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }

        public int getImageResId() {
            return mImageResId;
        }
    }
}
