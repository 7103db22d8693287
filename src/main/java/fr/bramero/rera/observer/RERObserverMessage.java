/*
 * Event envelope that RERObservableData hands to its observers, made of an int code and an untyped
 * payload. Observers branch on getMessageCode and cast getData to the type that the sender used
 * for that code. For example, the payload is an Itinerary for UPDATE_CURRENT_ITINERARY, a List of
 * Itinerary for TRIGGER_ADD_TO_FAV, and null for several triggers.
 */
package fr.bramero.rera.observer;

public class RERObserverMessage {
	
	/**
	 * Codes 0 to 5 announce that a stored value changed, and codes 11 to 22 announce one-off
	 * events. All values must stay distinct so that observers can tell them apart.
	 */
	public static final int UPDATE_CURRENT_ITINERARY = 0;
	public static final int UPDATE_CURRENT_PATH = 1;
	public static final int UPDATE_CURRENT_INFORMATION = 3;
	public static final int UPDATE_CURRENT_MESSAGE = 4;
	public static final int UPDATE_CURRENT_FOLLOWTRAIN = 5;
	
	public static final int TRIGGER_CLOSE_SEARCH_ACTIVITY = 11;
	public static final int TRIGGER_SHOW_ADD_TO_FAV = 12;
	public static final int TRIGGER_ADD_TO_FAV = 13;
	public static final int TRIGGER_OPEN_TRAIN_LIST = 14;
	public static final int TRIGGER_CLOSE_TRAIN_LIST = 15;
	public static final int TRIGGER_OPEN_CORRESPONDANT_POPUP = 16;
	public static final int TRIGGER_REALTIME_UPDATE = 17;
	public static final int TRIGGER_WEATHER_UPDATE = 18;
	public static final int TRIGGER_FAV_ITEM_CLICK = 19;
	public static final int TRIGGER_FAV_ITEM_DELETE = 20;
	public static final int TRIGGER_SET_OPENGL_LOCATION = 21;
	public static final int TRIGGER_UPDATE_TRAIN_LIST = 22;

	private int mMessageCode;
	/**
	 * Can be null, both for cleared values and for triggers without data.
	 */
	private Object mData = null;

	public RERObserverMessage( int messageCode, Object data ) {
		this.mMessageCode = messageCode;
		this.mData = data;
	}
	
	public int getMessageCode() {
		return mMessageCode;
	}

	public Object getData() {
		return mData;
	}
}
