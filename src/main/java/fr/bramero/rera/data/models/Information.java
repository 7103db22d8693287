/*
 * A serializable model, through Model, with three string fields and their setters, plus a method
 * that compares all three.
 */
package fr.bramero.rera.data.models;

import android.text.TextUtils;

/**
 * Information banner: its type ("niveau1", "alerte" or other), title and optional link.
 */
public class Information extends Model
{
    /**
     * A fixed UID, so stored instances can still be read back after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 3215069347183406112L;

    private String mType;

    private String mTitle;

    private String mUrl;

    public String getType()
    {
        return mType;
    }

    public void setType(String type)
    {
        mType = type;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public void setUrl(String url)
    {
        mUrl = url;
    }

    /**
     * Same type, title and url; false for null.
     */
    public boolean sameInformation(Information other)
    {
        // TextUtils.equals treats two nulls as equal, so two banners that both lack a link match,
        // while a null url and an empty one do not.
        return other != null && TextUtils.equals(mType, other.mType)
                && TextUtils.equals(mTitle, other.mTitle) && TextUtils.equals(mUrl, other.mUrl);
    }
}
