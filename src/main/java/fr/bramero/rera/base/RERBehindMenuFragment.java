/*
 * Builds the sliding menu's content: a list of page entries plus three fixed footer rows for
 * credits, legals and tutorial. A click on a list row or a footer row goes to the host activity,
 * but only when that activity implements IListener. The fragment remembers the selected page in
 * selectedPageId and uses it to paint that row black and the other rows transparent. Footer rows
 * are recoloured directly. List rows are recoloured by notifying the adapter, so that getView
 * repaints them. The list is rebuilt on each onStart, and the last-searched entry is left out when
 * there is no usable stored itinerary.
 */
package fr.bramero.rera.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fr.bramero.rera.R;
import fr.bramero.rera.data.Constants.PAGE_ID;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.helper.ApplicationPreferences;
import fr.bramero.rera.helper.HelperUtils;
import fr.bramero.rera.rvb.RVBHelper;

import java.util.Collection;
import java.util.List;

/**
 *  Fragment showing the items of the sliding menu.
 */
@SuppressLint("NewApi")
public class RERBehindMenuFragment extends Fragment {
	
	/**
	 *  The {@link ListView} used to hold the menu items.
	 */
	private ListView mMenuListView;
	
	/**
	 * The root view of the menu, holding the list and the footer items.
	 */
	private ViewGroup mViewGroup;

	private static final PAGE_ID[] LIST_MENU_ITEMS_DEBUG = { PAGE_ID.TraficGeneral,
	 PAGE_ID.TraficLastSearched, PAGE_ID.Favourites, PAGE_ID.MyRER, PAGE_ID.MyToken };
	
	/**
	 * The {@link PAGE_ID} to represent the list of menu items
	 */
	private static final PAGE_ID[] LIST_MENU_ITEMS = { PAGE_ID.TraficGeneral,
		 PAGE_ID.TraficLastSearched, PAGE_ID.Favourites, PAGE_ID.MyRER };
	
