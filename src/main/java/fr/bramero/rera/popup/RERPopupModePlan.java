/*
 * Shows the plan-mode tutorial layout and records in DataController that it has been shown. When
 * the dialog is created, it tracks the page "tuto_bascule".
 */
package fr.bramero.rera.popup;

import android.content.Context;
import android.os.Bundle;

import fr.bramero.rera.R;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.helper.TrackerHelper;

public class RERPopupModePlan extends RERBasePopup {

	public RERPopupModePlan(Context context, Bundle bundle) {
		super(context);
		setContentView(R.layout.popup_mode_plan);
		DataController.getSharedInstance(context).setIsShowTutoModePlan(context, true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mActivity is null when the context was not an Activity.
		TrackerHelper.trackPage(mActivity, "tuto_bascule");
	}
}
