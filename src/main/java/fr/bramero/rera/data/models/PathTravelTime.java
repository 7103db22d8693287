/*
 * Pairs a path with estimated and theoretical times, as built by
 * RealTimeData.getTravelTimeForPath, and whether a track end is SNCF-managed; the three-argument
 * constructor sets the flag false.
 */
package fr.bramero.rera.data.models;

public class PathTravelTime extends TravelTime
{
    private static final long serialVersionUID = 7329104832329845244L;

    private Path mPath;
    private final boolean containsSncf;

    public PathTravelTime(Path path, float estimate, float theorical, boolean containsSncf)
    {
        super(estimate, theorical);
        this.mPath = path;
        this.containsSncf = containsSncf;
    }

    public PathTravelTime(Path path, float estimate, float theorical)
    {
        this(path, estimate, theorical, false);
    }

    public Path getPath()
    {
        return mPath;
    }

    public boolean containsSncf()
    {
        return containsSncf;
    }
}