	/**
	 * Starts null, so no row is highlighted until there is a click or a call to setSelectedPageId.
	 */
	private PAGE_ID selectedPageId;
	
	
	/**
	 * Creates and returns the menu view.
	 * @param inflater The inflater used to inflate the views.
	 * @param container The view used to contain the menu.
	 * @param savedInstanceState The bundle of saved objects.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Each view creation stores this instance in the static Globals.menu.
		Globals.menu = this;
		 
		mViewGroup = ( ViewGroup ) inflater.inflate(R.layout.behind_menu_fragment, container, false);
		this.mMenuListView = mViewGroup.findViewById(R.id.menu_listView);
		// The list itself is hidden from accessibility; each row gets its own content description
		// in getView.
		ViewCompat.setImportantForAccessibility(mMenuListView,
		        ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		
		// Set the {@link AdapterView.OnItemClickListener} which wil be used when a row is selected in the menu.
		mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				IListener l = getListener();
				// If the host is not an IListener, the click is dropped and the selection and
				// highlight stay unchanged.
				if (l == null)
					return;
				MainMenuAdapter adapter = (MainMenuAdapter)parent.getAdapter();
				PAGE_ID pageId= adapter.getItem(position);
				PAGE_ID pRecordedSelectedPageID = selectedPageId; 
				// The selection changes before the listener runs, and the assignment after the
				// recolouring keeps the clicked page selected even if the listener calls
				// setSelectedPageId.
				selectedPageId = pageId;
				l.onBehindMenuItemClicked(RERBehindMenuFragment.this,pageId);
				updatedBGItemColour(pRecordedSelectedPageID, pageId);
				selectedPageId = pageId;
				
			}
		});
		
		// Find the footer containers and treat them as menu items
		View lViewGroup;
		// One listener serves all three footer rows and picks the page by view id. Recolouring
		// runs before selectedPageId changes, because updatedBGItemColour needs the old value to
		// clear the old highlight.
		View.OnClickListener listener = new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
					
				IListener l = getListener();
				if(l==null)return;
				int clickedViewId=v.getId();
				if(clickedViewId==R.id.container_credits)
				{
					updatedBGItemColour(selectedPageId, PAGE_ID.Credits);
					selectedPageId = PAGE_ID.Credits;
					l.onBehindMenuItemClicked(RERBehindMenuFragment.this,PAGE_ID.Credits);
				}
				else if(clickedViewId==R.id.container_legals)
				{
					updatedBGItemColour(selectedPageId, PAGE_ID.Disclaimer);
					selectedPageId = PAGE_ID.Disclaimer;
					l.onBehindMenuItemClicked(RERBehindMenuFragment.this,PAGE_ID.Disclaimer);
				}
				else if(clickedViewId==R.id.container_tutorial)
				{
					updatedBGItemColour(selectedPageId, PAGE_ID.Tutorial);
					selectedPageId = PAGE_ID.Tutorial;
					l.onBehindMenuItemClicked(RERBehindMenuFragment.this,PAGE_ID.Tutorial);
				}
				
			}
		};
		lViewGroup=mViewGroup.findViewById(R.id.container_credits);
		// The button string is appended to the description so that screen readers announce the row
		// as a button.
		lViewGroup.setContentDescription(getResources().getString(R.string.menu_credits_descrp) +
				getResources().getString(R.string.button));
		// initFooterView compares each row with selectedPageId, so on first creation, when the
		// selection is null, every footer starts transparent.
		initFooterView(lViewGroup, PAGE_ID.Credits);
		lViewGroup.setOnClickListener(listener);
		
		
			lViewGroup=mViewGroup.findViewById(R.id.container_legals);
			initFooterView(lViewGroup, PAGE_ID.Disclaimer);
			lViewGroup.setContentDescription(getResources().getString(R.string.menu_legals_descrp) +
					getResources().getString(R.string.button));
			lViewGroup.setOnClickListener(listener);
		
			lViewGroup=mViewGroup.findViewById(R.id.container_tutorial);
			initFooterView(lViewGroup, PAGE_ID.Tutorial);
			lViewGroup.setContentDescription(getResources().getString(R.string.menu_tutorial_descrp) +
					getResources().getString(R.string.button));
			lViewGroup.setOnClickListener(listener);
		
		return mViewGroup;
	}
	
	/**
	 * Clears the old footer highlight and paints the new footer black. A page that is not a footer
	 * is treated as a list row, whose colour comes from getView. For example, going from Credits
	 * to Favourites clears container_credits and then notifies the adapter, so the Favourites row
	 * repaints black.
	 */
	private void updatedBGItemColour(PAGE_ID previusPageId,PAGE_ID newPageId)
	{
		//will return if not yet initialized
		View parentView= getView();
		// Before the view exists, nothing is recoloured; callers have already stored the
		// selection, so rows pick it up when drawn.
		if(parentView==null)
			return;
		
		View v=null;
		boolean isNewIdWasMenuButton=false;
		boolean isPreviusIdWasMenuButton=false;
		if(previusPageId==PAGE_ID.Credits)
			v=parentView.findViewById(R.id.container_credits);
		else if(previusPageId==PAGE_ID.Disclaimer)
			v=parentView.findViewById(R.id.container_legals);
		else if(previusPageId==PAGE_ID.Tutorial)
			v=parentView.findViewById(R.id.container_tutorial);
		else
			isPreviusIdWasMenuButton=true;
		
		if(v!=null)
			v.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
			
		v=null;
		if(newPageId==PAGE_ID.Credits)
			v=parentView.findViewById(R.id.container_credits);
		else if(newPageId==PAGE_ID.Disclaimer)
			v=parentView.findViewById(R.id.container_legals);
		else if(newPageId==PAGE_ID.Tutorial)
			v=parentView.findViewById(R.id.container_tutorial);
		else
			isNewIdWasMenuButton=true;
		
		if(v!=null)
			v.setBackgroundColor(this.getResources().getColor(android.R.color.black));
		
		
		// The single | evaluates both flags; if either side is a list page, including a null
		// previous selection, the list is refreshed.
		if(isNewIdWasMenuButton| isPreviusIdWasMenuButton)
			((MainMenuAdapter) this.mMenuListView.getAdapter()).notifyDataSetChanged();
	}
	
	
	/**
	 * Fills a footer row with its icon, a grey multiply tint, its title and a highlight. An image
	 * id of 0 or less keeps the icon set by the layout.
	 */
	private void initFooterView(View layout,PAGE_ID pageId)
    {
		ImageView logoImageView = layout.findViewById(R.id.item_logo);
    	if(pageId.getImageResId()>0)
    		logoImageView.setImageResource(pageId.getImageResId());
    	logoImageView.setColorFilter(getResources().getColor(R.color.gray_light_darker), PorterDuff.Mode.MULTIPLY);
    	TextView textView = layout.findViewById(R.id.item_text);
    	textView.setText(pageId.getTitleResId());
    	if(selectedPageId == pageId)
    		layout.setBackgroundColor(getResources().getColor(android.R.color.black));
    	else
    		layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    	   
    }
	
