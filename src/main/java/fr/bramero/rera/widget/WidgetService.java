/*
 * Supplies the widget list with a ListProvider built from the adapter intent that carries the
 * widget id.
 */
package fr.bramero.rera.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new ListProvider(this.getApplicationContext(), intent));
    }
}
