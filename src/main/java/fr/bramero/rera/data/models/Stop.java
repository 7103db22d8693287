/*
 * Models a station with a current and an optional original identifier, its managing operator,
 * names and location. Two stops are equal when an identifier of one matches the current or
 * original identifier of the other. The location is serialized by hand as two doubles after the
 * default fields, so writeObject and readObject must keep the same order.
 */
package fr.bramero.rera.data.models;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Stop extends Model
{
    private static final long serialVersionUID = 4782574814902484821L;

    private String mIdentifier;

    private Manager mManager;

    /**
     * Transient because writeObject writes it by hand; a null location makes that write and
     * getDescription throw.
     */
    private transient LatLng mLocation;

    private String originalIdentifier;

    private String mLocalizedName;

    private String mLocalizedNamePretty;

    public String getOriginalIdentifier()
    {
        return originalIdentifier;
    }

    public void setOriginalIdentifier(String originalIdentifier)
    {
        this.originalIdentifier = originalIdentifier;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public void setIdentifier(String identifier)
    {
        mIdentifier = identifier;
    }

    public String getLocalizedName()
    {
        return mLocalizedName;
    }

    public void setLocalizedName(String mLocalizedName)
    {
        this.mLocalizedName = mLocalizedName;
    }

    public String getLocalizedNamePretty()
    {
        return mLocalizedNamePretty;
    }

    public void setLocalizedNamePretty(String mLocalizedNamePretty)
    {
        // Replaces the full-width hyphen-minus with an ASCII hyphen before storing; a null name
        // throws NullPointerException.
        this.mLocalizedNamePretty = mLocalizedNamePretty.replace("－", "-");
    }

    public LatLng getLocation()
    {
        return mLocation;
    }

    public void setLocation(LatLng mLocation)
    {
        this.mLocation = mLocation;
    }

    public Manager getManager()
    {
        return mManager;
    }

    public void setManager(Manager mManager)
    {
        this.mManager = mManager;
    }

    /**
     * This stop needs a non-null current identifier; the original one may be null. hashCode uses
     * only the current identifier.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // A stop with identifier B and original A equals a stop with identifier A, and also one
        // with identifier C whose original is A.
        Stop other = (Stop) obj;
        // Match on either the current or the original identifier of both stops
        if (mIdentifier.equals(other.mIdentifier) || originalIdentifier != null && originalIdentifier.equals(other.mIdentifier)
                || originalIdentifier != null && originalIdentifier.equals(other.originalIdentifier)
                || mIdentifier.equals(other.originalIdentifier))
        {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return mIdentifier.hashCode();
    }

    public String getDescription()
    {
        String ret = "\n";
        ret += String.format("● localizedName: %s\n", mLocalizedName);
        ret += String.format("● localizedNamePretty: %s\n", mLocalizedNamePretty);
        ret += String.format("● manager: %s\n", mManager.toString());
        ret += String.format("● identifier: %s\n", mIdentifier);
        ret += String.format("● original identifier: %s\n", originalIdentifier);
        // Three decimals per coordinate; mManager and mLocation must be non-null or this throws.
        ret += String.format("● location: (%.3f, %.3f)\n", mLocation.latitude, mLocation.longitude);
        return ret;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Default fields first, then latitude and longitude; readObject must read in exactly this
        // order.
        out.defaultWriteObject();
        out.writeDouble(mLocation.latitude);
        out.writeDouble(mLocation.longitude);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Java evaluates arguments left to right, so the first double read is the latitude,
        // matching the write order.
        mLocation = new LatLng(in.readDouble(), in.readDouble());
    }
}
