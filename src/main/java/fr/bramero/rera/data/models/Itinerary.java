/*
 * Models a trip from a departure stop to an arrival stop as an ordered list of paths, each a run
 * of tracks in one direction. Connections are the stops where one path ends and the next begins.
 * They are computed on first request and cached, and the description and station search both read
 * through the paths.
 */
package fr.bramero.rera.data.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Itinerary extends Model
{
    private static final long serialVersionUID = 2492046344720449309L;

    private Stop mDepartureStop;
    private Stop mArrivalStop;
    private List<Stop> mConnections;
    private List<Path> mPaths = new ArrayList<Path>();

    public Itinerary(Stop departure, Stop arrival, List<Path> paths)
    {
        mDepartureStop = departure;
        mArrivalStop = arrival;
        mPaths = paths;
    }

    public Stop getDepartureStop()
    {
        return mDepartureStop;
    }

    public Stop getArrivalStop()
    {
        return mArrivalStop;
    }

    public List<Path> getPaths()
    {
        return mPaths;
    }

    public boolean hasConnections()
    {
        // More than one path means at least one change of direction.
        return mPaths.size() > 1;
    }

    public List<Stop> getConnections()
    {
        // The cache is never cleared, so paths changed after the first call are not reflected.
        if (mConnections != null)
        {
            return mConnections;
        }

        List<Stop> conns = new ArrayList<Stop>();
        // Each path but the last contributes its end stop: paths A→B, B→C, C→D give [B, C], and a
        // single path gives an empty list.
        for (int i = 0; i < mPaths.size() - 1; ++i)
        {
            Path p1 = mPaths.get(i);
            conns.add(p1.getToStop());
            Path p2 = mPaths.get(i + 1);
            // Runs only when assertions are enabled: the next path must start where this one ends,
            // compared by identifier.
            assert (p2.getFromStop().getIdentifier().equals(p1.getToStop().getIdentifier()));
        }

        mConnections = conns;
        return conns;
    }

    public String getDescription()
    {
        String ret = "\n";
        ret += String.format("● departureStop: %s\n", mDepartureStop.getLocalizedNamePretty());
        ret += String.format("● arrivalStop: %s\n", mArrivalStop.getLocalizedNamePretty());
        ret += String.format("● paths count: %d\n", mPaths.size());
        ret += String.format("● connections: %s\n", getConnections().toString());

        return ret;
    }

    public boolean constainsStationId(String stationId)
    {
        // Visits every stop of every path, so connection stops are seen twice; returns at the
        // first exact identifier match.
        Iterator<Path> paths = getPaths().iterator();
        while (paths.hasNext())
        {
            Path path = paths.next();
            Iterator<Stop> stops = path.getStops().iterator();
            while (stops.hasNext())
            {
                if (stops.next().getIdentifier().equals(stationId))
                {
                    return true;
                }
            }
        }
        return false;
    }

}
