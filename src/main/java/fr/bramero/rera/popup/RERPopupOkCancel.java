/*
 * Confirm popup in two styles: OK loads the single-button layout and OKCANCEL the two-button one.
 * Setters fill in the title, message and button labels after construction. Each button closes the
 * popup, then calls dismissListener with BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package fr.bramero.rera.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenbenor.utils.log.Log;

import fr.bramero.rera.R;

public class RERPopupOkCancel extends RERBasePopup {

	public enum PopupStyle { OK, OKCANCEL };

	public DialogInterface.OnClickListener dismissListener;
	private TextView mTitleView;
	private TextView mMessageView;
	private Button mBtOk;
	private Button mBtCancel;
	private PopupStyle mStyle = PopupStyle.OK;

	public RERPopupOkCancel(Context context, PopupStyle style)
	{
		super(context);

		try {

			mStyle = style;

			if(mStyle.equals(PopupStyle.OK)){
				setContentView(R.layout.popup_ok);
			}else if(mStyle.equals(PopupStyle.OKCANCEL)){
				setContentView(R.layout.popup_okcancel);
			}

			mTitleView = findViewById(R.id.popup_title);
			mMessageView = findViewById(R.id.popup_content);
			mBtOk = findViewById(R.id.btn_ok);
			// A button the chosen layout lacks stays null, which the checks below and the label
			// setters allow for.
			mBtCancel = findViewById(R.id.btn_cancel);

			// The title starts hidden. The null literal resolves to the String overload here,
			// which is more specific than Dialog's CharSequence one.
			setTitle(null);

			if(mBtOk != null)
			{
				mBtOk.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						dismiss();
						if(dismissListener !=null){
							dismissListener.onClick(RERPopupOkCancel.this, DialogInterface.BUTTON_POSITIVE);
						}
					}
				});	
			}

			if(mBtCancel != null)
			{
				mBtCancel.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v) {
						dismiss();
						if(dismissListener !=null){
							dismissListener.onClick(RERPopupOkCancel.this, DialogInterface.BUTTON_NEGATIVE);
						}
					}
				});
			}

		}
		catch(Exception e) 
		{
			// Any setup failure is logged and the popup dismissed, so the object may be left with
			// unset views.
			Log.v(e.getMessage());
			dismiss();
		}
	}

	public void setTitle(String title){

		// Null or empty text hides the title view; any other text shows it.
		if(title != null && !title.isEmpty()){
			mTitleView.setVisibility(View.VISIBLE);
			mTitleView.setText(title);
		}else{
			mTitleView.setVisibility(View.GONE);
		}
	}

	public void setMessage(String message){

		// A null message keeps the current text, while an empty one clears it.
		if(message!=null){
			mMessageView.setText(message);
		}
	}

	public void setCancelButtonContent(String content){
		if (mBtCancel != null){
			mBtCancel.setText(content);
		}
	}

	public void setOkButtonContent(String content){
		if (mBtOk != null) {
			mBtOk.setText(content);
		}
	}
}
