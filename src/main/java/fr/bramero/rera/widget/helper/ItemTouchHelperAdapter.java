/*
 * Callbacks keyed by adapter position; canSwipe is asked for each row whenever its movement flags
 * are computed.
 */
package fr.bramero.rera.widget.helper;

/**
 * An adapter told of the moves and swipes of {@link SimpleItemTouchHelperCallback}.
 */
public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    boolean canSwipe(int position);
}
