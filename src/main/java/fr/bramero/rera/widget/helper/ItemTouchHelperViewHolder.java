/*
 * onItemSelected comes when a drag or swipe starts, and onItemClear comes once the row's view is
 * reset.
 */
package fr.bramero.rera.widget.helper;

/**
 * A view holder told when {@link SimpleItemTouchHelperCallback} picks up and releases its row.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
