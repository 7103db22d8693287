/*
 * Models one directed segment between two stops, tagged with its direction; its identifier keys
 * travel times in RealTimeData and is also its string form. There are no setters, so fields stay
 * as constructed.
 */
package fr.bramero.rera.data.models;

public class Track extends Model
{
    private static final long serialVersionUID = 9117111131662264364L;

    private String mIdentifier;
    private Stop mFromStop;
    private Stop mToStop;
    private Direction mDirection;

    public Track(String identifier, Direction direction, Stop fromStop, Stop toStop)
    {
        mIdentifier = identifier;
        mDirection = direction;
        mFromStop = fromStop;
        mToStop = toStop;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public Stop getFromStop()
    {
        return mFromStop;
    }

    public Stop getToStop()
    {
        return mToStop;
    }

    public Direction getDirection()
    {
        return mDirection;
    }

    @Override
    public String toString()
    {
        return mIdentifier;
    }
}
