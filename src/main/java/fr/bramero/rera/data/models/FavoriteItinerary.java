/*
 * Adds a creation date and two public flags to an itinerary: availability, true by default, and
 * perturbation, which callers set directly.
 */
package fr.bramero.rera.data.models;

import java.util.Date;
import java.util.List;

public class FavoriteItinerary extends Itinerary
{
    private static final long serialVersionUID = -5454083762100386799L;
    private Date mCreationDate;
    public boolean available = true;
    public boolean isPerturbed;

    public FavoriteItinerary(Stop departure, Stop arrival, List<Path> paths, Date creationDate)
    {
        super(departure, arrival, paths);
        mCreationDate = creationDate;
    }

    public Date getCreationDate()
    {
        return mCreationDate;
    }

}
