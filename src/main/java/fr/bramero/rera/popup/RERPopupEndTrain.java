/*
 * Shows the blue one-button layout with its end-of-train element visible and the end-of-train
 * text. However the popup closes, the dismiss override notifies dismissListener with
 * BUTTON_NEGATIVE.
 */
package fr.bramero.rera.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.bramero.rera.R;

public class RERPopupEndTrain extends RERBasePopup {

	private Button mButtonOk;

	/**
	 * The bundle is never read, so it may be null.
	 */
	public RERPopupEndTrain(Context context,Bundle bundle) {
		
		super(context);
		
		this.setContentView(R.layout.popup_ok_blue);
		
		this.findViewById(R.id.end_train).setVisibility(View.VISIBLE);
		TextView popup_content = this.findViewById(R.id.popup_content);
		popup_content.setText(context.getResources().getString(R.string.trafic_end_train));

		mButtonOk = findViewById(R.id.btn_ok);

		View.OnClickListener buttonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tap only dismisses. The notification comes from dismiss itself, so the
				// listener is not called twice.
				if (v == mButtonOk) {
					dismiss();
				}
			}
		};

		mButtonOk.setOnClickListener(buttonListener);



	}

	/**
	 * Every dismissal notifies the listener, including cancel by back press, because cancel() goes
	 * through dismiss().
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if (dismissListener != null) {
			dismissListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
		}
	}
}
