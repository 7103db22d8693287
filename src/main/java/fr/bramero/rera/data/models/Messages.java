/*
 * A serializable wrapper around a list of Message that starts empty; setMessages replaces the list
 * itself, so it can also store null.
 */
package fr.bramero.rera.data.models;

import java.util.ArrayList;
import java.util.List;

public class Messages extends Model
{
    private static final long serialVersionUID = -2408913547720153839L;

    private List<Message> mMessages = new ArrayList<>();

    public List<Message> getMessages()
    {
        return mMessages;
    }

    public void setMessages(List<Message> messages)
    {
        mMessages = messages;
    }
}
