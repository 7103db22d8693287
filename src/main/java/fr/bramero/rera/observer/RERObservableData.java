/*
 * Holds the shared UI state that screens and the renderer read: app mode, current itinerary,
 * selected path, information, message, followed train and two flags. The itinerary, path,
 * information, message and followed-train setters store the value and then broadcast a
 * RERObserverMessage carrying the matching code and the new value. The trigger methods broadcast
 * an event without storing anything. Each broadcast calls setChanged first, because
 * java.util.Observable skips notifyObservers otherwise.
 */
package fr.bramero.rera.observer;

import android.location.Location;

import fr.bramero.rera.data.models.FavoriteItinerary;
import fr.bramero.rera.data.models.Information;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.Message;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.Train;
import fr.bramero.rera.data.models.Weather;

import java.util.List;
import java.util.Observable;

public class RERObservableData extends Observable {


	/**
	 * In Perturbation mode the renderer sends an empty itinerary to the engine instead of the
	 * current path's stops.
	 */
	public enum APP_MODE {
		Normal,
		Perturbation
	}

	/**
	 * Changing the mode notifies no observer, so readers must query getAppMode themselves.
	 */
	private APP_MODE currentAppMode = APP_MODE.Normal;

	public void setAppMode(APP_MODE currentAppMode) {
		this.currentAppMode = currentAppMode;
	}

	public APP_MODE getAppMode() {
		return this.currentAppMode;
	}

	public boolean showNoTrainsPopup = true;

	private Itinerary mCurrentItinerary = null;
	private Path mCurrentPath = null;
	/**
	 * Reset to false on every setCurrentItinerary and otherwise changed only through
	 * setUserSelectedPath.
	 */
	private boolean mUserSelectedPath = false;
	private Information mCurrentInformation = null;
	private Message mCurrentMessage = null;
	private Train mCurrentFollowTrain = null;
	/**
	 * A plain flag with no broadcast; showing the popup itself goes through
	 * triggerShowAddToFavPopup.
	 */
	private boolean mIsShowAddToFav = false;

	public boolean isShowAddToFav() {
		return mIsShowAddToFav;
	}

	public void setIsShowAddToFav(boolean isShowAddToFav) {
		this.mIsShowAddToFav = isShowAddToFav;
	}

	public Itinerary getCurrentItinerary() {
		return mCurrentItinerary;
	}

	/**
	 * For a non-null itinerary, observers receive three notifications in this order:
	 * UPDATE_CURRENT_FOLLOWTRAIN with null, then UPDATE_CURRENT_PATH with the first path, then
	 * UPDATE_CURRENT_ITINERARY. For null they receive UPDATE_CURRENT_FOLLOWTRAIN with null, then
	 * UPDATE_CURRENT_ITINERARY with null.
	 */
	public void setCurrentItinerary(Itinerary currentItinerary) {
		this.mCurrentItinerary = currentItinerary;
		mUserSelectedPath = false;
		// A non-null itinerary must have at least one path, since get(0) throws on an empty list.
		// On null, the previous path is kept and only the followed train is cleared.
		if (this.mCurrentItinerary != null)
			this.setCurrentPath(mCurrentItinerary.getPaths().get(0));
		else
			this.setCurrentFollowTrain(null);
		
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.UPDATE_CURRENT_ITINERARY, mCurrentItinerary));
	}

	public Path getCurrentPath() {
		return mCurrentPath;
	}

	/**
	 * The followed train is cleared before the path is broadcast, because a train followed on the
	 * old path no longer applies. mUserSelectedPath is not touched here, so callers set it
	 * separately.
	 */
	public void setCurrentPath(Path currentPath) {
		this.mCurrentPath = currentPath;
		this.setCurrentFollowTrain(null);		
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.UPDATE_CURRENT_PATH, mCurrentPath));
	}

	public Information getCurrentInformation() {
		return mCurrentInformation;
	}
	
	public void setUserSelectedPath(boolean mUserSelectedPath) {
		this.mUserSelectedPath = mUserSelectedPath;
	}
	
	public boolean userSelectedPath() {
		return this.mUserSelectedPath;
	}


	public void setCurrentInformation(Information currentInformation) {
		this.mCurrentInformation = currentInformation;		
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.UPDATE_CURRENT_INFORMATION, mCurrentInformation));
	}

	public Message getCurrentMessage() {
		return mCurrentMessage;
	}

	public void setCurrentMessage(Message currentMessage) {
		this.mCurrentMessage = currentMessage;
		
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.UPDATE_CURRENT_MESSAGE, mCurrentMessage));
	}

	public Train getCurrentFollowTrain() {
		return mCurrentFollowTrain;
	}

	/**
	 * Broadcasts even when the new train equals the current one; null means no train is followed.
	 */
	public void setCurrentFollowTrain(Train currentTrain) {
		this.mCurrentFollowTrain = currentTrain;
		
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.UPDATE_CURRENT_FOLLOWTRAIN, mCurrentFollowTrain));
	}
	
	/**
	 * Trigger methods change no state. Several of them send a null payload, so observers must not
	 * read data for these codes.
	 */
	public void triggerCloseSearchActivity() {
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.TRIGGER_CLOSE_SEARCH_ACTIVITY, null));
	}
	
	public void triggerShowAddToFavPopup() {
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.TRIGGER_SHOW_ADD_TO_FAV, null));	
	}
	
	/**
	 * The list is passed to observers as given, and observers share the caller's instance.
	 */
	public void triggerAddToFavorite(List< Itinerary > itineraries) {
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.TRIGGER_ADD_TO_FAV, itineraries));	
	}
	
	public void triggerOpenTranList() {
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.TRIGGER_OPEN_TRAIN_LIST, null));	
	}

	public void triggerCloseTrainList() {
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.TRIGGER_CLOSE_TRAIN_LIST, null));	
	}

	public void triggerCorrespondantPopup() {
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.TRIGGER_OPEN_CORRESPONDANT_POPUP, null));	
	}

	public void triggerRealTimeUpdate() {
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.TRIGGER_REALTIME_UPDATE, null));
	}
	
	public void triggerWeatherUpdate(Weather weather) {
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.TRIGGER_WEATHER_UPDATE, weather));
	}
	
	public void triggerFavoriteItemClick(FavoriteItinerary itinerary) {
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.TRIGGER_FAV_ITEM_CLICK, itinerary));
	}
	
	public void triggerFavoriteItemDelete(FavoriteItinerary itinerary) {
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.TRIGGER_FAV_ITEM_DELETE, itinerary));
	}

	/**
	 * Carries the location in the message payload; the observer side decides what reaches the
	 * renderer.
	 */
	public void triggerSetLocationForOPENGL(Location location) {
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.TRIGGER_SET_OPENGL_LOCATION, location));
	}

	
	public void triggerTrainListRefresh() {
		this.setChanged();
		this.notifyObservers(new RERObserverMessage(RERObserverMessage.TRIGGER_UPDATE_TRAIN_LIST, null));	
	}

}
