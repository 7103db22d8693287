/*
 * Binds one itinerary row in the configuration list: it shows the two endpoint names and a
 * checkbox, and forwards both row taps and checkbox toggles to one Listener. Setters return this,
 * so the adapter can chain setBackgroundColor, bind and showChecked or hideChecked. bind must come
 * first so that the listener is set.
 */
package fr.bramero.rera.widget;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.bramero.rera.R;
import fr.bramero.rera.widget.helper.ItemTouchHelperViewHolder;

public class WidgetItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
	
	private final TextView from;
	
	private final TextView to;
	
	private final TextView direction;
	
	private final CheckBox checkbox;
	
	private Listener onClickListener;
	
	private int backgroundColor = Color.parseColor("#e8f1f8");
	
	/**
	 * Calls onClickListener, so a checkbox toggle acts like a row tap. It relies on bind having
	 * set that listener.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			onClickListener.onMainClicked(WidgetItemViewHolder.this);
		}
	};
	
	public WidgetItemViewHolder(View itemView) {
		super(itemView);
		
		from = itemView.findViewById(R.id.text_depart);
		to = itemView.findViewById(R.id.text_arrivee);
		direction = itemView.findViewById(R.id.text_direction);
		checkbox = itemView.findViewById(R.id.chkbox_favourited);
	}
	
	public WidgetItemViewHolder setBackgroundColor(final int backgroundColor){
		this.backgroundColor = backgroundColor;
		
		return this;
	}
	
	public WidgetItemViewHolder showChecked(){
		// The listener is detached while the state is set in code, so redrawing a row does not
		// fire onMainClicked and change the picks. It is attached again afterwards.
		checkbox.setOnCheckedChangeListener(null);
		
		checkbox.setChecked(true);
		
		checkbox.setOnCheckedChangeListener(onCheckedChangeListener);
		
		return this;
	}
	
	public WidgetItemViewHolder hideChecked(){
		// Uses the same detach-and-reattach steps as showChecked, so clearing the box in code does
		// not count as a click.
		checkbox.setOnCheckedChangeListener(null);
		
		checkbox.setChecked(false);
		
		checkbox.setOnCheckedChangeListener(onCheckedChangeListener);
		
		return this;
	}
	
	/**
	 * A disabled checkbox is drawn at half opacity so it looks inactive.
	 */
	public WidgetItemViewHolder enableCheckbox(final boolean state){
		checkbox.setEnabled(state);
		if(state) checkbox.setAlpha(1);
		else checkbox.setAlpha(.5f);
		
		return this;
	}
	
	/**
	 * Points both the row click and the checkbox at the given listener, so a recycled holder drops
	 * the previous row's listener.
	 */
	public WidgetItemViewHolder bind(final WidgetItemModel model, final Listener onClickListener){
		this.onClickListener = onClickListener;
		
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onClickListener.onMainClicked(WidgetItemViewHolder.this);
			}
		});
		
		checkbox.setOnCheckedChangeListener(onCheckedChangeListener);
		
		from.setText(model.from);
		to.setText(model.to);
		
		return this;
	}
	
	@Override
	public void onItemSelected() {
		//Unused but required
	}
	
	@Override
	public void onItemClear() {
		//Unused but required
	}
	
	/**
	 * onMainClicked receives the holder so the caller can read its adapter position, and the
	 * configuration adapter leaves onDragTouched empty.
	 */
	public interface Listener {
		void onMainClicked(final RecyclerView.ViewHolder holder);
		
		void onDragTouched(final RecyclerView.ViewHolder holder);
	}
}
