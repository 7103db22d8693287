/*
 * Shows a one-button alert whose text comes from the bundle's "message" entry. The OK button only
 * closes it and does not call dismissListener.
 */
package fr.bramero.rera.popup;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenbenor.utils.MSTVString;

import fr.bramero.rera.R;

public class RERAlertPopup extends RERBasePopup{

	private Button mButtonOk;
	private TextView mTextMessage;

	public RERAlertPopup(Context context, Bundle bundle) {
		super(context);

		this.setContentView(R.layout.popup_alert);

		mButtonOk = findViewById(R.id.button_ok);
		mTextMessage = this.findViewById(R.id.text_message);

		// A null bundle throws here. A null or empty message keeps the text the layout already
		// holds.
		String message = bundle.getString("message");

		if (!MSTVString.isEmptyOrNull(message))
			mTextMessage.setText(message);

		View.OnClickListener buttonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == mButtonOk) {
					dismiss();
				}
			}
		};

		mButtonOk.setOnClickListener(buttonListener);
	}
}
