/*
 * Pairs one track with its estimated and theoretical travel times; RealTimeData looks these up by
 * the track's identifier.
 */
package fr.bramero.rera.data.models;

public class TrackTraveTime extends TravelTime
{
    private static final long serialVersionUID = 3445134286602923724L;

    private Track mTrack;

    public TrackTraveTime(Track track, float estimate, float theorical)
    {
        super(estimate, theorical);
        this.mTrack = track;
    }

    public Track getTrack()
    {
        return mTrack;
    }
}
