/*
 * An immutable pair of latitude and longitude; both final fields are set once by the constructor
 * and read directly.
 */
package fr.bramero.rera.data.models;

/**
 * A position in degrees. Not serializable: Stop writes the two values itself.
 */
public class LatLng
{
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
