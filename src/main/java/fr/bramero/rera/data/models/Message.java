/*
 * Holds one traffic message: its text, display layout, type, gravity, priority and the
 * stop-and-line pairs it concerns. The static parsers turn raw string codes into the enums and
 * bounded integers, falling back to an undefined value or -1 when input is absent. Concerned stops
 * are stored as string keys built by keyForStopId, so both adding and lookup must go through that
 * same format.
 */
package fr.bramero.rera.data.models;

import com.fenbenor.utils.MSTVString;

import java.util.HashMap;

public class Message extends Model
{
    private static final long serialVersionUID = 8974453338400461386L;

    private String mIdentifier;

    private String mContent;

    private MessageLayout mLayout;

    private MessageType mType;

    private int mGravity;

    private int mPriority;

    /**
     * Used as a set: only keys matter, and values are always empty strings. Stays null until the
     * first addConcernedStop call.
     */
    private HashMap<String, String> mConcernedStops;

    public enum MessageLayout
    {
        MessageLayoutUndefined, MessageLayout4lines, MessageLayout5lines, MessageLayout6lines, MessageLayout7lines, MessageLayout8lines, MessageLayoutFullScreen, MessageLayoutSight
    };

    public enum MessageType
    {
        MessageTypeUndefined, MessageTypeInformation, MessageTypeDisturbance, MessageTypeEmergency
    };

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public void setIdentifier(String mIdentifier)
    {
        this.mIdentifier = mIdentifier;
    }

    public String getContent()
    {
        return mContent;
    }

    public void setContent(String mContent)
    {
        this.mContent = mContent;
    }

    public int getGravity()
    {
        return mGravity;
    }

    public void setGravity(int mGravity)
    {
        this.mGravity = mGravity;
    }

    public int getPriority()
    {
        return mPriority;
    }

    public void setPriority(int mPriority)
    {
        this.mPriority = mPriority;
    }

    public MessageType getType()
    {
        return mType;
    }

    public void setType(MessageType mType)
    {
        this.mType = mType;
    }

    public MessageLayout getLayout()
    {
        return mLayout;
    }

    public void setLayout(MessageLayout mLayout)
    {
        this.mLayout = mLayout;
    }

    public static String keyForStopId(String stationId, String lineId)
    {
        // Station 12 and line A give "stop:12 // dir:A"; adding and checking both build keys here,
        // so they always match.
        return String.format("stop:%s // dir:%s", stationId, lineId);
    }

    public void addConcernedStop(String stationId, String lineId)
    {
        if (mConcernedStops == null)
        {
            mConcernedStops = new HashMap<String, String>();
        }

        String key = keyForStopId(stationId, lineId);
        // Adding the same stop and line twice keeps a single entry.
        mConcernedStops.put(key, "");
    }

    public boolean isStopConcerned(Stop stop, Direction line)
    {
        // The line is matched on its Direction identifier. If no stop was ever added the map is
        // still null, so this throws NullPointerException rather than returning false.
        String key = keyForStopId(stop.getIdentifier(), line.getIdentifier());
        return mConcernedStops.containsKey(key);
    }

    public int getConcernedStopsCount()
    {
        // No concerned stops recorded => Count = 0
        if (mConcernedStops == null)
        {
            return 0;
        }

        return mConcernedStops.size();
    }

    /*
     * |
     * | Static helpers
     * |
     */
    public static MessageLayout getMessageLayoutForString(String layoutString)
    {
        // Null or any unknown code leaves the layout undefined; digits 4 to 8 pick a line-count
        // layout, "p" full screen and "m" sight.
        MessageLayout layout = MessageLayout.MessageLayoutUndefined;
        if (layoutString == null)
        {
            return layout;
        }

        if (layoutString.equals("4"))
        {
            layout = MessageLayout.MessageLayout4lines;
        }
        else if (layoutString.equals("5"))
        {
            layout = MessageLayout.MessageLayout5lines;
        }
        else if (layoutString.equals("6"))
        {
            layout = MessageLayout.MessageLayout6lines;
        }
        else if (layoutString.equals("7"))
        {
            layout = MessageLayout.MessageLayout7lines;
        }
        else if (layoutString.equals("8"))
        {
            layout = MessageLayout.MessageLayout8lines;
        }
        else if (layoutString.equals("p"))
        {
            layout = MessageLayout.MessageLayoutFullScreen;
        }
        else if (layoutString.equals("m"))
        {
            layout = MessageLayout.MessageLayoutSight;
        }

        return layout;
    }

    public static MessageType getMessageTypeForString(String typeString)
    {
        // Matching is exact and case-sensitive; any other string or null gives the undefined type.
        MessageType type = MessageType.MessageTypeUndefined;
        if (typeString == null)
        {
            return type;
        }

        if (typeString.equals("information"))
        {
            type = MessageType.MessageTypeInformation;
        }
        else if (typeString.equals("perturbation"))
        {
            type = MessageType.MessageTypeDisturbance;
        }
        else if (typeString.equals("urgence"))
        {
            type = MessageType.MessageTypeEmergency;
        }

        return type;
    }

    public static int getGravityForString(String gravityString)
    {
        // -1 is returned when MSTVString.isEmptyOrNull accepts the input; otherwise the parsed
        // number is clamped to 1..3, so "7" gives 3 and "0" gives 1. Non-numeric text makes
        // Integer.parseInt throw NumberFormatException.
        int gravity = -1;
        if (MSTVString.isEmptyOrNull(gravityString))
        {
            return gravity;
        }

        gravity = Integer.parseInt(gravityString);
        gravity = Math.min(gravity, 3);
        gravity = Math.max(gravity, 1);

        return gravity;
    }

    public static int getPriorityForString(String priorityString)
    {
        // Same scheme as gravity but clamped to 0..99: "150" gives 99 and "-4" gives 0.
        int priority = -1;
        if (MSTVString.isEmptyOrNull(priorityString))
        {
            return priority;
        }

        priority = Integer.parseInt(priorityString);
        priority = Math.min(priority, 99);
        priority = Math.max(priority, 0);

        return priority;
    }
}
