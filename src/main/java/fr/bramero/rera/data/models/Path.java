/*
 * Models a run of consecutive tracks sharing one direction; its end stops and direction come from
 * the first and last tracks. getPathsWithTracks splits an ordered track list into such paths at
 * each change of direction, and the stop list is built once from the tracks and cached.
 */
package fr.bramero.rera.data.models;

import java.util.ArrayList;
import java.util.List;

public class Path extends Model
{
    private static final long serialVersionUID = -7219869621558189609L;

    private List<Track> mTracks;
    private List<Stop> mStops;

    public Path(List<Track> tracks)
    {
        Direction direction = null;
        for (Track t : tracks)
        {
            if (direction == null)
            {
                direction = t.getDirection();
            }
        }

        mTracks = tracks;
    }

    public List<Track> getTracks()
    {
        return mTracks;
    }

    public Stop getFromStop()
    {
        // Needs at least one track; an empty list throws IndexOutOfBoundsException here, in
        // getToStop and in getDirection.
        return mTracks.get(0).getFromStop();
    }

    public Stop getToStop()
    {
        return mTracks.get(mTracks.size() - 1).getToStop();
    }

    public Direction getDirection()
    {
        return mTracks.get(0).getDirection();
    }

    public List<Stop> getStops()
    {
        if (mStops != null)
        {
            return mStops;
        }

        // Each track's start stop plus the last track's end stop: tracks A→B, B→C give [A, B, C].
        List<Stop> stops = new ArrayList<Stop>();
        for (int i = 0; i < mTracks.size(); ++i)
        {
            Track t = mTracks.get(i);
            stops.add(t.getFromStop());
            if (i == mTracks.size() - 1)
            {
                stops.add(t.getToStop());
            }
        }

        mStops = stops;
        return stops;
    }

    public String getDescription()
    {
        String ret = "\n";
        ret += String.format("● from: %s\n", this.getFromStop().getLocalizedNamePretty());
        ret += String.format("● to: %s\n", this.getToStop().getLocalizedNamePretty());
        ret += String.format("● direction: %s\n", this.getDirection().getLocalizedName());
        ret += String.format("● tracks count: %d\n", mTracks.size());
        return ret;
    }

    public static List<Path> getPathsWithTracks(List<Track> tracks)
    {
        // Null input gives null and an empty list gives an empty list, so callers can tell them
        // apart.
        if (tracks == null)
        {
            return null;
        }

        if (tracks.size() == 0)
        {
            return new ArrayList<Path>();
        }

        List<Path> paths = new ArrayList<Path>();
        Direction currentDirection = tracks.get(0).getDirection();
        List<Track> currentTracksArray = null;

        for (Track track : tracks)
        {
            // Direction.equals compares identifiers; directions X, X, Y, X give three paths [X,X],
            // [Y], [X], since only adjacent tracks merge.
            if (track.getDirection().equals(currentDirection))
            {
                if (currentTracksArray == null)
                {
                    currentTracksArray = new ArrayList<Track>();
                }

                currentTracksArray.add(track);
            }
            else
            {
                // The first track always matches currentDirection, so the run is never null here.
                Path path = new Path(currentTracksArray);
                paths.add(path);

                currentTracksArray = new ArrayList<Track>();
                currentTracksArray.add(track);
                currentDirection = track.getDirection();
            }
        }

        // The last run is never added inside the loop; it always holds at least one track.
        if (currentTracksArray.size() > 0)
        {
            Path path = new Path(currentTracksArray);
            paths.add(path);
        }

        return paths;
    }

    public boolean pathContaineStop(Stop stop)
    {
        // Uses Stop.equals, so a stop matches by current or original identifier.
        for (int k = 0; k < getStops().size(); k++)
        {
            if (getStops().get(k).equals(stop))
            {
                return true;
            }
        }

        return false;
    }

}
