/*
 * Shows an error message from the bundle's "message" entry in the blue one-button layout.
 */
package fr.bramero.rera.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenbenor.utils.MSTVString;

import fr.bramero.rera.R;

public class RERPopupError extends RERBasePopup {

	private Button mButtonOk;
	private TextView mTextMessage;

	public RERPopupError(Context context, Bundle bundle) {
		super(context);

		this.setContentView(R.layout.popup_ok_blue);

		mButtonOk = findViewById(R.id.btn_ok);
		mTextMessage = findViewById(R.id.popup_content);

		// A null bundle throws here. A null or empty message keeps the layout's text.
		String message = bundle.getString("message");

		if (!MSTVString.isEmptyOrNull(message))
			mTextMessage.setText(message);

		View.OnClickListener buttonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == mButtonOk) {
					// Only the OK button notifies the listener, with BUTTON_NEGATIVE, after the
					// dialog closes. A back-key cancel closes it without a callback.
					dismiss();
					if(dismissListener != null){
						dismissListener.onClick(RERPopupError.this, DialogInterface.BUTTON_NEGATIVE);
					}
				}
			}
		};

		mButtonOk.setOnClickListener(buttonListener);
	}
}
