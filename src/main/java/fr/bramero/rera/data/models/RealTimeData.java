/*
 * Snapshot of downloaded real-time data: trains and per-track travel times, each indexed by
 * identifier, plus the download date. A path's time is summed over its tracks and an itinerary's
 * over its paths, so an itinerary total is the sum of all its track entries.
 */
package fr.bramero.rera.data.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RealTimeData extends Model
{
    private static final long serialVersionUID = 859382840289775917L;

    private HashMap<String, Train> mTrainById;
    private HashMap<String, TrackTraveTime> mTrackTraveTimeById;
    private Date mDownloadDate;

    public RealTimeData(HashMap<String, Train> trains, HashMap<String, TrackTraveTime> trackTravelTimes, Date downloadDate)
    {
        mTrainById = trains;
        mTrackTraveTimeById = trackTravelTimes;
        mDownloadDate = downloadDate;
    }

    public HashMap<String, Train> getTrainById()
    {
        return mTrainById;
    }

    public HashMap<String, TrackTraveTime> getTrackTraveTimeById()
    {
        return mTrackTraveTimeById;
    }

    public Date getDownloadDate()
    {
        return mDownloadDate;
    }

    public TrackTraveTime getTravelTimeForTrack(Track track)
    {
        // Returns null when the track has no entry; throws NullPointerException if no map was
        // supplied.
        return mTrackTraveTimeById.get(track.getIdentifier());
    }

    public List<TrackTraveTime> getTrackTraveTimes()
    {
        if (mTrackTraveTimeById == null)
        {
            return null;
        }

        // A new list of the map's values in no defined order, so changing it leaves the map
        // untouched.
        return new ArrayList<TrackTraveTime>(mTrackTraveTimeById.values());
    }

    public List<Train> getTrains()
    {
        if (mTrainById == null)
        {
            return null;
        }

        return new ArrayList<Train>(mTrainById.values());
    }

    public Train getTrainWithIdentifier(String identifier)
    {
        return mTrainById.get(identifier);
    }

    public PathTravelTime getTravelTimeForPath(Path path)
    {
        float totalTime = 0;
        float totalTheorical = 0;
        boolean containsSncf = false;

        for (Track track : path.getTracks())
        {
            TrackTraveTime trackTime = this.getTravelTimeForTrack(track);
            // The SNCF flag is set if either end of any track is SNCF-managed, even for tracks
            // missing from the data.
            containsSncf |= track.getFromStop().getManager() == Manager.ManagerSNCF || track.getToStop().getManager() == Manager.ManagerSNCF;
            // Tracks without data add nothing: estimates 120 and 90 plus one unknown track give
            // 210, and a path with no known track gives 0 for both times.
            if (trackTime != null)
            {
                totalTime += trackTime.getEstimate();
                totalTheorical += trackTime.getTheorical();
            }
        }

        return new PathTravelTime(path, totalTime, totalTheorical, containsSncf);
    }

    public ItineraryTraveTime getTravelTomeForItinerary(Itinerary itinerary)
    {
        float totalTime = 0;
        float totalTheorical = 0;
        boolean containsSncf = false;

        for (Path path : itinerary.getPaths())
        {
            PathTravelTime pathTime = this.getTravelTimeForPath(path);
            totalTime += pathTime.getEstimate();
            totalTheorical += pathTime.getTheorical();
            containsSncf |= pathTime.containsSncf();
        }

        return new ItineraryTraveTime(itinerary, totalTime, totalTheorical, containsSncf);
    }
}
