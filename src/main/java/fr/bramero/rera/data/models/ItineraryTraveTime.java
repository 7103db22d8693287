/*
 * Pairs an itinerary with estimated and theoretical travel times, as summed by RealTimeData, and a
 * flag telling whether SNCF-managed stops are involved; the three-argument constructor sets the
 * flag false.
 */
package fr.bramero.rera.data.models;

public class ItineraryTraveTime extends TravelTime
{
    private static final long serialVersionUID = 4659846145332791891L;

    private Itinerary mItinerary;
    private final boolean containsSncf;

    public ItineraryTraveTime(Itinerary itinerary, float estimate, float theorical, boolean containsSncf)
    {
        super(estimate, theorical);
        mItinerary = itinerary;
        this.containsSncf = containsSncf;
    }

    public ItineraryTraveTime(Itinerary itinerary, float estimate, float theorical)
    {
        this(itinerary, estimate, theorical, false);
    }

    public Itinerary getItinerary()
    {
        return mItinerary;
    }

    public boolean containsSncf()
    {
        return containsSncf;
    }
}
