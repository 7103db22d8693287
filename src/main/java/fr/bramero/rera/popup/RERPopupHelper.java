/*
 * Builds and shows the app's popups. showPopUp takes the name of one of the private show methods
 * as its type, finds that method by reflection and calls it. Each of those methods creates its
 * dialog, stores the listener in dismissListener, shows the dialog and returns it. The
 * showStandardBluePopup overloads instead build an AlertDialog from the blue one-button layout and
 * call the listener themselves.
 */
package fr.bramero.rera.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import fr.bramero.rera.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RERPopupHelper {

	
	/**
	 * All six private builders share the (FragmentActivity, Bundle, OnClickListener) signature
	 * that showPopUp looks up. The listener is set before show, so it is in place for the first
	 * tap.
	 */
	private static Dialog showErrorDialog(FragmentActivity context, Bundle args ,DialogInterface.OnClickListener listener) {
		RERPopupError newpopup = new RERPopupError(context, args);
		newpopup.dismissListener = listener ;
		newpopup.show();
		return newpopup;
	}

	private static Dialog showEndTrainDialog(FragmentActivity context, Bundle args ,DialogInterface.OnClickListener listener) {
		RERPopupEndTrain newpopup = new RERPopupEndTrain(context, args);
		newpopup.dismissListener = listener ;
		newpopup.show();
		return newpopup;
	}
	
	private static Dialog showFavDialog(FragmentActivity context, Bundle args ,DialogInterface.OnClickListener listener) {
		RERPopupAddToFav newpopup = new RERPopupAddToFav(context, args);
		newpopup.dismissListener = listener ;
		newpopup.show();
		return newpopup;
	}

	private static Dialog showTuToModePlanDialog(FragmentActivity context, Bundle args ,DialogInterface.OnClickListener listener) {
		RERPopupModePlan newpopup = new RERPopupModePlan(context, args);
		newpopup.dismissListener = listener ;
		newpopup.show();
		return newpopup;
	}
	
	private static Dialog showAlertDialog(FragmentActivity context, Bundle args ,DialogInterface.OnClickListener listener) {
		RERAlertPopup newpopup = new RERAlertPopup(context, args);
		newpopup.dismissListener = listener ;
		newpopup.show();
		return newpopup;
	}
	
	private static Dialog showInfoWebDialog(FragmentActivity context, Bundle args ,DialogInterface.OnClickListener listener) {
		RERPopupInfoWeb newpopup = new RERPopupInfoWeb(context, args);
		newpopup.dismissListener = listener ;
		newpopup.show();
		return newpopup;
	}

	/**
	 * Example: the type "showErrorDialog" finds showErrorDialog and returns a shown RERPopupError.
	 * Null comes back when the context is not a FragmentActivity or when type names no such
	 * method. It also comes back when the popup's constructor throws, as the error popup does on a
	 * null bundle.
	 */
	public static Dialog showPopUp(Context context,String type,Bundle args,DialogInterface.OnClickListener listener){
		if(context instanceof FragmentActivity){
			FragmentActivity fromActivity = (FragmentActivity)context;
			try{
				Class<?>[] argumentTypes = new Class<?>[]{
						FragmentActivity.class,
						Bundle.class,
						DialogInterface.OnClickListener.class,
				};
				// The lookup matches the exact name and parameter types, so type must equal one of
				// the six private method names, case included.
				Method method = Class.forName("fr.bramero.rera.popup.RERPopupHelper").getDeclaredMethod(type, argumentTypes);
				// A null receiver works because the target is static. Private access passes
				// because the call comes from the method's own class.
				return (Dialog)method.invoke(null,fromActivity, args, listener);
			}catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	

	/**
	 * Montres une popup de style bleu avec un seul boutton
	 * 
	 * @param activity
	 * @param message
	 * @param listener
	 */
	public static AlertDialog showStandardBluePopup(Activity activity,String message, final DialogInterface.OnClickListener listener) {
		// Delegates with showEndTrain false, so the end-of-train element keeps the visibility the
		// layout gives it.
		return showStandardBluePopup(activity, message, false, listener);
		
	}
	

	public static void showStandardBluePopup(Activity activity,final Spanned spanned, final DialogInterface.OnClickListener listener) {
		showStandardBluePopup(activity, spanned, false, listener);
		
	}
	
	/**
	 * Unlike the String overload, this one returns nothing, so callers cannot keep a handle to the
	 * dialog.
	 */
	public static void showStandardBluePopup(Activity activity,final Spanned spanned, boolean showEndTrain, final DialogInterface.OnClickListener listener) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View square_popup = inflater.inflate(R.layout.popup_ok_blue, null);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setView(square_popup);
		// The text and button are set after show. They still take effect because the inflated view
		// is the one the dialog displays.
		final AlertDialog dialog = dialogBuilder.show();
		
		// Set the text
		TextView title = square_popup.findViewById(R.id.popup_content);
		title.setText(spanned);
		
		if(showEndTrain) {
			square_popup.findViewById(R.id.end_train).setVisibility(View.VISIBLE);
		}
		
		// Set the OK button
		View button = square_popup.findViewById(R.id.btn_ok);
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cancel closes the dialog. The listener then gets BUTTON_NEGATIVE with the dialog
				// as its source.
				dialog.cancel();
				if(listener != null)
					listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});

	}
	
	/**
	 * Same as the Spanned version but for plain text, and it returns the shown dialog.
	 */
	public static AlertDialog showStandardBluePopup(Activity activity,final String message, boolean showEndTrain, final DialogInterface.OnClickListener listener) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View square_popup = inflater.inflate(R.layout.popup_ok_blue, null);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setView(square_popup);
		final AlertDialog dialog = dialogBuilder.show();
		
		// Set the text
		TextView title = square_popup.findViewById(R.id.popup_content);
		title.setText(message);
		
		if(showEndTrain) {
			square_popup.findViewById(R.id.end_train).setVisibility(View.VISIBLE);
		}
		
		// Set the OK button
		View button = square_popup.findViewById(R.id.btn_ok);
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				if(listener != null)
					listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		return dialog;
	}

	
}
