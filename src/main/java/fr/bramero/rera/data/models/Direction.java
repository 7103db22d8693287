/*
 * Holds a direction's identifier and localized name; equality and hashing use only the identifier,
 * so separately built directions with the same identifier are equal.
 */
package fr.bramero.rera.data.models;

public class Direction extends Model
{
    private static final long serialVersionUID = 2177041547205623130L;

    private String mIdentifier = null;
    private String mLocalizedName = null;

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public void setIdentifier(String mIdentifier)
    {
        this.mIdentifier = mIdentifier;
    }

    public String getLocalizedName()
    {
        return mLocalizedName;
    }

    public void setLocalizedName(String mLocalizedName)
    {
        this.mLocalizedName = mLocalizedName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Both sides need a non-null identifier, otherwise this line and hashCode throw
        // NullPointerException; the localized name never affects equality.
        Direction other = (Direction) obj;
        return mIdentifier.equals(other.mIdentifier);
    }

    @Override
    public int hashCode()
    {
        return mIdentifier.hashCode();
    }
}
