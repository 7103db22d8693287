/*
 * Lists the paths of the current itinerary, taken from the shared observable data, with one row
 * per path showing its departure and arrival stops. Tapping a row marks the choice as user-made,
 * makes that path current and remembers it in the static sSelectedPath. When the list is rebuilt
 * for an itinerary that still contains that path, the path is restored as current before the
 * adapter is refilled.
 */
package fr.bramero.rera.fragment.trafic;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.Path;

import java.util.Collection;
import java.util.List;

public class RERTraficItineraryPathsView extends LinearLayout
{
    /**
     * Static, so the chosen path survives view recreation. It is restored only when the current
     * itinerary's paths contain it.
     */
    private static Path sSelectedPath;

    private ListView mListView;
    private PathListAdapter mListAdatper;

    public RERTraficItineraryPathsView(Context context)
    {
        super(context);
    }

    public RERTraficItineraryPathsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate()
    {

        super.onFinishInflate();

        // Set once inflation finishes; before that, updateListView returns without doing anything.
        mListView = findViewById(R.id.list_paths);

        updateListView();
    }

    public void updateListView()
    {
        if ( mListView == null )
            return;

        final Itinerary itinerary = RERApplication.getObservalbleData().getCurrentItinerary();
        if ( itinerary == null )
            return;

        if ( sSelectedPath != null && itinerary.getPaths().contains(sSelectedPath) )
        {
            RERApplication.getObservalbleData().setCurrentPath(sSelectedPath);
        }

        // Each call creates a new adapter, so repeated calls replace the rows instead of appending
        // to them.
        mListAdatper = new PathListAdapter(getContext());
        mListAdatper.addAll(itinerary.getPaths());
        mListView.setAdapter(mListAdatper);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                // Positions map straight to itinerary.getPaths(), because the adapter was filled
                // from that same list in the same order.
                Path path = itinerary.getPaths().get(position);
                sSelectedPath = path;
                RERApplication.getObservalbleData().setUserSelectedPath(true);
                RERApplication.getObservalbleData().setCurrentPath(path);
            }
        });
    }

    private class PathListAdapter extends ArrayAdapter<Path>
    {
        public void setData(List<Path> data)
        {
            clear();
            if (data != null)
            {
                addAll(data);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public PathListAdapter(Context context)
        {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void addAll(Collection< ? extends Path> collection)
        {
            // ArrayAdapter.addAll exists only from Honeycomb on, so older versions add the items
            // one at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                super.addAll(collection);
            }
            else
            {
                for (Path item : collection)
                {
                    super.add(item);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag and skip the findViewById
            // lookups.
            if ( convertView == null )
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.trafic_info_itinerary_list_item, parent, false);
                holder = new ViewHolder();
                holder.depart = convertView.findViewById(R.id.text_depart);
                holder.arrivee = convertView.findViewById(R.id.text_arrivee);
                convertView.setTag(holder);

            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            Path path = getItem(position);
            holder.depart.setText(path.getFromStop().getLocalizedNamePretty());
            // Content descriptions put the from_stop string before the departure name and "à"
            // before the arrival name.
            holder.depart.setContentDescription(getResources().getString(R.string.from_stop)+ " " + path.getFromStop().getLocalizedNamePretty());
            holder.arrivee.setText(path.getToStop().getLocalizedNamePretty());
            holder.arrivee.setContentDescription("à " + path.getToStop().getLocalizedNamePretty());
            return convertView;
        }

        private class ViewHolder
        {
            public TextView depart;
            public TextView arrivee;
        }
    }

}