	/**
	 * Returns the listener.
	 * @return The listener.
	 */
	IListener getListener() {
		// When the fragment is detached, getActivity is null, instanceof fails and the method
		// returns null.
		FragmentActivity activity = getActivity();
		return (activity instanceof IListener)
			? (IListener)activity
			: null;
	}
	
	/**
	 * Helper method responsible for setting the list view item adapter
	 */
	@SuppressWarnings("deprecation")
	private void initListAdapter() 
	{
		ApplicationPreferences appConfig = new ApplicationPreferences();
		DataController dataController = DataController.getSharedInstance();
		Itinerary lItinnerary=HelperUtils.loadLastSearchedItinerary(appConfig, dataController);
		
		//Get the menu adapter
		MainMenuAdapter adapter = new MainMenuAdapter(getActivity());

		// Loop through each of the items and add them to the adapter.
		for(PAGE_ID lPageId:LIST_MENU_ITEMS)
		{
			try
			{
				// The last searched page is hidden when there is no usable last searched itinerary
				if ((lItinnerary == null || RVBHelper.doesIteneraryContainRVB(lItinnerary)) && lPageId == PAGE_ID.TraficLastSearched)
				{
					continue;
				} 
			}
			catch (RVBHelper.NotInitialisedException e)
			{
				e.printStackTrace();
			}
			// Entries keep the order of LIST_MENU_ITEMS; with no saved itinerary, the list becomes
			// TraficGeneral, Favourites, MyRER.
			adapter.add(lPageId);
		}
		// Use the adapter for the ListView.
		mMenuListView.setAdapter(adapter);
	}
	
    @Override
    public void onStart()
    {
    	super.onStart();
        // Rebuilding the adapter each time the fragment starts keeps the last-searched entry in
        // step with the stored itinerary.
        initListAdapter();
    }
	
    /**
     * Sets the selection from outside without a click: it recolours from the previous value and
     * does not call the listener.
     */
    public void setSelectedPageId(PAGE_ID selectedPageId) 
    {
    	PAGE_ID lRecordesSelectedPageID = this.selectedPageId;
		this.selectedPageId = selectedPageId;
		updatedBGItemColour(lRecordesSelectedPageID, selectedPageId);
	}

	/**
	 * The interface definition for the listener when the view has been clicked or another action is fired. 
	 */
	public interface IListener {
		
		/**
		 * Receives the menu fragment and the chosen page, for list rows and footer rows alike.
		 */
		public void onBehindMenuItemClicked(RERBehindMenuFragment behindMenu,PAGE_ID pageId);
	}
	
	/**
	 *  MenuAdapter class is extending {@link ArrayAdapter} to work with a {@link ListView}.
	 */
	private class MainMenuAdapter extends ArrayAdapter<PAGE_ID> {

		public MainMenuAdapter(Context context) {
			// Passes resource id 0 because getView inflates the row layout itself.
			super(context, 0);
			
		}
		
		public void setData(List<PAGE_ID> data) 
	    {
			// Replaces the contents; a null list leaves the adapter empty.
			clear();
	        if (data != null) 
	        {
	        	addAll(data);
	        }
	     }
		@Override
		public void addAll(Collection<? extends PAGE_ID> collection) {
			// Uses the bulk addAll from Honeycomb on, and adds one item at a time on older
			// versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				super.addAll(collection);
			} else {
				for (PAGE_ID element : collection) {
					super.add(element);
				}
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Recycled rows are reused and a row is inflated only when none is given. Text,
			// description and background are set on every call, so a reused row does not keep them
			// from its previous entry.
			if (convertView == null) 
			{
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.behind_menu_item, parent, false);
			}
			// Lookup the view elements for populating the data
			PAGE_ID pageId = getItem(position);
			ImageView logoImageView = convertView.findViewById(R.id.item_logo);
			
			if(pageId.getImageResId()>0)
				logoImageView.setImageResource(pageId.getImageResId());
			
			TextView textView = convertView.findViewById(R.id.item_text);
			textView.setText(pageId.getTitleResId());
			// The favourites row is recognised by comparing its shown text with the favourites
			// string, and it gets its own description; other rows use their title plus the button
			// suffix.
			if(textView.getText().toString().equals(getResources().getString(R.string.menu_favourites)))
	    	{
	    		textView.setContentDescription(getResources().getString(R.string.menu_favourites_descrp) +
						getResources().getString(R.string.button));
	    	}
	    	else
	    		textView.setContentDescription(textView.getText() + 
					getResources().getString(R.string.button));
			if(selectedPageId == pageId)
				convertView.setBackgroundColor(getResources().getColor(android.R.color.black));
	    	else
	    		convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			
			return convertView;
		}
		
		
		
	}	

}
