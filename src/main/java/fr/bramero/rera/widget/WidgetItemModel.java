/*
 * Holds one itinerary row for the widget: its endpoint names, flags, an error text and its
 * upcoming trains. It also builds the string id used to match rows against stored favourites and
 * itineraries.
 */
package fr.bramero.rera.widget;

import fr.bramero.rera.data.models.FavoriteItinerary;

import java.util.ArrayList;
import java.util.List;

public class WidgetItemModel {
	public String from, to, error;
	public boolean isRvb, isPertuabtion;
	public boolean isSwapped;
	
	List<TrainModel> trains = new ArrayList<>();
	
	/**
	 * The id is the two names joined, reversed when isSwapped. For example, from "A" and to "B"
	 * give "AB", or "BA" when swapped.
	 */
	public String getId(){
		if(isSwapped)
			return to + from;
		else
			return from + to;
	}
	
	public String getIdWithoutSwapping(){
		return from + to;
	}
	
	/**
	 * Builds the id in the same order as getId, from the stops' pretty names, so the two results
	 * can be compared with equals.
	 */
	public static String getIdFromFavouriteItinerary(FavoriteItinerary favouriteItinerary, final boolean swapped){
		if(swapped)
			return favouriteItinerary.getArrivalStop().getLocalizedNamePretty() + favouriteItinerary.getDepartureStop().getLocalizedNamePretty();
		else
			return favouriteItinerary.getDepartureStop().getLocalizedNamePretty() + favouriteItinerary.getArrivalStop().getLocalizedNamePretty();
	}
	
	public static class TrainModel {
		public final String favouriteId;
		public String estimatedTime, direction, mission, remark;
		public int estimatedTimeColor;
		
		public TrainModel(final String favouriteId){
			this.favouriteId = favouriteId;
		}
	}
}
