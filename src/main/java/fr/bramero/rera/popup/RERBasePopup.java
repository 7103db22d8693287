/*
 * Base dialog for the popups. It applies a theme, lets the back key cancel, and keeps the context
 * as an Activity when it is one. Callers store a listener in dismissListener, which subclasses
 * call with a button code.
 */
package fr.bramero.rera.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import fr.bramero.rera.R;

public class RERBasePopup extends Dialog {

	public DialogInterface.OnClickListener dismissListener;
	protected Activity mActivity;

	@SuppressWarnings("deprecation")
	public RERBasePopup(Context context){
		super(context, R.style.RER_Styled_DialogTheme);
		this.setCancelable(true);
		try {
			// A non-Activity context only logs a warning, which leaves mActivity null for
			// subclasses that read it.
			mActivity = (Activity) context;
		} catch (ClassCastException e) {
			Log.w(getClass().getSimpleName(), e);
		}
	}
	public RERBasePopup(Context context, int themeResId){
		super(context, themeResId);
		this.setCancelable(true);
		try {
			mActivity = (Activity) context;
		} catch (ClassCastException e) {
			Log.w(getClass().getSimpleName(), e);
		}
	}
}
